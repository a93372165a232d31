package com.cylanix.tookbook.library.ui;

import android.app.AlertDialog;

import com.cylanix.tookbook.library.Config;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ServerRule;
import com.cylanix.tookbook.library.database.BookEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {

    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void damagedBookEndsInTheDecryptErrorDialog() throws Exception {
        MainActivity activity = ServerRule.signIn("ana@example.com", "lantern42");
        File damaged = new File(activity.getCacheDir(), "5001" + Config.TBK);
        FileOutputStream out = new FileOutputStream(damaged);
        out.write(new byte[100]);  // an IV and 84 bytes: no whole AES block
        out.close();
        BookEntry book = new BookEntry();
        book.setBookGuid(5001);
        book.setLocationOnDisk(damaged.getPath());

        activity.onOpenBook(book);

        final String message = activity.getString(R.string.message_book_decrypt_error);
        ServerRule.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && message.equals(shadowOf(dialog).getMessage().toString());
        });
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
