package com.cylanix.tookbook.library.ui.signin;

import android.content.Intent;
import android.widget.EditText;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ServerRule;
import com.cylanix.tookbook.library.ui.MainActivity;
import com.cylanix.tookbook.library.util.PrefUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public ServerRule rule = new ServerRule();

    private SignInActivity signIn(String username, String password) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_signin_username)).setText(username);
        ((EditText) activity.findViewById(R.id.login_singin_password)).setText(password);
        activity.findViewById(R.id.login_signin_frag_signin_button).performClick();
        return activity;
    }

    @Test
    public void signInOpensTheShelf() throws Exception {
        final SignInActivity activity = signIn("ana@example.com", "lantern42");
        ServerRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("arg_launch_user_details", false));
        assertTrue(activity.isFinishing());
        assertEquals(101, PrefUtils.getInstance().getUserIdQuick(activity));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        final SignInActivity activity = signIn("ana@example.com", "lantern");
        ServerRule.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);

        assertEquals(activity.getString(R.string.err_invalid_username_password),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(PrefUtils.getInstance().isLoggedIn(activity, false));
    }
}
