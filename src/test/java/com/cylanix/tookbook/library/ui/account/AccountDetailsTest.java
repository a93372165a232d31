/*
 * Robolectric tests of the account details screen, run against the test server that ServerRule
 * sets up. Each test signs in and loads the short user info, then builds AccountDetailsActivity
 * and drives it through its views and dialogs. Helpers find views by id and click them, then idle
 * the main looper so that posted work runs. They read the info dialog fragment's message and
 * dismiss it. Two tests leave the screen with a save or password change still in flight, then wait
 * for the matching "JSON INPUT" log line so that a late reply is also covered.
 */
package com.cylanix.tookbook.library.ui.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ServerRule;
import com.cylanix.tookbook.library.ui.settings.SettingsActivity;
import com.cylanix.tookbook.library.ui.subscriptions.MembershipFragment;
import com.cylanix.tookbook.library.util.PrefUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountDetailsTest {

    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Kept so that a test can recreate or destroy the activity after open(); after a recreate, the
     * activity field must be read again from the controller.
     */
    private ActivityController<AccountDetailsActivity> controller;
    private AccountDetailsActivity activity;

    /** Signs in, loads the short info (as the shelf does after a sign-in) and opens the account. */
    private void open(String username, String password) throws Exception {
        ServerRule.signIn(username, password);
        // A one-element array, because the lambda may only capture effectively final locals but
        // still has to record that the callback ran.
        boolean[] loaded = {false};
        PrefUtils.getInstance().sendUserShortInfo(RuntimeEnvironment.getApplication(), () -> loaded[0] = true);
        // Without this wait, the activity could be set up before the short info callback has
        // stored its data.
        ServerRule.waitFor(() -> loaded[0]);
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(AccountDetailsActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as dialogs and fragment
        // transactions, before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the next info dialog (InfoDialogFragment). */
    private String info() throws Exception {
        // Both checks are needed: the fragment is added by a transaction, and its dialog is
        // created only once that transaction runs, so checking the fragment alone could reach a
        // null dialog.
        ServerRule.waitFor(() -> dialogFragment() != null && dialogFragment().getDialog() != null);
        DialogFragment f = dialogFragment();
        String message = shadowOf((AlertDialog) f.getDialog()).getMessage().toString();
        // Dismissing and then idling removes the fragment, so the next info() call waits for a new
        // dialog instead of reading this message again.
        f.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private DialogFragment dialogFragment() {
        // Gives null while no fragment with this tag is attached, which is what the wait in info()
        // relies on.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("InfoDialogFragment");
    }

    private void changePassword(String old, String next, String confirm) {
        // Idled afterwards so that work posted by the OK handler runs before the caller checks for
        // a message.
        passwordDialog(old, next, confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The OK button of the change password dialog, filled in. */
    private Button passwordDialog(String old, String next, String confirm) {
        click(R.id.button_change_password);
        // Taken as the latest AlertDialog, so this relies on the change password button opening a
        // new dialog on each click.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.change_password_old)).setText(old);
        ((EditText) dialog.findViewById(R.id.change_password_new)).setText(next);
        ((EditText) dialog.findViewById(R.id.change_password_confirm)).setText(confirm);
        // Returned without being clicked, so a test can clear the logs before pressing it.
        return dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void showsTheAccountAndOffersMembership() throws Exception {
        open("ana@example.com", "lantern42");
        assertEquals("ana@example.com", text(R.id.text_account_name));
        // For this user, the status button shows the expired text and the recurring payment button
        // stays hidden.
        assertEquals(activity.getString(R.string.profile_expired), text(R.id.button_membership_status));
        assertEquals(View.GONE, activity.findViewById(R.id.button_cancel_recurring).getVisibility());

        click(R.id.button_membership_status);
        activity = controller.recreate().get();  // a rotation keeps the membership screen
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MembershipFragment);
        click(R.id.button_connect_vip);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The settings screen must be started with this extra set to true; the default of false
        // makes a missing extra fail the assertion.
        assertTrue(next.getBooleanExtra(SettingsActivity.ARG_LAUNCH_MSISDN_CONNECT, false));
    }

    @Test
    public void nicknameAndEmailAreSaved() throws Exception {
        open("ana@example.com", "lantern42");
        type(R.id.text_nickname, "Ana Reader");
        // The first save uses an address with no domain and must produce the validation message
        // before the valid address is tried.
        type(R.id.text_secondary_email, "ana@");
        click(R.id.button_save_changes);
        assertEquals("Please enter a valid e-mail address.", info());

        type(R.id.text_secondary_email, "ana.new@example.org");
        click(R.id.button_save_changes);
        assertEquals(activity.getString(R.string.message_update_success), info());
        // Once the success message has shown, the stored session must hold the new secondary
        // email.
        assertEquals("ana.new@example.org", PrefUtils.getInstance().getLoginSession(activity).getSecondaryEmail());

        // the screen is left before the server answers the next save
        type(R.id.text_nickname, "Ana R.");
        // A bare performClick without click()'s idle, so nothing the save posts to the main looper
        // runs before the activity is destroyed.
        activity.findViewById(R.id.button_save_changes).performClick();
        // Cleared after the click, so the later search can only match log lines written from this
        // point on.
        ShadowLog.clear();
        controller.pause().stop().destroy();
        // Passes once a reply for the update endpoint is logged after the activity is gone, and
        // fails if waitFor does not return.
        ServerRule.waitFor(() -> ShadowLog.getLogsForTag("JSON INPUT").stream().anyMatch(log -> log.msg.contains("/v3/user/update")));
    }

    @Test
    public void passwordIsChanged() throws Exception {
        open("ben@example.com", "platform7");
        // Kept so the test can check that a successful change leaves a different token in the
        // session.
        String token = PrefUtils.getInstance().getTokenQuick(activity);
        // Three tries in order: mismatched new passwords, then a wrong current password, then the
        // correct one.
        changePassword("platform7", "newpass1", "newpass2");
        assertEquals(activity.getString(R.string.message_passwords_dont_match), info());
        changePassword("platform8", "newpass1", "newpass1");
        assertEquals("The current password is not correct.", info());

        changePassword("platform7", "newpass1", "newpass1");
        // Success is shown as a toast rather than an info dialog, so the test waits on the latest
        // toast text.
        ServerRule.waitFor(() -> activity.getString(R.string.profile_pass_change_success).equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(token, PrefUtils.getInstance().getTokenQuick(activity));

        // the screen is left before the server answers the next change, right after it is sent
        Button ok = passwordDialog("newpass1", "newpass2", "newpass2");
        ShadowLog.clear();
        ok.performClick();
        while (ShadowLog.getLogsForTag("JSON OUTPUT").isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask();
        // Tasks were run one at a time only until the first "JSON OUTPUT" line appeared, so at
        // this point the change has been sent but its reply not yet handled when the activity is
        // destroyed.
        controller.pause().stop().destroy();
        ServerRule.waitFor(() -> ShadowLog.getLogsForTag("JSON INPUT").stream().anyMatch(log -> log.msg.contains("/v3/user/password/change")));
    }

    @Test
    public void recurringPaymentIsCancelled() throws Exception {
        open("ben@example.com", "platform7");
        // This user has a recurring payment, so the cancel button is visible from the start.
        Button cancel = (Button) activity.findViewById(R.id.button_cancel_recurring);
        assertEquals(View.VISIBLE, cancel.getVisibility());

        click(R.id.button_cancel_recurring);
        // The confirmation dialog's positive button is what sends the cancel request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The lambda reads the button captured above; the wait ends once the reply has hidden it.
        ServerRule.waitFor(() -> cancel.getVisibility() == View.GONE);
        // The success message is read from the latest AlertDialog, which is the one shown after
        // the confirmation.
        assertEquals(activity.getString(R.string.message_cancel_recurring_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
