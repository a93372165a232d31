/*
 * Robolectric tests of the epub reader. All but the last test sign in through ServerRule, download
 * the book entry with the ids 101 and 5002 from MainActivity, and open ReadingActivity with the
 * intent that MainActivity starts. Each then checks one reader feature against what the app keeps.
 * The features are notes kept across two readers and shown with public notes, the bookmark menu
 * item, the stored font, pinch-to-resize of the kept font index, and a paging record without a
 * font name.
 */
package com.syrevan.skyepub;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ServerRule;
import com.cylanix.tookbook.library.ui.MainActivity;
import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.syrevan.epub.Highlights;
import com.syrevan.epub.PagingInformation;
import com.syrevan.skyepub.util.ReadingUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    @Rule
    public ServerRule rule = new ServerRule();

    /** Signs in and downloads the free .epub book: the intent that opens it. */
    private static Intent downloadSmallGardens() throws Exception {
        MainActivity main = ServerRule.signIn("ana@example.com", "lantern42");
        main.onDownloadBook(DatabaseHelper.getInstance(main).getBookEntry(101, 5002));
        // peekNextStartedActivity leaves the intent queued, so waiting does not consume it and
        // getNextStartedActivity below still returns it.
        ServerRule.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private static ReadingActivity openSmallGardens() throws Exception {
        return Robolectric.buildActivity(ReadingActivity.class, downloadSmallGardens()).setup().get();
    }

    @Test
    public void aNoteIsKeptAndPublicNotesAreShownInTheNextReader() throws Exception {
        Intent open = downloadSmallGardens();
        // Set before either reader is built, so both readers see it when they start.
        PrefUtils.getInstance().setPublicHighlights(RuntimeEnvironment.getApplication(), true);

        ActivityController<ReadingActivity> first = Robolectric.buildActivity(ReadingActivity.class, open).setup();
        first.get().getReflowableControl().deviceMark(0, 32, 77, "Mine.");
        // The first reader is paused, stopped and destroyed before the second is built, so the
        // second reader can only find the mark as the app kept it.
        first.pause().stop().destroy();

        ReadingActivity reader = Robolectric.buildActivity(ReadingActivity.class, open).setup().get();
        // Child 1 of the reflowable control is read as the text view of notes. The wait lasts
        // until a note the test never wrote appears there.
        TextView marks = (TextView) reader.getReflowableControl().getChildAt(1);
        ServerRule.waitFor(() -> marks.getText().toString().contains("My balcony agrees."));
        Highlights highlights = reader.getHighlightsForChapter(0);
        // Index 0 holds the test's own mark, chapter 0 from 32 to 77 with its note. Index 1 holds
        // the other note.
        assertEquals("A window box, two pots on a stair or a bucket", highlights.getHighlight(0).text);
        assertEquals("Mine.", highlights.getHighlight(0).note);
        assertEquals("My balcony agrees.", highlights.getHighlight(1).note);
    }

    @Test
    public void theBookmarkButtonAddsAndRemovesThePagesBookmark() throws Exception {
        ReadingActivity reader = openSmallGardens();
        SkyDatabase skyDatabase = SkyDatabase.getInstance(reader);
        shadowOf(reader).clickMenuItem(R.id.action_bookmark);
        // Bookmarks are fetched for the same book with the ids in the order 5002, 101. The second
        // tap takes the count from one back to none.
        assertEquals(1, skyDatabase.fetchBookmarks(5002, 101).size());
        shadowOf(reader).clickMenuItem(R.id.action_bookmark);
        assertEquals(0, skyDatabase.fetchBookmarks(5002, 101).size());
    }

    @Test
    public void theChosenFontOfTheTextSettingsIsTheRenderersFont() throws Exception {
        PrefUtils.getInstance().setFont(RuntimeEnvironment.getApplication(), 2);
        ReadingActivity reader = openSmallGardens();
        // Font index 2 was stored before the reader opened. The reader's child 2 must then show a
        // text starting with "sans-serif ", and font 0 has an empty name.
        assertTrue(((TextView) reader.getReflowableControl().getChildAt(2)).getText().toString().startsWith("sans-serif "));
        assertEquals("", ReadingUtils.getInstance(reader).getFontName(0));
    }

    /** Two fingers from span to span, in small steps, as a pinch on the screen. */
    private static void pinch(ReadingActivity reader, float from, float to) {
        // Sends 21 events 20 ms apart, with two fingers on y = 400 placed symmetrically around x =
        // 360. For a pinch from 100 to 500, step 10 gives a span of 300, so the fingers sit at 210
        // and 510. Step 0 is the first finger's ACTION_DOWN alone (count 1), step 1 is pointer
        // index 1's ACTION_POINTER_DOWN, step 20 is its ACTION_POINTER_UP, and every other step is
        // ACTION_MOVE.
        long start = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer needs its own id, or the two fingers would not count as separate
        // pointers.
        ids[1].id = 1;
        for (int k = 0; k <= 20; k++) {
            float half = (from + (to - from) * k / 20) / 2;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 360 - half;
            at[1].x = 360 + half;
            at[0].y = at[1].y = 400;
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : k == 20 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            int count = k == 0 ? 1 : 2;
            reader.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * k, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void pinchingChangesTheKeptFontSize() throws Exception {
        ReadingActivity reader = openSmallGardens();
        int size = PrefUtils.getInstance().getFontIndex(reader);
        // Spreading from 100 to 500 must raise the kept font index by exactly one, and the reverse
        // pinch must restore it.
        pinch(reader, 100, 500);
        assertEquals(size + 1, PrefUtils.getInstance().getFontIndex(reader));
        pinch(reader, 500, 100);
        assertEquals(size, PrefUtils.getInstance().getFontIndex(reader));
    }

    @Test
    public void aPageCountWithoutFontNameIsFoundAgain() {
        SkyDatabase skyDatabase = SkyDatabase.getInstance(RuntimeEnvironment.getApplication());
        PagingInformation pagingInformation = new PagingInformation();
        // Only the page count is set, so the record has no font name. Fetching with the same
        // object as the key must still find it.
        pagingInformation.numberOfPagesInChapter = 3;
        skyDatabase.insertPagingInformation(pagingInformation);
        assertEquals(3, skyDatabase.fetchPagingInformation(pagingInformation).numberOfPagesInChapter);
    }
}
