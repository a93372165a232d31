/*
 * Robolectric tests cover reader settings and search, plus copying and sharing selected text. The
 * settings test changes theme, margin, text size, font and brightness, finishes the reader, builds
 * a new one from the same intent and checks every setting again. The search test picks the second
 * "v" of chapter 1 from the results and checks that the scroll goes to its mark. The last test
 * checks the clipboard text and the chooser intent.
 */
package com.cylanix.tookbook.library.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ServerRule;
import com.cylanix.tookbook.library.data.searchItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextSettingsAndSearchTest {

    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Shortcut to the Robolectric shadow of the reader's WebView.
     */
    private static ShadowWebView web(ReadBookActivity activity) {
        return shadowOf(activity.getWebView());
    }

    @Test
    public void textSettingsAreKeptWhenTheBookIsOpenedAgain() throws Exception {
        ReadBookActivity activity = OpenBookTest.openReader();
        shadowOf(activity).clickMenuItem(R.id.action_text_settings);
        ServerRule.waitFor(() -> activity.findViewById(R.id.btnMarginWide) != null);
        OpenBookTest.page(activity).changeTheme(2);  // what the page does after jsChangeTheme
        activity.findViewById(R.id.btnMarginWide).performClick();
        activity.findViewById(R.id.btnTextSizeIncrease).performClick();
        ((Spinner) activity.findViewById(R.id.spinnerFont)).setSelection(1);
        activity.findViewById(R.id.brightnessHigher).performClick();
        int progress = ((SeekBar) activity.findViewById(R.id.brightnessSeekbar)).getProgress();
        // The font change reloads the chapter; waiting for "font-family: Serif" makes sure it has
        // taken effect before the reader is finished.
        ServerRule.waitFor(() -> web(activity).getLastLoadDataWithBaseURL().data.contains("font-family: Serif"));
        activity.finish();

        // The first reader's intent reopens the same book in a new reader.
        ReadBookActivity again = Robolectric.buildActivity(ReadBookActivity.class, activity.getIntent()).setup().get();
        ServerRule.waitFor(() -> web(again).getLastLoadDataWithBaseURL() != null);
        // Robolectric's WebView never finishes a page by itself, so the test calls onPageFinished
        // to run what the reader does once a page is loaded.
        web(again).getWebViewClient().onPageFinished(again.getWebView(), null);
        // Theme 2 sets this background colour on the reader's layout.
        assertEquals(0xfff5ecc8, ((ColorDrawable) again.findViewById(R.id.readBookLayout).getBackground()).getColor());
        // The wide margin is 120 divided by the screen density, rounded; at density 1 it reads
        // "padding: 0 120px; }".
        String wide = "padding: 0 " + Math.round(120 / again.getDensity()) + "px; }";
        assertTrue(web(again).getLastLoadDataWithBaseURL().data.contains(wide + "#ldChapterWrapper, #ldChapterWrapper * { font-family: Serif"));
        // After the single increase the WebView's text zoom is 300.
        assertEquals(300, again.getWebView().getSettings().getTextZoom());
        // Progress runs from 0 to 255 and becomes a fraction with two decimals; for example 128
        // gives round(12800 / 255) = 50, so 0.50.
        assertEquals(Math.round(progress * 100f / 255) / 100f, again.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void aMatchTwentyCharactersInIsListedSoTheTappedMatchIsMarked() throws Exception {
        ReadBookActivity activity = OpenBookTest.openReader();
        String text = activity.getAllChapters().get(0).getText();
        assertEquals(20, text.indexOf("Venn"));  // the first "v" of chapter 1; the second is in "eleven"
        activity.onSearchText("v");
        ServerRule.waitFor(() -> activity.findViewById(R.id.searchList) != null);
        ListView list = (ListView) activity.findViewById(R.id.searchList);
        int row = 0;
        // "v" sits three characters into "eleven", so the loop stops at the row for the second
        // match.
        while (((searchItem) list.getAdapter().getItem(row)).getIndexOfSearchedText() != text.indexOf("eleven") + 3) {
            row++;
        }
        list.performItemClick(null, row, 0);
        // The scroll to the match waits for the page to report its layout; after that it is logged
        // under "SCROLLINTO".
        OpenBookTest.page(activity).saveNumberOfPages(3, false, 720, true);  // the page is laid out
        ServerRule.waitFor(() -> !ShadowLog.getLogsForTag("SCROLLINTO").isEmpty());
        // The tapped second match is the element marked "search2".
        assertTrue(ShadowLog.getLogsForTag("SCROLLINTO").get(0).msg.contains("getElementById('search2')"));
    }

    @Test
    public void selectedTextIsSharedAndCopied() throws Exception {
        ReadBookActivity activity = OpenBookTest.openReader();
        // The same text goes to the clipboard and into a share chooser, which are checked in turn.
        OpenBookTest.page(activity).copyTextClipboard("the lantern threw its beam");
        OpenBookTest.page(activity).shareTextIntent("the lantern threw its beam");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("the lantern threw its beam", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose EXTRA_TEXT carries the shared text.
        assertEquals("the lantern threw its beam", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
