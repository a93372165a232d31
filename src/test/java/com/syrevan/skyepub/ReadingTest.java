package com.syrevan.skyepub;

import android.content.Intent;
import android.widget.EditText;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ServerRule;
import com.cylanix.tookbook.library.database.BookEntry;
import com.cylanix.tookbook.library.ui.MainActivity;
import com.cylanix.tookbook.library.ui.signin.SignInActivity;
import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.syrevan.epub.Highlights;
import com.syrevan.epub.PagingInformation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void aNoteIsKeptAndPublicNotesAreAdded() throws Exception {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.login_signin_username)).setText("ana@example.com");
        ((EditText) signIn.findViewById(R.id.login_singin_password)).setText("lantern42");
        signIn.findViewById(R.id.login_signin_frag_signin_button).performClick();
        ServerRule.waitFor(() -> shadowOf(signIn).getNextStartedActivity() != null);
        PrefUtils.getInstance().setPublicHighlights(signIn, true);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServerRule.waitFor(() -> DatabaseHelper.getInstance(main).getBookEntry(101, 5002) != null);
        main.onDownloadBook(DatabaseHelper.getInstance(main).getBookEntry(101, 5002));
        ServerRule.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent open = shadowOf(main).getNextStartedActivity();

        ActivityController<ReadingActivity> first = Robolectric.buildActivity(ReadingActivity.class, open).setup();
        first.get().getReflowableControl().deviceMark(0, 32, 77, "Mine.");
        first.pause().stop().destroy();

        final ReadingActivity reader = Robolectric.buildActivity(ReadingActivity.class, open).setup().get();
        ServerRule.waitFor(() -> reader.getHighlightsForChapter(0).getSize() == 2);
        Highlights highlights = reader.getHighlightsForChapter(0);
        assertEquals("A window box, two pots on a stair or a bucket", highlights.getHighlight(0).text);
        assertEquals("Mine.", highlights.getHighlight(0).note);
        assertEquals("My balcony agrees.", highlights.getHighlight(1).note);
    }

    @Test
    public void aPageCountWithoutFontNameIsFoundAgain() {
        SkyDatabase skyDatabase = SkyDatabase.getInstance(RuntimeEnvironment.getApplication());
        PagingInformation pagingInformation = new PagingInformation();
        pagingInformation.numberOfPagesInChapter = 3;
        skyDatabase.insertPagingInformation(pagingInformation);
        assertEquals(3, skyDatabase.fetchPagingInformation(pagingInformation).numberOfPagesInChapter);
    }
}
