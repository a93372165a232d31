package com.cylanix.tookbook.library.ui.settings;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.cylanix.tookbook.library.ServerRule;

import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** The reader answering the app's dialogs in the tests. */
public class Dialogs {

    /** Types into the field of the open input dialog and presses OK; gives that dialog. */
    public static AlertDialog enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Waits for a new dialog and gives its message. */
    public static String message(AlertDialog before) throws Exception {
        ServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
