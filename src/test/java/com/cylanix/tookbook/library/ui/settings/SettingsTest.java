/*
 * Robolectric tests of the settings screen against the ServerRule test server. Each test signs in,
 * builds SettingsActivity and takes the SettingsFragment from its container; open() also waits
 * until the session holds a nickname. Clicks are sent straight to the fragment's
 * onPreferenceClick, and changes to a preference's change listener, so no preference list views
 * are touched. Text input goes through the Dialogs helper. Server traffic is checked through the
 * "JSON OUTPUT" and "JSON INPUT" log tags, including replies that arrive after the screen is
 * stopped or destroyed.
 */
package com.cylanix.tookbook.library.ui.settings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.ServerRule;
import com.cylanix.tookbook.library.inapp.NotificationsActivity;
import com.cylanix.tookbook.library.ui.account.AccountDetailsActivity;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.facebook.FacebookSdk;
import com.google.android.gms.plus.Plus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public ServerRule rule = new ServerRule();

    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    /**
     * A platform fragment, so it is looked up through getFragmentManager and not the support
     * manager.
     */
    private SettingsFragment fragment;

    /** Signs in and opens settings once the user details have come (they bring the nickname). */
    private void open(String username, String password) throws Exception {
        ServerRule.signIn(username, password);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // A nickname in the session is taken as the sign that the details reply has been stored.
        ServerRule.waitFor(() -> PrefUtils.getInstance().getLoginSession(activity).getNickname() != null);
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private void click(String key) {
        // Calls the fragment's handler directly with the preference found by key, bypassing any
        // listener registered on the preference.
        fragment.onPreferenceClick(pref(key));
    }

    private String snackbar() {
        TextView text = (TextView) activity.findViewById(R.id.snackbar_text);
        // The snackbar text view exists only after a snackbar has been shown; returning null
        // instead of throwing lets the waitFor conditions run before one appears.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void detailsAreRefreshedOnOpen() throws Exception {
        open("ana@example.com", "lantern42");
        // After the refresh, the newsletter box is ticked for this user and the account entry's
        // summary shows the username.
        assertTrue(((CheckBoxPreference) pref("pref_newsletter")).isChecked());
        assertEquals("ana@example.com", pref("pref_edit_account").getSummary());
    }

    @Test
    public void logOutForgetsTheSession() throws Exception {
        open("ben@example.com", "platform7");
        // This user starts with a phone number connected, so the entry offers to deactivate it.
        assertEquals(activity.getString(R.string.pref_msisdn_deactivate), pref("pref_msisdn").getTitle());
        click("pref_log_out");

        // Log out is checked right after the click, with no server reply awaited: the session is
        // gone, the titles switch and the newsletter entry is disabled.
        assertFalse(PrefUtils.getInstance().isLoggedIn(activity, false));
        assertEquals(activity.getString(R.string.pref_log_in), pref("pref_log_out").getTitle());
        assertEquals(activity.getString(R.string.pref_msisdn_activate), pref("pref_msisdn").getTitle());
        assertFalse(pref("pref_newsletter").isEnabled());
        // Cleared so that only output from pause and stop is checked; none may be sent once the
        // user is signed out.
        ShadowLog.clear();
        controller.pause().stop();
        assertTrue(ShadowLog.getLogsForTag("JSON OUTPUT").isEmpty());
    }

    @Test
    public void logOutBeforeTheDetailsArriveKeepsTheScreen() throws Exception {
        ServerRule.signIn("ana@example.com", "lantern42");
        // Setup and log out both happen inside the lock, so releasing it is what lets the late
        // details reply through.
        synchronized (rule.server) { // the server answers the details only after the log out
            controller = Robolectric.buildActivity(SettingsActivity.class).setup();
            activity = controller.get();
            fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
            click("pref_log_out");
        }
        // Waits until the late details reply has been logged, then checks that it did not bring
        // back the signed-in title.
        ServerRule.waitFor(() -> ShadowLog.getLogsForTag("JSON INPUT").stream().anyMatch(log -> log.msg.contains("/v3/user/details")));
        assertEquals(activity.getString(R.string.pref_log_in), pref("pref_log_out").getTitle());
    }

    @Test
    public void menuEntriesOpenTheirScreens() throws Exception {
        open("ana@example.com", "lantern42");
        click("pref_edit_account");
        // getNextStartedActivity consumes the intent it returns, so each check sees only the
        // intent started by the click just before it.
        assertEquals(AccountDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click("pref_notifications");
        assertEquals(NotificationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click("pref_privacy_policy");
        // The privacy entry starts an intent whose data string is the policy page's URL.
        assertEquals("https://www.readingapp.example/privacy-en.html", shadowOf(activity).getNextStartedActivity().getDataString());
        click("pref_open_source_libs");
        // The open-source entry shows an AlertDialog whose message is the open_source_libs string.
        assertEquals(activity.getString(R.string.open_source_libs), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void msisdnIsActivatedAndDeactivated() throws Exception {
        open("ana@example.com", "lantern42");
        click("pref_msisdn");
        // A five-digit number is refused with a toast rather than a dialog.
        Dialogs.enter("12345");
        assertEquals(activity.getString(R.string.message_msisdn_not_valid), ShadowToast.getTextOfLatestToast());

        click("pref_msisdn");
        // Dialogs.enter returns the input dialog, and Dialogs.message waits for a newer latest
        // dialog and reads its message; the first full number gets err_vip_nonvip, and the next
        // one is activated.
        assertEquals(activity.getString(R.string.err_vip_nonvip), Dialogs.message(Dialogs.enter("385912345678")));
        click("pref_msisdn");
        assertEquals(activity.getString(R.string.message_msisdn_activated), Dialogs.message(Dialogs.enter("385911234567")));
        assertEquals("385911234567", pref("pref_msisdn").getSummary());
        // The exact event string is matched, so any change to its format or to this user's id
        // fails the test.
        assertTrue(ShadowLog.getLogsForTag("TrackerHelper").stream().anyMatch(log -> log.msg.equals("Event Vip / Connect / 101 / -1")));

        click("pref_msisdn");
        // With a number connected, the click deactivates it without an input dialog, so the
        // message is awaited in a dialog newer than the current latest one.
        assertEquals(activity.getString(R.string.message_msisdn_deactivated), Dialogs.message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(activity.getString(R.string.pref_msisdn_activate), pref("pref_msisdn").getTitle());
    }

    @Test
    public void voucherIsApplied() throws Exception {
        open("ana@example.com", "lantern42");
        click("pref_voucher");
        // A wrong voucher code gives an error dialog, while a valid one gives only a toast, which
        // is why the second case waits on the toast.
        assertEquals(activity.getString(R.string.voucher_err_incorrect), Dialogs.message(Dialogs.enter("NOPE123")));
        click("pref_voucher");
        Dialogs.enter("WELCOME5");
        ServerRule.waitFor(() -> activity.getString(R.string.voucher_successfull).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newsletterShowsWhatTheServerSaid() throws Exception {
        open("ana@example.com", "lantern42");
        Preference newsletter = pref("pref_newsletter");
        String token = PrefUtils.getInstance().getTokenQuick(activity);
        // Replacing the token makes the next change fail, and the snackbar must then show the
        // server's own text.
        PrefUtils.getInstance().getLoginSession(activity).setToken("expired");
        // Calls the listener directly with false, as unticking the box would.
        newsletter.getOnPreferenceChangeListener().onPreferenceChange(newsletter, false);
        ServerRule.waitFor(() -> "Your session has expired; please sign in again.".equals(snackbar()));

        // The real token is restored, and the same change now succeeds.
        PrefUtils.getInstance().getLoginSession(activity).setToken(token);
        newsletter.getOnPreferenceChangeListener().onPreferenceChange(newsletter, false);
        ServerRule.waitFor(() -> activity.getString(R.string.newsletter_success_unsubscribe).equals(snackbar()));
        // The box must end up unticked to match the change the server confirmed.
        assertFalse(((CheckBoxPreference) newsletter).isChecked());

        // the screen is left before the server answers the next change
        ShadowLog.clear();
        newsletter.getOnPreferenceChangeListener().onPreferenceChange(newsletter, true);
        // Destroyed before the reply to the re-subscribe arrives; the wait below requires a
        // successful reply ("err":0) to be logged after that.
        controller.pause().stop().destroy();
        ServerRule.waitFor(() -> ShadowLog.getLogsForTag("JSON INPUT").stream().anyMatch(log -> log.msg.contains("/v3/news/updateuser/") && log.msg.contains("\"err\":0")));
    }

    @Test
    public void facebookIsConnected() throws Exception {
        open("ben@example.com", "platform7");
        FacebookSdk.deviceAccount("100009", "ben.fb@example.com");
        // For this user the click connects the given account, and the entry's title then switches
        // to the revoke text.
        click("pref_facebook");
        assertEquals(activity.getString(R.string.message_ext_login_connect_success), Dialogs.message(null));
        assertEquals(activity.getString(R.string.pref_facebook_revoke), pref("pref_facebook").getTitle());
    }

    @Test
    public void facebookLinkedBeforeIsDisconnected() throws Exception {
        open("ana@example.com", "lantern42");
        // This user is already linked, so the same click disconnects instead.
        assertEquals(activity.getString(R.string.pref_facebook_revoke), pref("pref_facebook").getTitle());
        click("pref_facebook");
        assertEquals(activity.getString(R.string.message_ext_login_disconnect_success), Dialogs.message(null));
        assertEquals(activity.getString(R.string.pref_facebook), pref("pref_facebook").getTitle());
    }

    @Test
    public void googleIsConnectedOnceAccountsAreAllowed() throws Exception {
        open("ana@example.com", "lantern42");
        Plus.deviceAccount("200009", "ana.g@example.com");
        click("pref_google_plus");
        // The first click only requests the accounts permission; the connection goes on only after
        // the result below.
        ServerRule.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Both steps are needed: the grant lets later permission checks pass, and the callback
        // with request code 422 is what resumes the connection.
        activity.onRequestPermissionsResult(422, new String[] {Manifest.permission.GET_ACCOUNTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.message_ext_login_connect_success), Dialogs.message(null));
    }

    @Test
    public void deniedAccountsPermissionIsExplainedUnderAnAccountsTitle() throws Exception {
        open("ana@example.com", "lantern42");
        activity.onRequestPermissionsResult(422, new String[] {Manifest.permission.GET_ACCOUNTS}, new int[] {PackageManager.PERMISSION_DENIED});
        // The title is read from the dialog's alertTitle view, and that view must hold the exact
        // text.
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals("Accounts Permission", title.getText().toString());
    }

    @Test
    public void notificationsAreListed() throws Exception {
        ServerRule.signIn("ana@example.com", "lantern42");
        // Built without the settings screen; only the sign-in is needed.
        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView list = (ListView) notifications.findViewById(R.id.list);
        // The list is filled once the server answers, and this user has exactly one notification.
        ServerRule.waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(list.getAdapter().getItem(0).toString().endsWith("Your membership has ended. Renew it to borrow whole books again."));
    }

    @Test
    public void bookLanguagesAreSentOnStop() throws Exception {
        // commit() writes synchronously, so the language set {"2"} is stored before the screen
        // opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("pref_book_language", Collections.singleton("2")).commit();
        open("ana@example.com", "lantern42");
        ShadowLog.clear();
        controller.pause().stop();

        // The first output on stop must be an update whose langIds array holds the stored language
        // 2.
        assertTrue(ShadowLog.getLogsForTag("JSON OUTPUT").get(0).msg.matches(".*/v3/user/update content:.*\"langIds\":\\[2\\].*"));
        // Exactly one reply is expected, and it must report success.
        ServerRule.waitFor(() -> ShadowLog.getLogsForTag("JSON INPUT").size() == 1);
        assertTrue(ShadowLog.getLogsForTag("JSON INPUT").get(0).msg.contains("\"err\":0"));
    }
}
