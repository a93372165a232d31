/*
 * Robolectric tests open a book from the shelf and follow the reader through it. The
 * package-private openReader and page are shared by the other reader tests. openReader signs in,
 * taps the first shelf row and builds the ReadBookActivity it started. page hands back the
 * JSInterface the reader registers, so tests can call what the page's script would. The tests
 * check the downloaded preview and moving through chapters, opening chapters, links and images,
 * and a damaged file ending in the decrypt error dialog.
 */
package com.cylanix.tookbook.library.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.cylanix.tookbook.library.Config;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ServerRule;
import com.cylanix.tookbook.library.database.BookEntry;
import com.cylanix.tookbook.library.util.DatabaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {

    @Rule
    public ServerRule rule = new ServerRule();

    /** Signs in, taps the free .tbk book and opens the reader it starts, with the first chapter loaded. */
    static ReadBookActivity openReader() throws Exception {
        MainActivity activity = ServerRule.signIn("ana@example.com", "lantern42");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ListView list = (ListView) activity.findViewById(R.id.library_listview);
        // The tap starts a download, and the reader is started only when it is done, so the next
        // line waits for the intent.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        ServerRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric does not launch started activities; the reader is built from the recorded
        // intent.
        ReadBookActivity reader = Robolectric.buildActivity(ReadBookActivity.class, intent).setup().get();
        // Returns only after the first chapter's HTML has been loaded into the WebView.
        ServerRule.waitFor(() -> shadowOf(reader.getWebView()).getLastLoadDataWithBaseURL() != null);
        return reader;
    }

    /**
     * The object the reader registered as "JSInterface" on its WebView.
     */
    static ReadBookActivity.JSInterface page(ReadBookActivity reader) {
        return (ReadBookActivity.JSInterface) shadowOf(reader.getWebView()).getJavascriptInterface("JSInterface");
    }

    @Test
    public void tappingAFreeBookDownloadsItsPreviewAndReadsOnThroughTheChapters() throws Exception {
        ReadBookActivity reader = openReader();
        BookEntry book = DatabaseHelper.getInstance(reader).getBookEntry(101, 5001);
        assertTrue(book.isPreview());
        assertTrue(new File(book.getLocationOnDisk()).exists());
        assertEquals(3, DatabaseHelper.getInstance(reader).getChapterEntriesForBookId(5001).size());
        assertTrue(shadowOf(reader.getWebView()).getLastLoadDataWithBaseURL().data.contains("ldChapterWrapper"));

        // Once the chapter has been reported as laid out, nextPage runs past its end and the
        // reader moves on to chapter 1, saving a reading page above zero.
        page(reader).saveNumberOfPages(1, false, 720, true);
        page(reader).nextPage(720);
        ServerRule.waitFor(() -> reader.getCurrentChapter() == 1);
        assertTrue(DatabaseHelper.getInstance(reader).getBookEntry(101, 5001).getReadingPage() > 0);
    }

    @Test
    public void chapterListLinksAndPicturesOpenWhatTheyShow() throws Exception {
        ReadBookActivity reader = openReader();
        shadowOf(reader).clickMenuItem(R.id.action_chapters);
        ServerRule.waitFor(() -> reader.findViewById(android.R.id.list) != null);
        ListView chapters = (ListView) reader.findViewById(android.R.id.list);
        // Row 2 of the chapter list opens chapter index 2 and hides the actions container.
        chapters.performItemClick(null, 2, 2);
        ServerRule.waitFor(() -> reader.getCurrentChapter() == 2);
        assertTrue(!reader.isFragmentActionsContainerVisible());

        // "ch2.xhtml" is chapter index 1. The "#top" anchor is kept apart so the reader can move
        // to it after loading.
        page(reader).showHref("ch2.xhtml#top");
        ServerRule.waitFor(() -> reader.getCurrentChapter() == 1);
        assertEquals("#top", reader.getHrefFromToc());

        // An image tapped in the page opens the fullscreen image container.
        page(reader).showImage("file:///images/storm.png", 10);
        ServerRule.waitFor(() -> reader.isFragmentImageFullscreenContainerVisible());
    }

    @Test
    public void damagedBookEndsInTheDecryptErrorDialog() throws Exception {
        MainActivity activity = ServerRule.signIn("ana@example.com", "lantern42");
        // Named the way the app names a cached book, guid 5001 followed by Config.TBK.
        File damaged = new File(activity.getCacheDir(), "5001" + Config.TBK);
        FileOutputStream out = new FileOutputStream(damaged);
        out.write(new byte[100]);  // an IV and 84 bytes: no whole AES block
        out.close();
        // A bare entry with only the guid and the path is enough for onOpenBook to try decrypting
        // the file.
        BookEntry book = new BookEntry();
        book.setBookGuid(5001);
        book.setLocationOnDisk(damaged.getPath());

        activity.onOpenBook(book);

        final String message = activity.getString(R.string.message_book_decrypt_error);
        ServerRule.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && message.equals(shadowOf(dialog).getMessage().toString());
        });
        // Decryption fails before any reader is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
