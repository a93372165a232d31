/*
 * Robolectric tests exercise the bookshelf MainActivity shows after ServerRule.signIn. Rows are
 * built straight through the list adapter, so checks do not wait for layout. The tests cover
 * reading progress, the free-book corner, the bottom bar, cover images despite a broken disk
 * cache, screen tracking, refresh after a server-side return, returning by long press, and the
 * storage and network checks on tap. Two accounts are used: ana's shelf has three books and is
 * keyed 101 in DatabaseHelper, while ben's has two and is keyed 102. ServerRule.waitFor polls
 * until work the app does in the background has landed.
 */
package com.cylanix.tookbook.library.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ServerRule;
import com.cylanix.tookbook.library.database.BookEntry;
import com.cylanix.tookbook.library.ui.subscriptions.MembershipActivity;
import com.cylanix.tookbook.library.ui.subscriptions.SubscriptionsActivity;
import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.cylanix.tookbook.library.util.PrefUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {

    @Rule
    public ServerRule rule = new ServerRule();

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.library_listview);
    }

    /**
     * Builds the view for a position through the adapter, optionally reusing a given view, exactly
     * as the ListView would on scrolling.
     */
    private static View row(MainActivity activity, int position, View recycled) {
        ListView list = list(activity);
        return list.getAdapter().getView(position, recycled, list);
    }

    /**
     * Reads the progress text shown in the first row's list_item_book_price view.
     */
    private static String progress(MainActivity activity) {
        return ((TextView) row(activity, 0, null).findViewById(R.id.list_item_book_price)).getText().toString();
    }

    @Test
    public void shelfShowsProgressAndTheFreeCornerOnFreeBooksOnly() throws Exception {
        MainActivity activity = ServerRule.signIn("ana@example.com", "lantern42");
        BookEntry book = DatabaseHelper.getInstance(activity).getBookEntry(101, 5001);
        // Set directly in the database. A progress of 42.5 is then shown with two decimals as
        // "Read: 42.50%".
        book.setReadingPage(42.5);
        DatabaseHelper.getInstance(activity).updateBookEntry(book);

        // The refresh reloads the shelf from the changed entry; the wait ends once the first row
        // shows any text.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        ServerRule.waitFor(() -> progress(activity).length() > 0);
        assertEquals("Read: 42.50%", progress(activity));
        assertEquals(View.VISIBLE, row(activity, 1, null).findViewById(R.id.triangle_free_book).getVisibility());
        // Book 5003 is not free: a row recycled from a free book hides the corner again.
        View recycled = row(activity, 2, row(activity, 0, null));
        assertEquals(View.GONE, recycled.findViewById(R.id.triangle_free_book).getVisibility());
        TextView bar = (TextView) activity.findViewById(R.id.bottom_bar);
        // For ana the bar offers renewal and opens MembershipActivity; ben's test below shows the
        // other target.
        assertEquals(activity.getString(R.string.bottom_bar_renew), bar.getText().toString());
        bar.performClick();
        assertEquals(MembershipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shelfShowsCoversWhenTheDiskCacheCannotOpen() throws Exception {
        // a file stands where the image cache's folder goes
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "disk_cache").createNewFile();
        MainActivity activity = ServerRule.signIn("ana@example.com", "lantern42");
        NetworkImageView cover = (NetworkImageView) list(activity).getChildAt(0).findViewById(R.id.list_item_book_thumbnail);
        // the image loader hands over its answers 100 ms after they come
        ServerRule.waitFor(() -> {
            // Each poll moves the main looper's clock 100 ms on, so the delayed delivery runs and
            // the drawable is set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cover.getDrawable() != null;
        });
    }

    @Test
    public void shelfReportsItsScreen() throws Exception {
        ServerRule.signIn("ana@example.com", "lantern42");
        // The screen view is reported through a log under the tag "TrackerHelper", which ShadowLog
        // records.
        assertTrue(ShadowLog.getLogsForTag("TrackerHelper").stream().anyMatch(log -> log.msg.equals("Screen Bookshelf")));
    }

    @Test
    public void renewBarOpensSubscriptionsForAVipNumberRightAfterSignIn() throws Exception {
        MainActivity activity = ServerRule.signIn("ben@example.com", "platform7");
        // Waits until the user details fetched after sign-in hold a getMsisdnProfile value before
        // tapping the bar. For ben the tap then opens SubscriptionsActivity.
        ServerRule.waitFor(() -> DatabaseHelper.getInstance(activity).getUserDetailsEntry().getMsisdnProfile() != null);
        activity.findViewById(R.id.bottom_bar).performClick();
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshDropsABookReturnedOnAnotherDevice() throws Exception {
        MainActivity activity = ServerRule.signIn("ana@example.com", "lantern42");
        // Returns book 5003 on the server with ana's token, bypassing the app, as another device
        // would.
        rule.call("/v3/library/return", rule.token("ana@example.com", "lantern42"), new JSONObject().put("bookGuid", 5003));

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // After refresh the shelf has two rows and the local entry for 5003 is gone.
        ServerRule.waitFor(() -> list(activity).getCount() == 2);
        assertNull(DatabaseHelper.getInstance(activity).getBookEntry(101, 5003));
    }

    @Test
    public void longPressReturnsTheBook() throws Exception {
        MainActivity activity = ServerRule.signIn("ana@example.com", "lantern42");
        ListView list = list(activity);
        // A long press on row 2 (book 5003) opens a confirm dialog; its positive button sends the
        // return.
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, 2, null), 2, list.getAdapter().getItemId(2));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ServerRule.waitFor(() -> list.getCount() == 2);
        // A second return of the same book is refused with err 44, which shows the first return
        // reached the server.
        JSONObject again = rule.call("/v3/library/return", PrefUtils.getInstance().getTokenQuick(activity),
                new JSONObject().put("bookGuid", 5003));
        assertEquals(44, again.getInt("err"));
    }

    @Test
    public void tapRightAfterTheLastReturnLeavesTheShelfEmpty() throws Exception {
        MainActivity activity = ServerRule.signIn("ben@example.com", "platform7");
        // Granted up front so the final tap passes the storage check and goes on to the network.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ListView list = list(activity);
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Returns position 1 first and then 0, so each index still points at a row while the shelf
        // shrinks.
        for (int position = 1; position >= 0; position--) {
            list.getOnItemLongClickListener().onItemLongClick(list, row(activity, position, null), position, list.getAdapter().getItemId(position));
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            if (position == 0) {
                // the dialog sends the return, then closes; offline from then on, the server's list does not come
                while (confirm.isShowing()) {
                    // Tasks run one at a time only until the dialog closes, so nothing queued
                    // after the return's send is handled before the network goes away.
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
                shadowOf(network).setActiveNetworkInfo(null);
            }
            // A copy of position for the lambda; after each return, position books remain, first 1
            // and then 0.
            int left = position;
            ServerRule.waitFor(() -> DatabaseHelper.getInstance(activity).getBookEntries(102).size() == left);
        }
        // The database is empty, the shelf still shows the book until the server's list comes
        shadowOf(network).setActiveNetworkInfo(online);
        // The tap lands on a row whose book is gone from the database; the shelf must then empty
        // rather than try to open it.
        list.performItemClick(row(activity, 0, null), 0, list.getAdapter().getItemId(0));
        ServerRule.waitFor(() -> list.getCount() == 0);
    }

    @Test
    public void tapAsksForStorageThenNeedsTheNetwork() throws Exception {
        MainActivity activity = ServerRule.signIn("ana@example.com", "lantern42");
        ListView list = list(activity);
        // Storage permission is not yet granted, so the first tap only shows a snackbar.
        list.performItemClick(row(activity, 0, null), 0, list.getAdapter().getItemId(0));
        ServerRule.waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With permission granted and no active network, the second tap stops at a no-connection
        // toast.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        list.performItemClick(row(activity, 0, null), 0, list.getAdapter().getItemId(0));
        assertEquals(activity.getString(R.string.message_no_internet_connection), ShadowToast.getTextOfLatestToast());
    }
}
