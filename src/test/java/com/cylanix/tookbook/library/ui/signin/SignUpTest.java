/*
 * Robolectric tests of the sign-up page of SignInActivity and of Facebook and Google sign-up, each
 * ended by accepting or cancelling the terms dialog. After the shelf opens, the tests query the
 * ServerRule server directly through rule.call to check the created user: its details by username
 * and password, or the user that a social login resolves to.
 */
package com.cylanix.tookbook.library.ui.signin;

import android.Manifest;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ServerRule;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.facebook.FacebookSdk;
import com.google.android.gms.plus.Plus;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Rule
    public ServerRule rule = new ServerRule();

    /** Taps the button of the sign-up page, then the terms dialog's boxes and a button. */
    private static void signUp(SignInActivity activity, int button, boolean newsletter, int dialogButton) {
        // The loop keeps the view of the last SignUpFragment found; if none is attached, page
        // stays null and the click below throws.
        View page = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            page = f instanceof SignUpFragment ? f.getView() : page;
        }
        page.findViewById(button).performClick();
        // The terms dialog opened by the button is taken as the latest dialog.
        Dialog terms = ShadowDialog.getLatestDialog();
        // The terms box is ticked on every call, the newsletter box only when asked.
        terms.findViewById(R.id.cbToS).performClick();
        if (newsletter) {
            terms.findViewById(R.id.cbNewsletter).performClick();
        }
        terms.findViewById(dialogButton).performClick();
    }

    /** The server's sign-in of a social account: {userId, token, username} of the linked user. */
    private JSONObject socialLogin(int type, String id, String token) throws Exception {
        // Returns the reply's data object; the tests read its username and userId.
        return rule.call("/v3/user/login", null, new JSONObject().put("loginTypeId", type)
                .put("userIdentifier", id).put("loginToken", token)).getJSONObject("data");
    }

    private JSONObject details(String username, String password) throws Exception {
        // Uses the rule's token for these credentials, so details can be read without the app's
        // session.
        return rule.call("/v3/user/details", rule.token(username, password), new JSONObject()).getJSONObject("data");
    }

    private static SignInActivity fill(String username, String password) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_signup_username)).setText(username);
        ((EditText) activity.findViewById(R.id.login_singup_password)).setText(password);
        ((EditText) activity.findViewById(R.id.login_singup_confirm_password)).setText(password);
        return activity;
    }

    @Test
    public void createdAccountIsStoredAndSignedIn() throws Exception {
        SignInActivity activity = fill("dora@example.com", "garden55");
        signUp(activity, R.id.login_signup_frag_signup_button, true, R.id.btnAccept);

        // A newly created account opens the shelf with arg_launch_ask_is_vip as the thing to
        // launch.
        assertEquals("arg_launch_ask_is_vip", ServerRule.shelf(activity).getStringExtra("arg_what_to_launch"));
        JSONObject user = details("dora@example.com", "garden55");
        assertEquals(PrefUtils.getInstance().getUserIdQuick(activity), user.getInt("userId"));
        // The ticked newsletter box yields a first newsletter type of "g".
        assertEquals("g", user.getJSONArray("newsletterTypes").getJSONObject(0).getString("type"));
    }

    @Test
    public void newsletterTickedInACancelledDialogIsNotSent() throws Exception {
        SignInActivity activity = fill("eli@example.com", "garden55");
        // The newsletter box ticked in the cancelled dialog must not carry over to the accepted
        // one, so the account ends with no newsletter types.
        signUp(activity, R.id.login_signup_frag_signup_button, true, R.id.btnCancel);
        signUp(activity, R.id.login_signup_frag_signup_button, false, R.id.btnAccept);

        ServerRule.shelf(activity);
        assertEquals(0, details("eli@example.com", "garden55").getJSONArray("newsletterTypes").length());
    }

    @Test
    public void goOnTheConfirmationAsksForTheTermsFirst() throws Exception {
        SignInActivity activity = fill("finn@example.com", "garden55");
        ((EditText) activity.findViewById(R.id.login_singup_confirm_password)).onEditorAction(EditorInfo.IME_ACTION_GO);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.findViewById(R.id.cbToS).performClick();
        terms.findViewById(R.id.btnAccept).performClick();

        ServerRule.shelf(activity);
        assertEquals(PrefUtils.getInstance().getUserIdQuick(activity), details("finn@example.com", "garden55").getInt("userId"));
    }

    @Test
    public void facebookSignUpLinksANewUser() throws Exception {
        FacebookSdk.deviceAccount("100555", "gus@example.com");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signUp(activity, R.id.facebookButton, false, R.id.btnAccept);

        ServerRule.shelf(activity);
        // A social login with this identifier and token must resolve to the new account, whose
        // username is the account's email.
        JSONObject user = socialLogin(1, "100555", "fb.100555.gus@example.com");
        assertEquals("gus@example.com", user.getString("username"));
        assertEquals(PrefUtils.getInstance().getUserIdQuick(activity), user.getInt("userId"));
    }

    @Test
    public void googleSignUpCreatesTheUserTheServerDoesNotKnow() throws Exception {
        Plus.deviceAccount("200777", "hana@example.com");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Granted up front, so no permission request interrupts the Google sign-up.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        signUp(activity, R.id.gplusButton, false, R.id.btnAccept);

        ServerRule.shelf(activity);
        // Same check as for Facebook, with type 2 and the Google account's identifier.
        JSONObject user = socialLogin(2, "200777", "gid.200777.hana@example.com");
        assertEquals("hana@example.com", user.getString("username"));
        assertEquals(PrefUtils.getInstance().getUserIdQuick(activity), user.getInt("userId"));
    }
}
