package com.cylanix.tookbook.library.ui.notes;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.noteItem;
import com.cylanix.tookbook.library.util.DatabaseHelper;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One note in full: its date, chapter, quote and text. The argument "currentNote" is the note's
 * row id (_id); a note that is gone leaves the fields empty.
 */
public class NoteDetailFragment extends Fragment {

	public interface Callbacks {
		public void onSelectNote();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.list_item_note_my, container, false);

		noteItem note = DatabaseHelper.getInstance(getActivity()).getNoteEntry(getArguments().getInt("currentNote"));
		if (note != null) {
			// Same pattern as the note lists and the popup.
			Format formatter = new SimpleDateFormat("dd/MM/yyyy - hh:mm aa");
			((TextView) rootView.findViewById(R.id.noteDate)).setText(formatter.format(new Date(note.getDate())));
			((TextView) rootView.findViewById(R.id.noteChapterName)).setText(note.getChapterName());
			((TextView) rootView.findViewById(R.id.noteSelectedText)).setText("\"..." + note.getQuote() + "...\"");
			((TextView) rootView.findViewById(R.id.noteText)).setText(note.getNoteText());
		}
		return rootView;
	}
}
