/*
 * Lists every note stored for one book, across all chapters, using a support-library fragment.
 * Each row shows the note's date and the quoted text, not the comment. Rows are loaded in
 * onCreateView from the book id in the activity's intent extras. The host can call refreshList to
 * reload them after a deletion. The adapter reads the followedNotesArray field each time, so
 * replacing the list and notifying the adapter updates the view. The host activity must implement
 * Callbacks.
 */
package com.cylanix.tookbook.library.ui.notes;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.noteItem;
import com.cylanix.tookbook.library.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.Date;

public class NotesFollowedFragment extends Fragment{
	
    private ListView mNotesListView;
    private int bookId;
    private int currentChapter;
    private noteItem nItem;   
    private FollowedNotesListAdapter mListAdapter;

	private Callbacks mCallbacks;
    private ArrayList<noteItem> followedNotesArray = new ArrayList<noteItem>();


	@Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // Lets the fragment take part in the options menu, although its menu callbacks add and
       // handle nothing of their own.
       setHasOptionsMenu(true);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_notes_list, container, false);
		
		// Absent extras leave the book id and chapter at 0.
		Bundle bundle = getActivity().getIntent().getExtras();
		
		if(bundle!=null){
			if(bundle.containsKey("currentChapter")){
				currentChapter = bundle.getInt("currentChapter");
			}
			if(bundle.containsKey("bookId")){
				bookId = bundle.getInt("bookId");
			}
		}
		
		// Filters by book only and passes no order, so the rows come in whatever order the helper
		// returns them.
		followedNotesArray = DatabaseHelper.getInstance(getActivity()).getNoteEntries("bookId = "+bookId,null,null);
		
		mNotesListView = (ListView) rootView.findViewById(R.id.notesList);
        mNotesListView.setClickable(true);
        
		mNotesListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
		});
		
		// Returning true consumes the long press, so it does not also count as a normal click.
		mNotesListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {					
				return true;
			}
		});
		
	    mListAdapter = new FollowedNotesListAdapter();
        mNotesListView.setAdapter(mListAdapter);

        return rootView;
	}

	/** Called by the activity after a note is deleted in My notes. */
	public void refreshList(){
		// Chooses the same rows as the first load, but binds the book id as an argument; it needs
		// the adapter from onCreateView, so it must not run before the view exists.
		followedNotesArray = DatabaseHelper.getInstance(getActivity()).getNoteEntries("bookId = ?", new String[]{String.valueOf(bookId)}, null);
		mListAdapter.notifyDataSetChanged();
	}

    public class FollowedNotesListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
        	return followedNotesArray.size();
        }

        @Override
        public Object getItem(int i) {
        	return followedNotesArray.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Both branches return -1, so every row reports the id -1.
            if (!followedNotesArray.isEmpty() && followedNotesArray.get(i) == null) return -1;
            
            return -1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup container) {
        	ViewHolder holder;
        	
        		if (convertView == null) {
        			holder = new ViewHolder();
        			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_note_my, container, false);
                    holder.date = (TextView) convertView.findViewById(R.id.noteDate);
                    holder.text = (TextView) convertView.findViewById(R.id.noteText);
                    holder.number = (TextView) convertView.findViewById(R.id.noteNumber);
                    convertView.setTag(holder);
        		}else{
        			holder = (ViewHolder) convertView.getTag();   
        		}

    			nItem = (noteItem) getItem(position);
                // Uses the same pattern as the other note lists, but through
                // android.text.format.DateFormat instead of SimpleDateFormat.
                String dateString = DateFormat.format("dd/MM/yyyy - hh:mm aa", new Date(nItem.getDate())).toString();
    			holder.date.setText(dateString);
    			// Shows the quoted passage, where the click list shows the note's own text.
    			holder.text.setText(nItem.getQuote());
    			// The count label is always "0".
    			holder.number.setText("0");
    			
    			return convertView;   
        	   	
        }
        
        /**
         * These rows have no icon view, unlike the ones in NotesClickListFragment.
         */
        class ViewHolder{
        	TextView date;
        	TextView text;
        	TextView number;
        }
        
    }
    
    @Override 
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        // Defers every item to the base implementation.
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
    
	/**
	 * Throws if the host activity does not implement Callbacks.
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
     * Used after detach so mCallbacks is never null.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
	        @Override
	        public void onSelectNote() {
	        }
	    };
}
