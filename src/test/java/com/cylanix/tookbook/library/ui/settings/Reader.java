package com.cylanix.tookbook.library.ui.settings;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ServerRule;
import com.cylanix.tookbook.library.ui.signin.SignInActivity;
import com.cylanix.tookbook.library.util.PrefUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** What the tests of settings and account do as the reader: sign in, answer dialogs. */
public class Reader {

    /** Signs in on the sign-in screen, which also sets up the app (Config.init). */
    public static void signIn(String username, String password) throws Exception {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_signin_username)).setText(username);
        ((EditText) activity.findViewById(R.id.login_singin_password)).setText(password);
        activity.findViewById(R.id.login_signin_frag_signin_button).performClick();
        ServerRule.waitFor(() -> PrefUtils.getInstance().isLoggedIn(activity, false));
    }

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
