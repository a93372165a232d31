/*
 * Lists the notes attached to one span of text in a book chapter, and lets the user filter and
 * sort them. onCreate reads the book id, chapter and start and end indexes from the intent extras
 * and copies them into the arguments of a NotesClickListFragment. The action bar's filter and sort
 * items open popup menus, whose choices call the fragment's filterNotes or sortNotes. Each choice
 * passes a SQL fragment that the fragment adds to its query. Any extra that is missing stays at
 * the int default 0.
 */
package com.cylanix.tookbook.library.ui.notes;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.noteItem;
import com.cylanix.tookbook.library.util.PrefUtils;

import java.util.ArrayList;

public class NotesClickListActivity extends ActionBarActivity implements NotesClickListFragment.Callbacks  {
	
	ActionBar actionBar;
	
	private FrameLayout fragmentNotesClick;
	private ArrayList<noteItem> notesArray = new ArrayList<noteItem>();
	int bookId;
	int currentChapter;
	int startIndex,endIndex;
	NotesClickListFragment notesClickListFragment;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to come first.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Keeps the soft keyboard hidden when the list opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_notes_click_list);
        PrefUtils.getInstance().setApplicationBrightness(this,PrefUtils.getInstance().getBrightness(this));
		
		actionBar = getSupportActionBar();
			
		if (actionBar != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.notes_title));	
		}
		
		Bundle bundle = getIntent().getExtras();
		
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
		
		// Shown only after the fragment has been committed into it.
		fragmentNotesClick = (FrameLayout) findViewById(R.id.container);

		notesClickListFragment = new NotesClickListFragment();
		
		Bundle arguments = new Bundle();
		arguments.putInt("bookId", bookId);
		arguments.putInt("currentChapter", currentChapter);
		arguments.putInt("startIndex", startIndex);
		arguments.putInt("endIndex", endIndex);
		notesClickListFragment.setArguments(arguments);
		
		getFragmentManager()
			.beginTransaction()
			.replace(R.id.container,notesClickListFragment)
			.commit();
		fragmentNotesClick.setVisibility(View.VISIBLE);
		

		
	}
	
	/**
	 * Shows the filter menu anchored to the action bar's filter item view.
	 */
	private void chooseFilter(){
		View menuItemView = findViewById(R.id.action_filter);
		PopupMenu popup = new PopupMenu(this, menuItemView);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_notes_filter, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		    @Override
		    public boolean onMenuItemClick(MenuItem item) {		    	
		    	// Choices are matched by comparing the title text with string resources, so the
		    	// titles in the menu resource must equal these strings exactly.
		    	String option = String.valueOf(item.getTitle());
		    	if(option.equals(getResources().getString(R.string.filter_show_all))){
		    		notesClickListFragment.filterNotes("");
		    	}
		    	if(option.equals(getResources().getString(R.string.filter_show_private))){
		    		// Each fragment begins with " AND " because the fragment appends it directly
		    		// to its selection; "" means no extra condition.
		    		notesClickListFragment.filterNotes(" AND noteStatus = 0");
		    	}
		    	if(option.equals(getResources().getString(R.string.filter_show_public))){
		    		notesClickListFragment.filterNotes(" AND noteStatus != 0");
		    	}
				return true;
		    }
		});
		popup.show();
	}
	
	/**
	 * Shows the sort menu, anchored like the filter menu; the fragment uses the chosen string as
	 * the query's ORDER BY.
	 */
	private void chooseSort(){
		View menuItemView = findViewById(R.id.action_sort);
		PopupMenu popup = new PopupMenu(this, menuItemView);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_notes_sort, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		    @Override
		    public boolean onMenuItemClick(MenuItem item) {		    	
		    	String option = String.valueOf(item.getTitle());
		    	if(option.equals(getResources().getString(R.string.sort_most_recent_first))){
		    		notesClickListFragment.sortNotes("date desc");
		    	}
		    	if(option.equals(getResources().getString(R.string.sort_most_recent_last))){
		    		notesClickListFragment.sortNotes("date asc");
		    	}
		    	if(option.equals(getResources().getString(R.string.sort_most_comments_first))){
		    		
		    	}
				return true;
		    }
		});
		popup.show();
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_highlights_notes, menu);
		
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
    		// Both cases break instead of returning, so super's result is returned for every item.
    		case R.id.action_filter:
    			chooseFilter();
    			break;
    		case R.id.action_sort:
    			chooseSort();
    			break;
        }
        return super.onOptionsItemSelected(item);
    }
    
	@Override 
	public void onBackPressed() {
	    super.onBackPressed();

	    finish();
	}

	/**
	 * Satisfies the interface that NotesClickListFragment.onAttach requires.
	 */
	@Override
	public void onSelectNote() {
	}
}
