package com.cylanix.tookbook.library.ui.notes;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.util.PrefUtils;

/**
 * Hosts one NoteDetailFragment and passes the "noteId" extra on to it as the fragment argument
 * "currentNote".
 */
public class NoteDetailActivity extends ActionBarActivity implements NoteDetailFragment.Callbacks{

	private NoteDetailFragment noteDetailFragment;
    private int currentNote;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_highlights_list);
		Log.w("NoteDetailActivity","NoteDetailActivity");
		PrefUtils.getInstance().setApplicationBrightness(this,PrefUtils.getInstance().getBrightness(this));
		
	    // The note's id comes as "noteId" (NotesClickListFragment). If there are no extras or no
	    // "noteId" key, currentNote keeps the int default 0, and the fragment receives 0.
	    Bundle bundle = getIntent().getExtras();
	    if(bundle!=null){
	    	if(bundle.containsKey("noteId")){
	    		currentNote = bundle.getInt("noteId");
	    	}
	    }
		
		ActionBar actionBar = getSupportActionBar();
			
		if (actionBar != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.notes_title));	
		}

		noteDetailFragment = new NoteDetailFragment();
		
		Bundle arguments = new Bundle();
		arguments.putInt("currentNote", currentNote);
		noteDetailFragment.setArguments(arguments);
		
		// replace() leaves only this fragment in the container, even when onCreate runs again
		// after recreation.
		getFragmentManager()
			.beginTransaction()
			.replace(R.id.container,noteDetailFragment)
			.commit();
		
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_notes_detail, menu);
		
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
    
	@Override 
	public void onBackPressed() {
	    super.onBackPressed();

	    finish();
	}

	@Override
	public void onSelectNote() {
	}
}
