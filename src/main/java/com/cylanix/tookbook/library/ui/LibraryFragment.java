/*
 * Shows the signed-in user's borrowed books in a list backed by GlobalDataHelper's user-book list,
 * which is filled first from the local database and then reconciled with the server's
 * current-borrows reply. refreshListContent runs loadDatabaseEntries and then sendLibraryCurrent,
 * whose reply goes through parseBookshelfContent into syncServerBooksWithDatabase; that step
 * deletes or inserts database rows and book files, and reloads the list when anything changed. A
 * tap opens a book through the host activity's Callbacks, after finding its file on disk or asking
 * for a download. A long press offers to return the book; a successful return removes its file,
 * database row and chapter entries. The host activity must implement Callbacks, and a no-op
 * implementation receives the calls while the fragment is detached.
 */
package com.cylanix.tookbook.library.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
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
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.cylanix.tookbook.library.Config;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.Book.BookDetailsTiny;
import com.cylanix.tookbook.library.data.List.BookListItem;
import com.cylanix.tookbook.library.data.List.ListItem;
import com.cylanix.tookbook.library.data.ServerResponse;
import com.cylanix.tookbook.library.data.chapterItem;
import com.cylanix.tookbook.library.database.BookEntry;
import com.cylanix.tookbook.library.ui.dialog.InfoDialogFragment;
import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.cylanix.tookbook.library.util.GlobalDataHelper;
import com.cylanix.tookbook.library.util.IOUtils;
import com.cylanix.tookbook.library.util.NetworkUtils;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.cylanix.tookbook.library.util.TrackerHelper;
import com.cylanix.tookbook.library.util.VolleyHelper;
import com.cylanix.tookbook.library.web.WebBase;
import com.cylanix.tookbook.library.web.WebError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.cylanix.tookbook.library.util.LogUtils.LOGD;
import static com.cylanix.tookbook.library.util.LogUtils.LOGE;

/**
 * Fragment that owns the library list, its tap and long-press handling, and the network calls that
 * keep the list in step with the server.
 */
public class LibraryFragment extends Fragment {

    /**
     * Used both as the log tag and as the screen name reported in setUserVisibleHint.
     */
    private static final String DEBUG_TAG = "Bookshelf";

    private static final int REQUEST_ACCOUNTS = 422;

    /**
     * Request code passed with PERMISSIONS_STORAGE to ActivityCompat.requestPermissions on the
     * activity, so the permission result is delivered to the activity rather than to this
     * fragment.
     */
    static final int REQUEST_STORAGE = 570;
    // Storage Permissions variables
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static String[] PERMISSIONS_ACCOUNTS = {
            Manifest.permission.GET_ACCOUNTS
    };

    /**
     * Starts as the no-op instance and is swapped for the activity in onAttach and back in
     * onDetach, so calls made at any time, including from late network replies, have a receiver.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    private ListView mListView;
    /**
     * Set by a long press and read by the return dialog's positive button, which sends the return
     * and then clears it; it stays null when no database row matched the pressed item.
     */
    private BookEntry mBookToReturn;

    /**
     * Holds no list of its own: every call reads GlobalDataHelper.getUserBooks(), so replacing
     * that list and calling notifyDataSetChanged is enough to redraw.
     */
    private MainListAdapter mListAdapter;

    /**
     * No-op Callbacks that receive download, subscription and open requests while no activity is
     * attached.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onDownloadBook(BookEntry book) {
        }

        @Override
        public void onCheckSubscription(boolean subscriptionValid) {
        }

        @Override
        public void onOpenBook(BookEntry book) {
        }
    };


    /**
     * Contract the host activity must implement; onAttach throws IllegalStateException otherwise.
     */
    public interface Callbacks {
        public void onDownloadBook(BookEntry book);

        public void onCheckSubscription(boolean subscriptionValid);

        public void onOpenBook(BookEntry book);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the fragment to receive onOptionsItemSelected, where the refresh action is
        // handled.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_library,
                container, false);

        mListView = (ListView) rootView.findViewById(R.id.library_listview);
        final View emptyView = rootView.findViewById(android.R.id.content);

        // The activity is captured once here; the click listener and the permission dialog below
        // use it as their context.
        final Context ctx = this.getActivity();
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Both read and write storage must be granted; if either one is missing the book
                // is not opened and the user gets the permission prompt instead.
                if (ContextCompat.checkSelfPermission(ctx,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(ctx,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                    // An indefinite snackbar stays up until dismissed; its MORE action opens a
                    // dialog explaining the need, whose Re-try button asks for the storage
                    // permissions again.
                    Snackbar
                            .make(getActivity().findViewById(android.R.id.content), "Please allow TookBook to access storage.", Snackbar.LENGTH_INDEFINITE)
                            .setAction("MORE", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);

                                    // set title
                                    alertDialogBuilder.setTitle("Storage Permission");

                                    // set dialog message
                                    alertDialogBuilder
                                            .setMessage("In order for TookBook to save and load books you choose, it needs to have permissions to use your phone's storage.")
                                            .setNegativeButton("Decline",new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,int id) {
                                                    // if this button is clicked, just close
                                                    // the dialog box and do nothing
                                                    dialog.cancel();
                                                }
                                            }).setPositiveButton("Re-try", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            ActivityCompat.requestPermissions(getActivity(),
                                                    PERMISSIONS_STORAGE,
                                                    REQUEST_STORAGE);                                        }
                                    });

                                    // create alert dialog
                                    AlertDialog alertDialog = alertDialogBuilder.create();

                                    alertDialog.show();
                                }
                            }).show();

                } else {



                    Activity activity = getActivity();
                    if (activity != null) {
                        // A logged-out user gets only a redraw of the list; nothing is opened or
                        // downloaded.
                        if (!PrefUtils.getInstance().isLoggedIn(getActivity(), false)) {
                            mListView.invalidate();

                        } else {
                            // A null item means the in-memory list is out of step, so the list is
                            // rebuilt instead of opening anything.
                            final BookListItem item = (BookListItem) mListAdapter.getItem(position);
                            if (item == null) {
                                refreshListContent();
                                return;
                            }
                            // The row is looked up by the current user's id and the item's book
                            // guid; a missing row, for instance one deleted by a sync, also
                            // triggers a refresh rather than an open.
                            final BookEntry book = DatabaseHelper.getInstance(getActivity()).getBookEntry(PrefUtils.getInstance().getUserIdQuick(getActivity()), item.getBookGuid());
                            if (book == null) {
                                refreshListContent();
                                return;
                            }
                            // An empty location, or a file that was deleted since, triggers the
                            // disk search; a stored file is opened directly.
                            if ("".equals(book.getLocationOnDisk()) || !new File(book.getLocationOnDisk()).exists()) {
                                // findInLocalStorage stores any matching path in the database;
                                // when nothing matches, the book is handed to onDownloadBook if
                                // online, or a toast is shown, and the method returns either way,
                                // so onOpenBook only runs once a file path has been found.
                                if (!findInLocalStorage(book)) {
                                    if (getActivity() != null && NetworkUtils.isOnline(getActivity())) {
                                        mCallbacks.onDownloadBook(book);
                                    } else {
                                        showToast(R.string.message_no_internet_connection, Toast.LENGTH_LONG);
                                    }
                                    return;
                                } else {
                                    LOGD(DEBUG_TAG, "Book is found on disk");
                                }
                            }
                            mCallbacks.onOpenBook(book);
                        }
                    }

                }
            }
        });

        mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning a book needs the network; offline, only a toast is shown, but the
                // press is still consumed.
                if (getActivity() != null && NetworkUtils.isOnline(getActivity())) {
                    if (!PrefUtils.getInstance().isLoggedIn(getActivity(), false)) {
                        // A logged-out user's long press empties the in-memory list and redraws
                        // it.
                        GlobalDataHelper.getUserBooks().clear();
                        mListAdapter.notifyDataSetChanged();
                    } else {
                        // id is the value from getItemId: the book guid of a BookListItem, or -1.
                        mBookToReturn = DatabaseHelper.getInstance(getActivity()).getBookEntry(PrefUtils.getInstance().getUserIdQuick(getActivity()), (int) id);
                        showReturnBookDialog();
                        view.setSelected(true);
                    }
                } else {
                    showToast(R.string.message_no_internet_connection, Toast.LENGTH_LONG);
                }
                // Returning true consumes the long press, so the item click listener does not also
                // run for the same touch.
                return true;
            }
        });


        // The adapter must exist before loadDatabaseEntries, which calls notifyDataSetChanged on
        // it.
        mListAdapter = new MainListAdapter();
        mListView.setAdapter(mListAdapter);
        // Load any library items stored in database, display, then refresh later when server query returns with fresh data.

        if (PrefUtils.getInstance().isLoggedIn(getActivity(), false)) {
            loadDatabaseEntries();
        }

        return rootView;
    }

    /**
     * Asks the user to confirm returning the book held in mBookToReturn; Yes sends the return with
     * the current token, No only closes the dialog.
     */
    public void showReturnBookDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(R.string.title_book);

        alert.setMessage(R.string.library_return);

        alert.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (mBookToReturn != null) {
                    sendLibraryReturn(PrefUtils.getInstance().getTokenQuick(getActivity()), mBookToReturn);
                    // Cleared after sending so a later dialog cannot send the same book again.
                    mBookToReturn = null;
                }
            }
        });

        alert.setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });

        alert.show();
    }

    @Override
    public void onResume() {
        // Every resume redraws from the current global list and then reloads the database and
        // queries the server, so changes made elsewhere show up.
        mListAdapter.notifyDataSetInvalidated();
        refreshListContent();
        super.onResume();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The screen is reported only when the fragment becomes visible, not when it is hidden.
        if (isVisibleToUser) {
            TrackerHelper.reportScreen(getActivity(), DEBUG_TAG);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LOGD(DEBUG_TAG, "onOptionItemSelected called in LibraryFragment");
        switch (item.getItemId()) {

            // The refresh action reruns the same database-then-server cycle as onResume.
            case R.id.action_refresh:
                refreshListContent();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a hash from the book guid and the user id, and takes the first file in the library
     * directory whose name starts with it; File.list gives no order, so with several matches which
     * one is picked is not fixed. A match is written to the book entry and saved to the database,
     * and true is returned; no activity, no directory or no match gives false.
     */
    private boolean findInLocalStorage(BookEntry book) {
        if (getActivity() != null) {
            File libraryDir = new File(Config.getAppLibraryDir());
            String bookHash = IOUtils.getBookHash(book.getBookGuid(), PrefUtils.getInstance().getUserIdQuick(getActivity()));
            if (libraryDir.isDirectory()) {
                String[] children = libraryDir.list();
                for (int i = 0; i < children.length; i++) {
                    File child = new File(libraryDir, children[i]);
                    if (child.getName().startsWith(bookHash)) {
                        book.setLocationOnDisk(child.getPath());
                        DatabaseHelper.getInstance(getActivity()).updateBookEntry(book);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing fast here makes a host without Callbacks crash on attach rather than on the
        // first tap.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restoring the no-op callbacks keeps network replies that arrive after detach from
        // reaching the old activity.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Toggles the activity's title-bar progress spinner around network requests; it does nothing
     * once the fragment has no activity.
     */
    private void setIndeterminateProgress(boolean enable) {
        if (getActivity() != null) {
            getActivity().setProgressBarIndeterminateVisibility(enable);
        }
    }

    // USER SPECIFIC API CALLS ACCESSIBLE BY FRAGMENT

    public void sendLibraryCurrent(final String token) {

        // Runs only with an activity, a network connection and a logged-in user; otherwise nothing
        // is sent and no progress is shown.
        if (getActivity() != null && NetworkUtils.isOnline(getActivity()) && PrefUtils.getInstance().isLoggedIn(getActivity(), false)) {
            JSONObject currentJson = new JSONObject();
            try {
                // Asks for the first page, with up to 100 borrows per page.
                currentJson.put("page", 1);
                currentJson.put("perpage", 100);
            } catch (JSONException e) {
                LOGD(DEBUG_TAG, "JSONOBJECT ERROR LIBRARY CURRENT" + e.toString());

                return;
            }

            WebBase.logServerRequest("https://sapp.library-service.example/v3/library/borrows/current", currentJson.toString());

            // POST with a JSON body; the headers are built from the token captured when the
            // request was created, through the getHeaders override below.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://sapp.library-service.example/v3/library/borrows/current", currentJson,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            setIndeterminateProgress(false);
                            try {
                                ServerResponse response = WebBase.parseServerResponse("https://sapp.library-service.example/v3/library/borrows/current", jsonObject);
                                // A valid reply replaces the bookshelf and subscription state
                                // through parseBookshelfContent.
                                if (response.isValid()) {
                                    LOGD(DEBUG_TAG, "LIBRARY CURRENT SUCCESS");
                                    parseBookshelfContent(response);
                                } else {
                                    LOGE(DEBUG_TAG, "SERVER ERROR - " + response.getMsg());
                                    if (getActivity() != null) {
                                        // Error code 41 only redraws the list; any other error
                                        // shows the server message in an info dialog, and redraws,
                                        // only while the fragment is marked visible to the user.
                                        if (response.getErr() == 41) {
                                            if (mListAdapter != null) {
                                                mListAdapter.notifyDataSetChanged();
                                            }
                                        } else {
                                            if (LibraryFragment.this.getUserVisibleHint()) {
                                                InfoDialogFragment.showDialog(getString(R.string.dialog_title_info), response.getMsg(), getFragmentManager(), false);
                                                if (mListAdapter != null) {
                                                    mListAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                LOGE(DEBUG_TAG, "JSON PARSE ERROR - LIBRARY CURRENT");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            LOGE(DEBUG_TAG, "TRANSMISSION ERROR - LIBRARY CURRENT - " + volleyError.toString());
                            setIndeterminateProgress(false);
                        }
                    }) {

                public Map<String, String> getHeaders() throws AuthFailureError {
                    return WebBase.getHttpHeaders(token);
                }
            };

            setIndeterminateProgress(true);
            // A 15-second timeout with zero retries, so a slow request fails once instead of being
            // posted again.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleyHelper.getRequestQueue().add(jsonObjectRequest);
        }
    }


    public void sendLibraryReturn(final String token, final BookEntry book) {

        // Only connectivity is checked here; the dialog that calls this method already ran from a
        // logged-in long press.
        if (NetworkUtils.isOnline(getActivity())) {
            JSONObject returnJson = new JSONObject();
            try {
                returnJson.put("bookGuid", book.getBookGuid());
            } catch (JSONException e) {
                LOGD(DEBUG_TAG, "JSONOBJECT ERROR LIBRARY RETURN" + e.toString());
                return;
            }

            WebBase.logServerRequest("https://sapp.library-service.example/v3/library/return", returnJson.toString());

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://sapp.library-service.example/v3/library/return", returnJson,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            setIndeterminateProgress(false);

                            try {
                                ServerResponse response = WebBase.parseServerResponse("https://sapp.library-service.example/v3/library/return", jsonObject);
                                if (response.isValid()) {
                                    LOGD(DEBUG_TAG, "LIBRARY RETURN SUCCESS");
                                    // A successful return removes the local file and rows,
                                    // refreshes the list, and then drops the book's id, not its
                                    // guid, from the global id set.
                                    onReturnBookSuccess(book);
                                    GlobalDataHelper.removeFromBookIds(book.getBookId());
                                } else {
                                    // A book returned already triggers a full refresh; other
                                    // errors are only logged.
                                    if (response.getErr() == WebError.ERR_BOOK_RETURNED) {
                                        refreshListContent();
                                    }
                                    LOGE(DEBUG_TAG, "SERVER ERROR - " + response.getMsg());
                                }
                                // The return event is reported whenever the reply parses, whether
                                // the server accepted it or not.
                                TrackerHelper.reportEvent(LibraryFragment.this.getActivity(), "Book", "Return", String.valueOf(book.getBookGuid()), -1L);

                            } catch (JSONException e) {
                                LOGE(DEBUG_TAG, "JSON PARSE ERROR - LIBRARY RETURN");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            LOGE(DEBUG_TAG, "TRANSMISSION ERROR - LIBRARY RETURN - " + volleyError.toString());
                            setIndeterminateProgress(false);
                        }
                    }) {


                public Map<String, String> getHeaders() throws AuthFailureError {
                    return WebBase.getHttpHeaders(token);
                }
            };

            setIndeterminateProgress(true);
            // No retry policy is set here, so Volley's default policy applies, unlike the
            // current-borrows request.
            VolleyHelper.getRequestQueue().add(jsonObjectRequest);
        }
    }

    /**
     * Deletes the book's file if it exists, its database row and every chapter entry stored under
     * its guid, then refreshes; nothing happens once the fragment has no activity.
     */
    private void onReturnBookSuccess(BookEntry book) {
        if (getActivity() != null) {
            if (book.getLocationOnDisk() != null) {
                File bookFile = new File(book.getLocationOnDisk());
                if (bookFile.exists()) {
                    bookFile.delete();
                }
            }
            DatabaseHelper.getInstance(getActivity()).deleteBookEntry(book);
            // Remove related chapter items
            ArrayList<chapterItem> chapterItems = DatabaseHelper.getInstance(getActivity()).getChapterEntriesForBookId(book.getBookGuid());
            for (int i = 0; i < chapterItems.size(); i++) {
                DatabaseHelper.getInstance(getActivity()).deleteChapterEntry(chapterItems.get(i));
            }

            refreshListContent();
        }
    }

    /**
     * The database load gives an immediate list; the server request that follows may then change
     * rows and reload the list again when its reply arrives.
     */
    public void refreshListContent() {
        loadDatabaseEntries();
        sendLibraryCurrent(PrefUtils.getInstance().getTokenQuick(getActivity()));
    }

    /**
     * Each element of "books" is turned back into a string and parsed by Gson into
     * BookDetailsTiny, then wrapped as a BookListItem; a JSONException stops the loop but keeps
     * the items already added.
     */
    private void parseBookshelfContent(final ServerResponse response) {
        JSONObject responseData = response.getData();
        Gson gson = new Gson();
        ArrayList<ListItem> bookshelfItems = new ArrayList<ListItem>();
        // First check if the JSON response has books
        if (responseData.has("books")) {
            try {
                JSONArray books = responseData.getJSONArray("books");
                for (int i = 0; i < books.length(); ++i) {
                    String bookString = books.get(i).toString();
                    BookDetailsTiny book = gson.fromJson(bookString, BookDetailsTiny.class);
                    BookListItem bookListItem = new BookListItem(book);
                    bookshelfItems.add(bookListItem);
                }
            } catch (org.json.JSONException e) {
                LOGD(DEBUG_TAG, "Bookshelf doesn't contain booksDownload");
            }
        }

        // The subscription flag is optional; when it is present it decides which kind of local
        // file is removed, and the host is told the new state.
        if (responseData.has("subscriptionValid")) {
            try {
                // If the value is not a boolean, getBoolean throws and the previously stored flag
                // is kept and used below.
                GlobalDataHelper.setIsSubscriptionValid(responseData.getBoolean("subscriptionValid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An invalid subscription deletes downloaded, non-preview files and keeps previews; a
            // valid one deletes preview files and keeps downloads. Database rows are left in place
            // either way.
            if (!GlobalDataHelper.isSubscriptionValid()) {
                deleteAllBooksFromFilesystem(getUserBooksFromDatabase(), false, true);
            } else {
                deleteAllBooksFromFilesystem(getUserBooksFromDatabase(), true, false);
            }
            mCallbacks.onCheckSubscription(GlobalDataHelper.isSubscriptionValid());
        }
        // Update the list
        syncServerBooksWithDatabase(bookshelfItems);
    }


    /**
     * Reconciles the user's database rows with the server list: rows the server no longer returns
     * lose their file, row and id, and server items with no row are inserted for the current user.
     */
    private void syncServerBooksWithDatabase(ArrayList<ListItem> bookshelfItems) {
        if (getActivity() != null) {
            List databaseItems = getUserBooksFromDatabase();

            // Null means no activity or no logged-in user, so nothing is reconciled.
            if (databaseItems == null) {
                LOGD(DEBUG_TAG, "XXX DATABASE ENTRIES IS NULL");
                return;
            }

            // An empty or null server list takes the wipe branch below instead of the two-way
            // comparison.
            boolean bookshelfIsEmpty = bookshelfItems == null || bookshelfItems.size() == 0;

            if (!bookshelfIsEmpty) {

                boolean databaseDirty = false;
                // remove items from database table first
                for (int i = 0; i < databaseItems.size(); i++) {
                    BookEntry storedBook = (BookEntry) databaseItems.get(i);
                    // if it is not in server response
                    if (!bookshelfItems.contains(storedBook)) {

                        if (storedBook.getLocationOnDisk() != null) {
                            File bookFile = new File(storedBook.getLocationOnDisk());
                            if (bookFile.exists()) {
                                bookFile.delete();
                            }
                        }


                        DatabaseHelper.getInstance(getActivity()).deleteBookEntry(storedBook);
                        databaseDirty = true;
                        GlobalDataHelper.removeFromBookIds(storedBook.getBookId());

                    }
                }

                // now server response may have more recent bookshelfItems added
                for (int i = 0; i < bookshelfItems.size(); i++) {
                    BookListItem bListItem = (BookListItem) bookshelfItems.get(i);
                    // New rows are built from the server item and stamped with the current user id
                    // before insertion.
                    if (!databaseItems.contains(bListItem)) {
                        BookEntry book = new BookEntry(bListItem);
                        book.setUserId(PrefUtils.getInstance().getUserIdQuick(getActivity()));
                        DatabaseHelper.getInstance(getActivity()).insertBookEntry(book);
                        databaseDirty = true;
                    }
                }
                // only reload database entries if there were changes
                if (databaseDirty) {
                    loadDatabaseEntries();
                }
            } else {
                // Removes both preview and downloaded files, all of the user's rows, the in-memory
                // list and every stored id, then redraws the now empty list.
                deleteAllBooksFromFilesystem(databaseItems, true, true);
                DatabaseHelper.getInstance(getActivity()).deleteAllBooksForUser(PrefUtils.getInstance().getUserIdQuick(getActivity()));
                GlobalDataHelper.setUserBooks(new ArrayList<ListItem>());
                GlobalDataHelper.removeAllBookIds();
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Deletes only files, never rows: a preview file goes when deletePreviews is true, and any
     * other file when deleteDownloads is true. For example, (true, false) deletes only preview
     * files. Entries with a null path or a file that no longer exists are skipped, and a null or
     * empty list only logs.
     */
    private void deleteAllBooksFromFilesystem(List books, boolean deletePreviews, boolean deleteDownloads) {
        if (books == null || books.isEmpty()) {
            LOGE(DEBUG_TAG, "deleteAllBooksFromFilesystem - List of books is empty");
            return;
        }

        for (int i = 0; i < books.size(); i++) {
            BookEntry book = (BookEntry) books.get(i);
            if (book.getLocationOnDisk() != null) {
                File bookFile = new File(book.getLocationOnDisk());
                if (bookFile.exists()) {
                    if (!book.isPreview() && deleteDownloads) {
                        LOGD(DEBUG_TAG, "Deleting book " + book.getLocationOnDisk());
                        bookFile.delete();
                    }

                    if (book.isPreview()) {
                        if (deletePreviews) {
                            LOGD(DEBUG_TAG, "Deleting preview " + book.getLocationOnDisk());
                            bookFile.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the global list from the user's database rows and redraws; with no rows, or a null
     * result, the global list keeps whatever it held before. The highlights-synced flag is set to
     * true on the first load that finds rows.
     */
    private void loadDatabaseEntries() {
        List databaseItems = getUserBooksFromDatabase();
        ArrayList<ListItem> listItems = new ArrayList<ListItem>();
        boolean databaseIsEmpty = databaseItems == null || databaseItems.size() == 0;
        if (!databaseIsEmpty) {
            BookListItem bookListItem;
            for (int i = 0; i < databaseItems.size(); i++) {
                BookEntry book = (BookEntry) databaseItems.get(i);
                bookListItem = new BookListItem(book);
                listItems.add(bookListItem);
            }
            GlobalDataHelper.setUserBooks(listItems);
            mListAdapter.notifyDataSetChanged();

            if (getActivity() != null && !GlobalDataHelper.areHighlightsSyncedWithServer()) {

                PrefUtils.getInstance().getUserIdQuick(getActivity());
                for (int i = 0; i < listItems.size(); i++) {
                }
                GlobalDataHelper.setAreHighlightsSyncedWithServer(true);
            }
        } else {
            LOGD("XXX", "DATABASE IS EMPTY");
        }
    }

    /**
     * Returns null rather than an empty list when there is no activity or no logged-in user;
     * callers check for null before use.
     */
    private List getUserBooksFromDatabase() {
        ArrayList<BookEntry> userBooks = null;
        if (getActivity() == null) {
            LOGD("DATABASE", "activity is null getUserBooksFromDatabase");
        } else {
            DatabaseHelper helper = DatabaseHelper.getInstance(getActivity());
            if (PrefUtils.getInstance().isLoggedIn(getActivity(), false)) {
                userBooks = helper.getBookEntries(PrefUtils.getInstance().getUserIdQuick(getActivity()));
            }
        }
        return userBooks;
    }

    /**
     * Rows show title, authors, thumbnail, reading progress and a preview marker for each item of
     * the global user-book list.
     */
    private class MainListAdapter extends BaseAdapter {

        float scale = getResources().getDisplayMetrics().density;

        @Override
        public int getCount() {
            return GlobalDataHelper.getUserBooks().size();
        }

        @Override
        public Object getItem(int position) {
            return GlobalDataHelper.getUserBooks().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Empty lists, null entries and items that are not BookListItems give -1; otherwise
            // the book guid is the id, which the long-press handler uses to look up the row.
            if (GlobalDataHelper.getUserBooks().isEmpty() ||
                    GlobalDataHelper.getUserBooks().get(position) == null ||
                    !(GlobalDataHelper.getUserBooks().get(position) instanceof BookListItem))
                return -1;
            return ((BookListItem) GlobalDataHelper.getUserBooks().get(position)).getBookGuid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycle view
            ViewHolder holder;
            // A new row is inflated and its views cached in a ViewHolder stored as the view's tag;
            // recycled rows reuse the holder and skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_book_new, parent, false);
                holder.itemTitle = (TextView) convertView.findViewById(R.id.list_item_book_title);
                // The title size is fixed at 22sp in code, whatever the layout sets.
                holder.itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                holder.itemAuthors = (TextView) convertView.findViewById(R.id.list_item_book_author);
                holder.itemThumbnail = (NetworkImageView) convertView.findViewById(R.id.list_item_book_thumbnail);
                // The blank-book image is shown until the thumbnail URL loads.
                holder.itemThumbnail.setDefaultImageResId(R.drawable.blank_book);
                holder.itemExtra = (TextView) convertView.findViewById(R.id.list_item_book_price);
                holder.triangleFreeBook = (TriangleShapeView) convertView.findViewById(R.id.triangle_free_book);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Displays data for a particular position, doesn't have to do with recycling,
            // however it is typically part of the getView function.
            final BookListItem book = (BookListItem) getItem(position);

            holder.itemTitle.setText(book.getName());
            holder.itemAuthors.setText(book.getAuthors());
            holder.itemThumbnail.setImageUrl(book.getThumbUrl(), VolleyHelper.getImageLoader());

            // The reading page is read as a percentage: above 99 shows the finished text, so 99.5
            // counts as read; 45.5 shows the label followed by "45.50%"; zero or below hides the
            // field.
            double bookRating = book.getReadingPage();

            if (bookRating > 99) {
                holder.itemExtra.setVisibility(View.VISIBLE);
                holder.itemExtra.setText(getString(R.string.library_book_read));
            } else if (bookRating > 0) {
                holder.itemExtra.setVisibility(View.VISIBLE);
                // String.format uses the default locale here, so the decimal separator can be a
                // comma.
                holder.itemExtra.setText(String.format("%s %.2f", getString(R.string.read_at_page_percent), bookRating) + "%");
            } else {
                holder.itemExtra.setVisibility(View.GONE);
                // Hidden and cleared explicitly so a recycled row does not keep the previous
                // book's progress.
                holder.itemExtra.setText("");
            }

            // The flag is compared as the string "true", not as a boolean; a recycled row hides it
            // again.
            holder.triangleFreeBook.setVisibility("true".equals(book.getPreviewFull()) ? View.VISIBLE : View.GONE);

            return convertView;
        }

        class ViewHolder {
            TextView itemTitle;
            TextView itemAuthors;
            NetworkImageView itemThumbnail;
            TextView itemExtra;
            TriangleShapeView triangleFreeBook;
        }
    }

    /**
     * Shows a long toast with the given text, only while the fragment has an activity.
     */
    public void showToast(String message) {
        if (getActivity() != null) {
            Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Resolves the string resource before showing the toast; nothing is shown once the fragment
     * has no activity.
     */
    public void showToast(int resId, int duration) {
        if (getActivity() != null) {
            String msgStr = getString(resId);
            Toast toast = Toast.makeText(getActivity(), msgStr, duration);
            toast.show();
        }
    }


}
