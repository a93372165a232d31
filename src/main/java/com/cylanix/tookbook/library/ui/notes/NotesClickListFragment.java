/*
 * Shows, newest first by default, the notes stored for one book, chapter and exact start and end
 * index, read through DatabaseHelper. The range comes from the host activity's intent extras. The
 * filter and order are kept in fields that sortNotes and filterNotes change, and refreshList
 * merges them into a single query. NotesListAdapter reads the current noteItemsArray field, so
 * replacing the list and notifying the adapter redraws the rows. Tapping a row opens
 * NoteDetailActivity with that note's id.
 */
package com.cylanix.tookbook.library.ui.notes;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.noteItem;
import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.cylanix.tookbook.library.util.JavaScriptFunctions;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NotesClickListFragment extends Fragment{
	
    private ListView mNotesListView;
    private int bookId;
    private int currentChapter;
    /**
     * Extra SQL condition added to the selection; empty shows all statuses.
     */
    private String noteFilter = "";
    /**
     * ORDER BY clause for the query; filterNotes leaves it unchanged.
     */
    private String noteOrder = "date desc";
    private View mDeleteHighlightView;
    private noteItem nItem;   
    private NotesListAdapter mListAdapter;
    String[] highlightColors;
    private Callbacks mCallbacks;
    private int startIndex,endIndex;
	private noteItem noteItem;
	ArrayList<noteItem> noteItemsArray = new ArrayList<noteItem>();

    private JavaScriptFunctions javaScriptFunctions = new JavaScriptFunctions();

	@Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
    }
	
	@Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_highlight_list, container, false);
		Log.w("NotesClickListFragment","NotesClickListFragment");
		
		// Takes the range from the activity's intent extras; keys that are absent leave the field
		// at 0.
		Bundle bundle = getActivity().getIntent().getExtras();
		
		if(bundle!=null){
			if(bundle.containsKey("bookId")){
				bookId = bundle.getInt("bookId");
			}
			if(bundle.containsKey("currentChapter")){
				currentChapter = bundle.getInt("currentChapter");
			}
			if(bundle.containsKey("startIndex")){
				startIndex = bundle.getInt("startIndex");
			}
			if(bundle.containsKey("endIndex")){
				endIndex = bundle.getInt("endIndex");
			}
		}
				
		mNotesListView = (ListView) rootView.findViewById(R.id.highlightsList);
        mNotesListView.setClickable(true);
		
		mNotesListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	Intent noteDetailIntent = new Intent(getActivity(), NoteDetailActivity.class);
	        	// The list has no headers, so the row position indexes noteItemsArray directly.
	        	int noteId = noteItemsArray.get(position).getId();
	        	Bundle noteClick = new Bundle();
	        	noteClick.putInt("noteId",noteId);
	        	noteDetailIntent.putExtras(noteClick);
	        	startActivity(noteDetailIntent);
			}
		});
		
	    // The adapter must exist before refreshList, which calls notifyDataSetChanged on it.
	    mListAdapter = new NotesListAdapter();
        mNotesListView.setAdapter(mListAdapter);
        // The notes on this range, newest first.
        refreshList();
        
        return rootView;
	}

	/** Called from the activity's sort menu, e.g. "date asc". The filter stays. */
	public void sortNotes(String order){
		noteOrder = order;
		refreshList();
	}

	/**
	 * Called from the activity's filter menu: "" for all, " AND noteStatus = 0" for private or
	 * " AND noteStatus != 0" for public. The order stays.
	 */
	public void filterNotes(String selection){
		noteFilter = selection;
		refreshList();
	}

	/**
	 * Replaces noteItemsArray with a new query result. With the private filter, the selection is
	 * "bookId = ? AND chapterIndex = ? AND startIndex = ? AND endIndex = ? AND noteStatus = 0",
	 * bound to the four range values and ordered by "date desc".
	 */
	private void refreshList(){
		noteItemsArray = DatabaseHelper.getInstance(getActivity()).getNoteEntries("bookId = ? AND chapterIndex = ? AND startIndex = ? AND endIndex = ?" + noteFilter,
				new String[]{String.valueOf(bookId), String.valueOf(currentChapter), String.valueOf(startIndex), String.valueOf(endIndex)}, noteOrder);
		mListAdapter.notifyDataSetChanged();
	}

    public class NotesListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
        	return noteItemsArray.size();
        }

        @Override
        public Object getItem(int i) {
        	return noteItemsArray.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Both branches return -1, so every row reports the id -1; clicks look up the id from
            // the list instead.
            if (!noteItemsArray.isEmpty() && noteItemsArray.get(i) == null) return -1;
            
            return -1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup container) {
        	ViewHolder holder;
        	
        		// New row views are inflated and their children are cached in a ViewHolder tag;
        		// recycled views reuse that holder.
        		if (convertView == null) {
        			holder = new ViewHolder();
        			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_note_my, container, false);
                    holder.date = (TextView) convertView.findViewById(R.id.noteDate);
                    holder.text = (TextView) convertView.findViewById(R.id.noteText);
                    holder.number = (TextView) convertView.findViewById(R.id.noteNumber);
                    holder.icon = (ImageView) convertView.findViewById(R.id.noteIcon);
                    convertView.setTag(holder);
        		}else{
        			holder = (ViewHolder) convertView.getTag();   
        		}

    			nItem = (noteItem) getItem(position);
    			Date datum = new Date(nItem.getDate());
                Format formatter = new SimpleDateFormat("dd/MM/yyyy - hh:mm aa");
                final String dateString = formatter.format(datum);
    			holder.date.setText(dateString);
    			holder.text.setText(nItem.getNoteText());
    			// The count label is always set to "0".
    			holder.number.setText("0");
    			// Status 0 gets the private icon; every other status gets the public one, which
    			// matches the "noteStatus != 0" filter.
    			if(nItem.getNoteStatus()==0){
    				holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_note_private));
    			}else{
    				holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_note_public));
    			}

    			
    			return convertView;   
        	   	
        }
        
        class ViewHolder{
        	TextView date;
        	TextView text;
        	TextView number;
        	ImageView icon;
        }
        
    }

	/**
	 * Throws if the host does not implement Callbacks.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	public interface Callbacks {
        public void onSelectNote();
    }

    /**
     * Replaces the host on detach, so mCallbacks never becomes null.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
	        @Override
	        public void onSelectNote() {
	        }
	    };
}
