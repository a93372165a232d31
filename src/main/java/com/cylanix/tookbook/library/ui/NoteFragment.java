package com.cylanix.tookbook.library.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cylanix.tookbook.library.R;

/**
 * The note editor of ReadBookActivity, in its note container. Arguments: "noteText" (the text of
 * the note edited, or none for a new note) and "editExisting". Save hands the text to the reader.
 */
public class NoteFragment extends Fragment {

    public static final String ARG_NOTE_TEXT = "noteText";
    public static final String ARG_EDIT_EXISTING = "editExisting";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_note, container, false);
        final EditText noteText = (EditText) rootView.findViewById(R.id.noteEditText);
        noteText.setText(getArguments().getString(ARG_NOTE_TEXT));
        rootView.findViewById(R.id.noteSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReadBookActivity) getActivity()).saveNote(noteText.getText().toString(), getArguments().getBoolean(ARG_EDIT_EXISTING));
            }
        });
        rootView.findViewById(R.id.noteCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReadBookActivity) getActivity()).hideNoteFragment();
            }
        });
        return rootView;
    }
}
