/*
 * Robolectric tests drive the reader's highlight and note features end to end. Each test opens the
 * free book through openReader, then calls the JSInterface and TextSelection bridge methods
 * directly in place of the page's JavaScript. It then checks the database through DatabaseHelper,
 * or the screens the reader starts from the intents it records. Highlights and notes all sit on
 * book 5001, index 0 and the character range 20–29, which SELECTION, writeNote, highlight and the
 * onClickNote("20-29") calls must keep in step.
 */
package com.cylanix.tookbook.library.ui;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ServerRule;
import com.cylanix.tookbook.library.data.highlightItem;
import com.cylanix.tookbook.library.data.noteItem;
import com.cylanix.tookbook.library.ui.notes.NoteDetailActivity;
import com.cylanix.tookbook.library.ui.notes.NotePopupFragment;
import com.cylanix.tookbook.library.ui.notes.NotesClickListActivity;
import com.cylanix.tookbook.library.ui.notes.NotesListActivity;
import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.lanrito.androidwebviewselection.BTWebViewOld;
import com.lanrito.androidwebviewselection.TextSelectionJavascriptInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.FutureTask;

import static com.cylanix.tookbook.library.ui.OpenBookTest.openReader;
import static com.cylanix.tookbook.library.ui.OpenBookTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HighlightNoteTest {

    /**
     * The quote "Orla Venn" is nine characters, matching the 20–29 span in indices; rects is empty
     * because nothing here reads it back.
     */
    private static final String SELECTION = "{\"indices\":\"{20,29}\",\"quote\":\"Orla Venn\",\"rects\":\"[]\"}";
    /**
     * Passed for both bounds arguments of a selection change, so the menu is placed from one fixed
     * rectangle.
     */
    private static final String BOUNDS = "{\"left\":16,\"top\":70,\"right\":90,\"bottom\":90}";

    @Rule
    public ServerRule rule = new ServerRule();

    /** A note written on the selection as the editor saves it, and stored as the page reports it. */
    private static void writeNote(ReadBookActivity reader, String text) {
        // Opens the note editor before anything is saved, then draws the highlight, saves the text
        // and finally reports the rects with true. Test 75 reports the same selection with false
        // to store a plain highlight. Calling writeNote twice stores two notes on the same range,
        // which the list tests rely on.
        reader.showNoteFragment(null, false, false);
        page(reader).drawHighlight(20, 29, true, "#59efa4", false);
        reader.saveNote(text, false);
        page(reader).saveRectsForSelection(SELECTION, "#59efa4", true);
    }

    private static highlightItem highlight(ReadBookActivity reader) {
        // Looks the highlight up by the same book 5001, index 0 and range 20–29 that SELECTION
        // carries. It returns null once the highlight is removed, as the end of the first test
        // checks.
        return DatabaseHelper.getInstance(reader).getHighlightEntrySelected(5001, 0, 20, 29);
    }

    @Test
    public void highlightIsStoredRecolouredAndRemoved() throws Exception {
        ReadBookActivity reader = openReader();
        BTWebViewOld webView = reader.getWebView();
        // The call is made on the main thread, so the popup is only posted; idling the main looper
        // runs it before the popup is read back.
        webView.tsjiSelectionChanged("r", "Orla Venn", BOUNDS, BOUNDS);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow menu = shadowOf(reader.getApplication()).getLatestPopupWindow();
        assertEquals(7, ((LinearLayout) menu.getContentView()).getChildCount());  // share, note, 4 colours, none
        // Ending selection mode must dismiss the same popup that was just checked.
        webView.tsjiEndSelectionMode();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.isShowing());

        // With false this stores a highlight in #59efa4 with no note attached.
        page(reader).saveRectsForSelection(SELECTION, "#59efa4", false);
        assertEquals("#59efa4", highlight(reader).getColor());
        // Tapping the highlight's element id puts the reader in update mode. The colour change
        // that follows then rewrites the stored entry found by the same range.
        page(reader).onClickHighlight("data_highlight_20-29");
        assertTrue(reader.getModeUpdateHighlight());
        reader.jsUpdateHighlightColor("#ffe948");
        assertEquals("#ffe948", highlight(reader).getColor());
        // Removal deletes the database row and also tells the page to drop its marks, seen as the
        // last URL loaded into the WebView.
        reader.removeHighlights(0, 0);
        assertNull(highlight(reader));
        assertEquals("javascript:remove_highlight()", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aSelectionThePageReportsTwiceFromItsOwnThreadShowsTheMenu() throws Exception {
        ReadBookActivity reader = openReader();
        BTWebViewOld webView = reader.getWebView();
        // The bridge is the object registered under the name "TextSelection", the same one the
        // page's script would call.
        TextSelectionJavascriptInterface bridge = (TextSelectionJavascriptInterface) shadowOf(webView).getJavascriptInterface("TextSelection");
        // Both calls run on a separate thread. The second widens "Orla" to "Orla Venn", as two
        // reports arrive while a handle is dragged.
        FutureTask<Void> page = new FutureTask<>(() -> {  // the bridge's thread, as a handle is dragged
            bridge.selectionChanged("r", "Orla", BOUNDS, BOUNDS);
            bridge.selectionChanged("r", "Orla Venn", BOUNDS, BOUNDS);
            return null;
        });
        new Thread(page).start();
        // get() waits for the thread and rethrows anything the bridge threw there, so a failure
        // off the main thread still fails the test.
        page.get();
        // Whatever the bridge posted from its thread only runs once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(webView.isInSelectionMode());
        assertTrue(shadowOf(reader.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void noteIsWrittenShownAndDeleted() throws Exception {
        ReadBookActivity reader = openReader();
        writeNote(reader, "Who is she?");

        // With one note on the range, the tap shows the note popup in the reader; with two notes
        // it starts a list screen instead, as the next test shows.
        page(reader).onClickNote("20-29");
        // Fragment commits are asynchronous; executing them here makes the popup findable at once.
        reader.getFragmentManager().executePendingTransactions();
        assertTrue(reader.getFragmentManager().findFragmentById(R.id.fragmentNoteContainer) instanceof NotePopupFragment);
        // Deletes the note the popup shows, so its range lookup then returns null.
        reader.deleteNote();
        assertNull(DatabaseHelper.getInstance(reader).getNoteEntrySelected(5001, 0, 20, 29));
    }

    @Test
    public void notesOfARangeListAndOpenTheirDetails() throws Exception {
        ReadBookActivity reader = openReader();
        writeNote(reader, "First");
        writeNote(reader, "Second");

        page(reader).onClickNote("20-29");
        // The intent the reader started for the range is handed to a freshly built list activity,
        // since Robolectric does not start it.
        Intent range = shadowOf(reader).getNextStartedActivity();
        NotesClickListActivity notes = Robolectric.buildActivity(NotesClickListActivity.class, range).setup().get();
        ListView list = (ListView) notes.findViewById(R.id.highlightsList);
        assertEquals(2, list.getCount());
        // Clicking row 1 starts the detail screen; its note text must equal that of the item at
        // position 1.
        list.performItemClick(null, 1, 0);
        NoteDetailActivity detail = Robolectric.buildActivity(NoteDetailActivity.class, shadowOf(notes).getNextStartedActivity()).setup().get();
        assertEquals(((noteItem) list.getItemAtPosition(1)).getNoteText(), ((TextView) detail.findViewById(R.id.noteText)).getText().toString());
    }

    /** Taps an action of the list's action bar, then the choice at that place of its popup. */
    private static void choose(NotesClickListActivity notes, int action, int choice) {
        // Opens the action's popup menu, then calls its item listener directly with the menu item
        // at index choice.
        shadowOf(notes).clickMenuItem(action);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(choice));
    }

    @Test
    public void notesOfARangeAreSortedAndFiltered() throws Exception {
        ReadBookActivity reader = openReader();
        writeNote(reader, "First");
        // Without the pause both notes could share a timestamp, and the oldest-first order would
        // not be fixed.
        Thread.sleep(2);  // a later date
        writeNote(reader, "Second");

        page(reader).onClickNote("20-29");
        NotesClickListActivity notes = Robolectric.buildActivity(NotesClickListActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        ListView list = (ListView) notes.findViewById(R.id.highlightsList);
        choose(notes, R.id.action_sort, 1);  // oldest first
        assertEquals("First", ((noteItem) list.getItemAtPosition(0)).getNoteText());
        choose(notes, R.id.action_filter, 2);  // public
        // Both notes come back under the private filter and none under public.
        assertEquals(0, list.getCount());
        choose(notes, R.id.action_filter, 1);  // private
        assertEquals(2, list.getCount());
    }

    /** The reader's Notes screen after one note is written. */
    private NotesListActivity notesListWithOneNote() throws Exception {
        ReadBookActivity reader = openReader();
        writeNote(reader, "Who is she?");
        // The Notes menu item starts NotesListActivity, which is built from the recorded intent.
        shadowOf(reader).clickMenuItem(R.id.action_notes);
        return Robolectric.buildActivity(NotesListActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
    }

    @Test
    public void noteFromTheListReopensTheReaderAtIt() throws Exception {
        NotesListActivity notes = notesListWithOneNote();
        // The list inside container_followed also shows the one note written.
        assertEquals(1, ((ListView) notes.findViewById(R.id.container_followed).findViewById(R.id.notesList)).getCount());
        ((ListView) notes.findViewById(R.id.notesList)).performItemClick(null, 0, 0);

        // no book path: the reader falls back on the last book
        ReadBookActivity again = Robolectric.buildActivity(ReadBookActivity.class, shadowOf(notes).getNextStartedActivity()).setup().get();
        // The reader loads its chapters asynchronously; once they are in, it keeps the range
        // "20-29" as the note to go to.
        ServerRule.waitFor(() -> !again.getAllChapters().isEmpty());
        assertEquals("20-29", again.getGoToNote());
        assertFalse(again.isFinishing());
    }

    @Test
    public void aNoteRemovedFromMyNotesLeavesTheFollowedNotes() throws Exception {
        NotesListActivity notes = notesListWithOneNote();
        ListView mine = (ListView) notes.findViewById(R.id.notesList);
        // The long press opens a confirm dialog, whose delete button is then clicked directly.
        mine.getOnItemLongClickListener().onItemLongClick(mine, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRightDelete).performClick();

        // After the delete, the followed list inside container_followed is empty too.
        assertEquals(0, ((ListView) notes.findViewById(R.id.container_followed).findViewById(R.id.notesList)).getCount());
    }
}
