/*
 * Robolectric tests of SignInActivity against the ServerRule test server. They cover email
 * sign-in, password reset, pager navigation, and the Facebook and Google sign-in paths. Most tests
 * build the activity, act on its views or call its permission and activity-result callbacks
 * directly, then use ServerRule.shelf to get the intent that opens the shelf and check the user id
 * stored by PrefUtils. For Google, the first tap requests GET_ACCOUNTS with request code 422, and
 * sign-in goes on only after that permission is granted and the user taps again or a result
 * arrives.
 */
package com.cylanix.tookbook.library.ui.signin;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ServerRule;
import com.cylanix.tookbook.library.ui.settings.Dialogs;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.plus.Plus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Signs in through this activity, unlike the static signIn used by the other test classes, so
     * the form's own handling is exercised.
     */
    private static SignInActivity signIn(String username, String password) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ServerRule.signIn(activity, username, password);
        return activity;
    }

    @Test
    public void signInOpensTheShelf() throws Exception {
        SignInActivity activity = signIn("ana@example.com", "lantern42");
        Intent next = ServerRule.shelf(activity);
        // A successful sign-in starts the shelf with the user details flag set, finishes this
        // activity and stores user id 101.
        assertTrue(next.getBooleanExtra("arg_launch_user_details", false));
        assertTrue(activity.isFinishing());
        assertEquals(101, PrefUtils.getInstance().getUserIdQuick(activity));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        final SignInActivity activity = signIn("ana@example.com", "lantern");
        // Passing null makes any dialog count as new, so this waits for the first dialog shown.
        assertEquals(activity.getString(R.string.err_invalid_username_password), Dialogs.message(null));
        assertFalse(PrefUtils.getInstance().isLoggedIn(activity, false));
    }

    @Test
    public void menuButtonsAndBackMoveThePager() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.login_pager);
        // Each menu button moves the pager to its tab, and back returns to the menu; back on the
        // menu tab finishes the activity.
        activity.findViewById(R.id.login_menu_frag_signup_button).performClick();
        assertEquals(SignInActivity.TAB_SIGN_UP, pager.getCurrentItem());
        activity.onBackPressed();
        activity.findViewById(R.id.login_menu_frag_signin_button).performClick();
        assertEquals(SignInActivity.TAB_SIGN_IN, pager.getCurrentItem());
        activity.onBackPressed();
        assertEquals(SignInActivity.TAB_MENU, pager.getCurrentItem());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetPasswordAsksTheServer() throws Exception {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_signin_username)).setText("ana@example.com");
        // The first reset types nothing into the dialog, so it depends on the dialog taking the
        // username from the sign-in field.
        activity.findViewById(R.id.login_signin_frag_reset_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.login_pass_reset_success), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.login_signin_frag_reset_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.reset_password_username)).setText("nobody@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialogs.message(dialog) waits for a dialog other than the reset dialog and reads its
        // message.
        assertEquals("There is no account with this e-mail address.", Dialogs.message(dialog));
    }

    @Test
    public void facebookSignInOpensTheLinkedUsersShelf() throws Exception {
        // The device account given here is one the server links to user 103.
        FacebookSdk.deviceAccount("100003", "cleo@example.com");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.findViewById(R.id.facebookButton).performClick();
        ServerRule.shelf(activity);
        assertEquals(103, PrefUtils.getInstance().getUserIdQuick(activity));
    }

    @Test
    public void googleSignInAsksForTheAccountsThenSignsInOnce() throws Exception {
        Plus.deviceAccount("200002", "ben@example.com");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.findViewById(R.id.gplusButton).performClick();
        ServerRule.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // The first tap only requests the accounts permission, and with request code 422.
        assertEquals(422, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        // With the permission granted, the second tap signs in.
        activity.findViewById(R.id.gplusButton).performClick();
        ServerRule.shelf(activity);
        assertEquals(102, PrefUtils.getInstance().getUserIdQuick(activity));
        // After half a second, no further activity may have started, which shows the shelf was
        // opened only once; ServerRule.shelf has already consumed the first intent.
        long end = System.currentTimeMillis() + 500;
        ServerRule.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Taps Google sign-in with ben's Google account; once connected it asks for the accounts, which are then allowed. */
    private static SignInActivity googleConnected() throws Exception {
        Plus.deviceAccount("200002", "ben@example.com");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.findViewById(R.id.gplusButton).performClick();
        ServerRule.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        return activity;
    }

    @Test
    public void cancelledGoogleConsentStopsTheSignInUntilTheNextTap() throws Exception {
        SignInActivity activity = googleConnected();
        // Request code 0 with RESULT_CANCELED; after a one-second wait, the user must still be
        // signed out.
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);  // the id token's consent screen
        long end = System.currentTimeMillis() + 1000;
        ServerRule.waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(PrefUtils.getInstance().isLoggedIn(activity, false));

        // A new tap starts the flow again, and this time it succeeds.
        activity.findViewById(R.id.gplusButton).performClick();
        ServerRule.shelf(activity);
        assertEquals(102, PrefUtils.getInstance().getUserIdQuick(activity));
    }

    @Test
    public void googleCreateOfALinkedAccountSignsItsUserIn() throws Exception {
        SignInActivity activity = googleConnected();
        // the one-time code's consent is accepted; the server already links this account to ben
        activity.onActivityResult(64897, Activity.RESULT_OK, null);
        // Request code 64897 with RESULT_OK is enough to sign in the user already linked on the
        // server, with id 102.
        ServerRule.shelf(activity);
        assertEquals(102, PrefUtils.getInstance().getUserIdQuick(activity));
    }

    @Test
    public void deniedAccountsPermissionOffersARetry() throws Exception {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        String[] accounts = {Manifest.permission.GET_ACCOUNTS};
        // A denied permission shows a dialog with the acc_permissions message, and its positive
        // button asks again with the same request code.
        activity.onRequestPermissionsResult(422, accounts, new int[] {PackageManager.PERMISSION_DENIED});
        // A support-library AlertDialog, so it is fetched with ShadowDialog and its message is
        // read from android.R.id.message.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.acc_permissions), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(422, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void usernameSuggestsTheAccountsOfThePhone() {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(new Account("ben@example.com", "com.google"));
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        AutoCompleteTextView username = (AutoCompleteTextView) activity.findViewById(R.id.login_signin_username);
        // The username field's adapter lists the account added to AccountManager before the
        // activity was built.
        assertEquals("ben@example.com", username.getAdapter().getItem(0));
    }

    @Test
    public void emailSignInSignsOutOfFacebookAndGoogle() throws Exception {
        FacebookSdk.deviceAccount("100777", "fay@example.com");
        Plus.deviceAccount("200999", "ivy@example.com");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.findViewById(R.id.facebookButton).performClick();
        activity.findViewById(R.id.gplusButton).performClick();
        // Waits until both SDKs report a signed-in account, so the email sign-in starts with both
        // present.
        ServerRule.waitFor(() -> AccessToken.getCurrentAccessToken() != null && Plus.pickedAccount() != null);

        ServerRule.signIn(activity, "ana@example.com", "lantern42");
        ServerRule.shelf(activity);
        // After an email sign-in, neither the access token nor the picked account may remain.
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(Plus.pickedAccount());
    }
}
