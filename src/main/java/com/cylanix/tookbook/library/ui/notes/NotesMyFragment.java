/*
 * Lists the notes of one book, read from DatabaseHelper with the filter "bookId = <id>" and the
 * order held in orderBy. The book id comes from the host activity's intent extras in onCreateView.
 * A tap opens ReadBookActivity at that note. A long press opens a custom confirm dialog.
 * Confirming deletes the note, queries again, refreshes the adapter and calls onDeleteNote on the
 * host. The host can change the order through refreshList, which depends on the adapter built in
 * onCreateView. The host must implement Callbacks, which onAttach enforces.
 */
package com.cylanix.tookbook.library.ui.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.noteItem;
import com.cylanix.tookbook.library.ui.ReadBookActivity;
import com.cylanix.tookbook.library.util.DatabaseHelper;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NotesMyFragment extends Fragment {

    /**
     * No-op callbacks put in place by onDetach, so mCallbacks stays non-null after the fragment
     * leaves its activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onSelectNote() {
        }

        @Override
        public void onDeleteNote() {
        }
    };

    /**
     * Stays 0 when the intent has no "bookId" extra, and the query then becomes "bookId = 0".
     */
    private int bookId;

    private int currentChapter;

    private ListView mNotesListView;

    private MyNotesListAdapter mListAdapter;

    private Callbacks mCallbacks;

    /**
     * Holds the last row bound by getView and is overwritten for every row drawn.
     */
    private noteItem nItem;

    private View mDeleteNoteView;

    /**
     * The order clause passed as the third query argument. It starts newest first, refreshList
     * changes it, and deleteNote reuses it so a delete keeps the chosen order.
     */
    private String orderBy = "date desc";

    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onSelectNote();

        /**
         * Callback for when a note has been deleted.
         */
        public void onDeleteNote();
    }

    /**
     * The adapter reads this list directly. Each query replaces the whole list, so every
     * replacement must be followed by notifyDataSetChanged.
     */
    private ArrayList<noteItem> myNotesArray = new ArrayList<noteItem>();

    public NotesMyFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts into options menu calls, so onOptionsItemSelected receives the action bar items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_notes_list, container, false);
        // Reads the activity's intent instead of fragment arguments, because NotesListActivity
        // creates this fragment with no arguments.
        Bundle args = getActivity().getIntent().getExtras();
        if (args != null) {
            if (args.containsKey("currentChapter")){
                currentChapter = args.getInt("currentChapter");
            }
            if (args.containsKey("bookId")){
                bookId = args.getInt("bookId");
            }
        }
        // The filter is built by concatenation, for example "bookId = 5", with no selection
        // arguments.
        myNotesArray = DatabaseHelper.getInstance(getActivity()).getNoteEntries("bookId = " + bookId, null, orderBy);
        mNotesListView = (ListView) rootView.findViewById(R.id.notesList);
        mNotesListView.setClickable(true);
        mNotesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Shadows the field of the same name. The note id is "start-end", so a note
                // spanning 120 to 145 is sent as "120-145".
                int currentChapter = myNotesArray.get(position).getChapterIndex();
                int currentStart = myNotesArray.get(position).getStartIndex();
                int currentEnd = myNotesArray.get(position).getEndIndex();
                String currentNoteId = currentStart + "-" + currentEnd;
                Intent intent = new Intent(getActivity(),ReadBookActivity.class);
                Bundle args = new Bundle();
                args.putString("goToNote", currentNoteId);
                args.putInt("noteChapter", currentChapter);
                intent.putExtras(args);
                startActivity(intent);
            }
        });
        // Returning true consumes the long press, so the tap listener does not also open the note.
        mNotesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // prompt delete confirm
                showDeleteNoteDialog(position);
                return true;
            }
        });

        mListAdapter = new MyNotesListAdapter();
        mNotesListView.setAdapter(mListAdapter);

        return rootView;
    }

    /**
     * Position is captured when the dialog opens and used only if Remove is pressed. It must still
     * point into myNotesArray at that time.
     */
    public void showDeleteNoteDialog(final int position) {
        mDeleteNoteView = ((LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_delete_highlight, null);

        RelativeLayout rl = (RelativeLayout) mDeleteNoteView.findViewById(R.id.relativeLayout);
        TextView tvDeleteTag = (TextView) mDeleteNoteView.findViewById(R.id.tvDeleteTag);

        tvDeleteTag.setText(getResources().getString(R.string.dialog_delete_note));

        final int width = rl.getMeasuredWidth();

        Button btnCancel = (Button) mDeleteNoteView.findViewById(R.id.btnLeftDelete);
        Button btnRemove = (Button) mDeleteNoteView.findViewById(R.id.btnRightDelete);
        ViewGroup.LayoutParams params = btnCancel.getLayoutParams();
        // Both buttons share this one LayoutParams object, each set to half the measured width of
        // the layout.
        params.width = (width / 2) ;
        btnCancel.setLayoutParams(params);
        btnRemove.setLayoutParams(params);
        final AlertDialog deleteNoteDialog = new AlertDialog.Builder(getActivity()).create();
        deleteNoteDialog.setView(mDeleteNoteView);

        // Must be called before the dialog is shown, since window features cannot change once its
        // content is set.
        deleteNoteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        deleteNoteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDeleteNoteView.findViewById(R.id.btnRightDelete).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(
                            View v) {
                        deleteNote(position);
                        deleteNoteDialog.dismiss();
                    }
                });
        mDeleteNoteView.findViewById(R.id.btnLeftDelete).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteNoteDialog.dismiss();
                    }
                });
        deleteNoteDialog.show();
    }

    /**
     * Deletes the entry at position in the current list, then reloads with the same filter and
     * order. It refreshes the rows and only then tells the host, so the host's reaction sees the
     * database without the note.
     */
    private void deleteNote(int position){
        DatabaseHelper.getInstance(getActivity()).deleteNoteEntry(myNotesArray.get(position));
        myNotesArray = DatabaseHelper.getInstance(getActivity()).getNoteEntries("bookId = " + bookId, null, orderBy);
        mListAdapter.notifyDataSetChanged();
        mCallbacks.onDeleteNote();
    }

    /**
     * Stores the new order for later reloads, then queries and redraws right away.
     */
    public void refreshList(String order){
        orderBy = order;
        myNotesArray = DatabaseHelper.getInstance(getActivity()).getNoteEntries("bookId = " + bookId, null, orderBy);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        switch (itemId) {
            // Does nothing here; the activity's handler opens the sort popup.
            case R.id.action_sort:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // NotesListActivity implements Callbacks; any other host fails here at attach time.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = sDummyCallbacks;
    }

    public class MyNotesListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return myNotesArray.size();
        }

        @Override
        public Object getItem(int position) {
            return myNotesArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Both branches return -1, so every row has id -1. The click listeners work from
            // position, not id.
            if (!myNotesArray.isEmpty() && myNotesArray.get(position) == null)
                return -1;
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.list_item_note_my, parent, false);
                holder.date = (TextView) convertView
                        .findViewById(R.id.noteDate);
                holder.text = (TextView) convertView
                        .findViewById(R.id.noteText);
                holder.chapterName = (TextView) convertView.findViewById(R.id.noteChapterName);
                holder.noteSelectedText = (TextView) convertView.findViewById(R.id.noteSelectedText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            nItem = (noteItem)this.getItem(position);
            // The stored value is passed to Date(long) as milliseconds since the epoch. It is
            // shown as day/month/year and a 12-hour time with an AM/PM marker in the default
            // locale.
            Date date = new Date(nItem.getDate());
            Format format = new SimpleDateFormat("dd/MM/yyyy - hh:mm aa");
            String dateString = format.format(date);
            holder.date.setText(dateString);
            holder.text.setText(nItem.getNoteText());
            holder.chapterName.setText(nItem.getChapterName());
            // A quote "foo" is shown as "...foo..." wrapped in double quotes.
            holder.noteSelectedText.setText("\"..." + nItem.getQuote() + "...\"");
            return convertView;
        }

        /**
         * Stored on each row with setTag, so a recycled row skips the findViewById lookups.
         */
        class ViewHolder {
            TextView date;
            TextView text;
            TextView chapterName;
            TextView noteSelectedText;
        }
    }

}
