/*
 * Shows the notes screen. It holds two lists: the notes of the current book (NotesMyFragment, a
 * platform fragment in R.id.container) and the followed notes (NotesFollowedFragment, a support
 * fragment in R.id.container_followed). On creation it applies the saved brightness, turns on up
 * navigation in the action bar and reads any "noteItems" list from the intent. The sort action
 * opens a popup whose choice reloads NotesMyFragment with a new order clause. A delete reported
 * through the fragments' Callbacks makes the followed list reload.
 */
package com.cylanix.tookbook.library.ui.notes;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.noteItem;
import com.cylanix.tookbook.library.util.PrefUtils;

import java.util.ArrayList;

public class NotesListActivity extends ActionBarActivity implements NotesMyFragment.Callbacks, NotesFollowedFragment.Callbacks {

    ActionBar actionBar;
    NotesMyFragment notesMyFragment;
    NotesFollowedFragment notesFollowedFragment;
    /**
     * Starts empty and is replaced only when the launching intent carries a "noteItems" parcelable
     * list.
     */
    private ArrayList<noteItem> notesArray = new ArrayList<noteItem>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_notes_list);

        // Reads the stored brightness and applies it to this activity's window.
        PrefUtils.getInstance().setApplicationBrightness(this, PrefUtils.getInstance().getBrightness(this));

        actionBar = getSupportActionBar();
        if (actionBar != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.notes_title));
        }

        ArrayList<Parcelable> args = getIntent().getParcelableArrayListExtra("noteItems");
        if (args != null)
            notesArray = getIntent().getParcelableArrayListExtra("noteItems");

        // A new fragment instance replaces whatever the container holds on every onCreate,
        // including after recreation.
        notesMyFragment = new NotesMyFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.container, notesMyFragment)
                .commit();
        // NotesFollowedFragment is a support fragment, so it goes through the support manager.
        notesFollowedFragment = new NotesFollowedFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_followed, notesFollowedFragment)
                .commit();
    }

    /**
     * Anchors a popup on the action bar's sort item view. The chosen order goes to
     * NotesMyFragment.refreshList. That method uses the fragment's adapter, so the fragment's view
     * must already exist.
     */
    private void chooseSort() {

        View action_sort = findViewById(R.id.action_sort);
        PopupMenu popup = new PopupMenu(this, action_sort);
        popup.getMenuInflater().inflate(R.menu.menu_notes_sort , popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The choice is found by matching the item title against the localized strings.
                // Any other title changes nothing but is still reported as handled.
                String option = String.valueOf(item.getTitle());
                if (option.equals(getResources().getString(R.string.sort_most_recent_first))) {
                    // "date desc" becomes the order clause of the note query, so the newest notes
                    // come first; "date asc" below reverses it.
                    notesMyFragment.refreshList("date desc");
                }
                if (option.equals(getResources().getString(R.string.sort_most_recent_last))) {
                    notesMyFragment.refreshList("date asc");
                }
                return true;
            }
        });
        popup.show();

    }

    @Override
    public void onSelectNote() {

    }

    /**
     * NotesMyFragment calls this after it removes a note from the database, so the followed list
     * reads the data again.
     */
    @Override
    public void onDeleteNote() {
        notesFollowedFragment.refreshList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_sort:
                // Sorting is handled here; NotesMyFragment's handler for the same id does nothing.
                chooseSort();
                break;
            default:
                break;
        }
        // The superclass result is returned even after the sort popup was shown.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
    }
}
