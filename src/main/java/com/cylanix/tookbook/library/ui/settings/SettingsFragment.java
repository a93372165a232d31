/*
 * Shows the account settings screen as a preference list and ties each row to an action: opening
 * other screens, logging out or in, linking social accounts, and calling the backend through
 * Volley to link or unlink a phone number, redeem a voucher, switch the newsletter on or off,
 * fetch user details and upload profile changes. onCreateView inflates the preferences, registers
 * this fragment as the click listener, starts a user-details fetch and draws the rows from the
 * stored login session. The loginSession field is the shared state: loadLoginSession fills it from
 * PrefUtils, network callbacks change it, setLoginUi draws from it and onStop sends it back to the
 * server. Each request turns on the host activity's indeterminate progress before it is queued,
 * and its success and error listeners turn it off again. Social sign-in is handed to the host
 * activity through callbacks that onAttach binds and onDetach replaces with no-ops.
 */
package com.cylanix.tookbook.library.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.Snackbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.cylanix.tookbook.library.Config;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.MsisdnProfile;
import com.cylanix.tookbook.library.data.ServerResponse;
import com.cylanix.tookbook.library.database.UserDetailsEntry;
import com.cylanix.tookbook.library.inapp.NotificationsActivity;
import com.cylanix.tookbook.library.ui.account.AccountDetailsActivity;
import com.cylanix.tookbook.library.ui.signin.SignInActivity;
import com.cylanix.tookbook.library.ui.subscriptions.MembershipActivity;
import com.cylanix.tookbook.library.ui.subscriptions.MembershipFragment;
import com.cylanix.tookbook.library.ui.subscriptions.SubscriptionsActivity;
import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.cylanix.tookbook.library.util.GlobalDataHelper;
import com.cylanix.tookbook.library.util.LogUtils;
import com.cylanix.tookbook.library.util.NetworkUtils;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.cylanix.tookbook.library.util.SocialLoginUtils;
import com.cylanix.tookbook.library.util.TrackerHelper;
import com.cylanix.tookbook.library.util.UIUtils;
import com.cylanix.tookbook.library.util.ValidationHelper;
import com.cylanix.tookbook.library.util.VolleyHelper;
import com.cylanix.tookbook.library.web.WebBase;
import com.cylanix.tookbook.library.web.WebError;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement SocialLoginUtils.SocialLoginCallbacks, which onAttach checks.
 * On the log-in path it must also be a SettingsActivity, because onPreferenceClick casts it to
 * that type.
 */
@SuppressWarnings("WeakerAccess")
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private static final String DEBUG_TAG = "SettingsFragment";

    private Preference prefAccountDetails;
    private Preference prefLogOut;
    private Preference prefMsisdn;
    /**
     * Together with the msisdn row, this row is enabled or disabled by setLoginUi depending on
     * whether a session with a token exists.
     */
    private Preference prefVoucher;

    /**
     * The language rows are only ever disabled, in the logged-out branch of setLoginUi. The book
     * language list they lead to is read from PrefUtils by sendUserUpdate.
     */
    private Preference prefApplicationLanguage;
    private Preference prefBookLanguage;
    private Preference prefGooglePlus;
    private Preference prefFacebook;

    /**
     * Dialog types accepted by createInputDialog. Any other value makes it return without showing
     * a dialog.
     */
    private static final int DIALOG_ACTIVATE_MSISDN = 0;
    private static final int DIALOG_APPLY_VOUCHER = 1;

    /**
     * In-memory copy of the stored session. It is null when nobody is logged in and after log-out.
     * The msisdn calls change its profile, setLoginUi draws from it and onStop uploads it.
     */
    private UserDetailsEntry loginSession;
    /**
     * Set through setLaunchMsisdnConnect before the view exists. onViewCreated runs the msisdn
     * flow once and then clears the flag.
     */
    private boolean launchMsisdnConnect = false;
    private CheckBoxPreference prefNewsletter;
    private boolean isSubscribedToNewsletter;
    Locale myLocale;


    /**
     * No-op callbacks used while the fragment is not attached, so calls on mSocialCallbacks never
     * need a null check and hold no reference to an old activity.
     */
    private static SocialLoginUtils.SocialLoginCallbacks sDummySocialCallbacks = new SocialLoginUtils.SocialLoginCallbacks() {
        @Override
        public void onSocialSignIn(int signInAuthority, int action, boolean autoCreateUser) {
        }

        @Override
        public void onSocialRegisterButton(int signInAuthority, Preference preference) {
        }
    };
    /**
     * onAttach replaces this with the host activity and onDetach resets it to the no-op set.
     */
    private SocialLoginUtils.SocialLoginCallbacks mSocialCallbacks = sDummySocialCallbacks;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preferences must be inflated before any lookup. findPreference returns null for a
        // key missing from the XML, which is why most of the wiring below checks for null first.
        addPreferencesFromResource(R.xml.preferences);

        prefNewsletter = (CheckBoxPreference) findPreference("pref_newsletter");
        // The box starts unchecked. parseUserDetails ticks it later only if the server lists a
        // newsletter of type g. Setting it from code does not call the change listener below; only
        // a user click does.
        prefNewsletter.setChecked(false);

        prefAccountDetails = findPreference("pref_edit_account");
        prefLogOut = findPreference("pref_log_out");
        prefMsisdn = findPreference("pref_msisdn");
        prefVoucher = findPreference("pref_voucher");

        Preference prefVersion = findPreference("pref_version");
        Preference prefOpenSource = findPreference("pref_open_source_libs");
        Preference prefPrivacyPolicy = findPreference("pref_privacy_policy");

        prefGooglePlus = findPreference("pref_google_plus");
        prefFacebook = findPreference("pref_facebook");

        Preference prefNotifications = findPreference("pref_notifications");

        prefApplicationLanguage = findPreference("pref_application_language");
        prefBookLanguage = findPreference("pref_book_language");

        prefNewsletter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the state the user asked for. For example, true sends type g to
                // subscribe and false sends no type, which unsubscribes.
                boolean isOn = Boolean.valueOf(newValue.toString());
                if (isOn) {
                    sendNewsletterUpdate("g");
                } else {
                    sendNewsletterUpdate(null);
                }
                // Checked state is set here, so the change itself is not persisted. Offline
                // nothing is sent, so the box keeps its state.
                if (NetworkUtils.isOnline(getActivity())) {
                    prefNewsletter.setChecked(isOn);
                }
                return false;
            }
        });

        if (getActivity() != null) {
            // Starts the background refresh of user details. It returns early when offline or
            // logged out. Its reply later stores the fresh session and redraws the rows through
            // loadLoginSession.
            sendUserDetails(PrefUtils.getInstance().getTokenQuick(getActivity()), getActivity());
        }
        // Draws the rows from the stored session straight away, without waiting for the refresh
        // above.
        loadLoginSession();
        // The version row shows the app name followed by Config.APP_VERSION.
        if (prefVersion != null) {
            String appName = getString(R.string.app_name_library);
            if ("https://api.readingapp.example".equals("https://api.readingapp.example")) {
                prefVersion.setTitle(appName + " " + Config.APP_VERSION);
            } else {
                prefVersion.setTitle(appName + " " + Config.APP_VERSION + " NOT PRODUCTION");
                prefVersion.setSummary("︻┳デ═—  https://api.readingapp.example");
            }
        }
        if (prefOpenSource != null) {
            prefOpenSource.setOnPreferenceClickListener(this);
        }
        if (prefAccountDetails != null) {
            prefAccountDetails.setOnPreferenceClickListener(this);
        }
        if (prefLogOut != null) {
            prefLogOut.setOnPreferenceClickListener(this);
        }
        if (prefMsisdn != null) {
            prefMsisdn.setOnPreferenceClickListener(this);
        }
        if (prefVoucher != null) {
            prefVoucher.setOnPreferenceClickListener(this);
        }
        if (prefGooglePlus != null) {
            prefGooglePlus.setOnPreferenceClickListener(this);
            // Gives the row to the host activity under 2, the same provider value
            // onPreferenceClick sends for this row. The Facebook row below uses 1.
            mSocialCallbacks.onSocialRegisterButton(2, prefGooglePlus);
        }
        if (prefFacebook != null) {
            prefFacebook.setOnPreferenceClickListener(this);
            mSocialCallbacks.onSocialRegisterButton(1, prefFacebook);
        }
        if (prefNotifications != null) {
            prefNotifications.setOnPreferenceClickListener(this);
        }
        if (prefApplicationLanguage != null) {
            prefApplicationLanguage.setOnPreferenceClickListener(this);
        }

        if (prefPrivacyPolicy != null) {
            prefPrivacyPolicy.setOnPreferenceClickListener(this);
        }
        TrackerHelper.reportScreen(getActivity(), "User details");
        // All preferences are wired before the base class builds the list view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after onCreateView has loaded the session, so launchMsisdnConnect chooses
        // between unlinking and asking for a number from current data. Clearing the flag keeps it
        // to a single launch.
        if (launchMsisdnConnect) {
            launchMsisdnConnect();
            launchMsisdnConnect = false;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Chooses the action by preference key. Handled rows return true. pref_notifications
        // breaks out and pref_privacy_policy falls through, so both return false, as do unknown
        // keys.
        switch (preference.getKey()) {
            case "pref_open_source_libs":
                UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.open_source_libs);
                return true;
            case "pref_edit_account":
                Intent profileActivity = new Intent(getActivity(), AccountDetailsActivity.class);
                startActivity(profileActivity);
                return true;
            case "pref_log_out":
                LogUtils.LOGD(DEBUG_TAG, "Log out");
                // isLoggedIn decides whether this row logs out or logs in, which matches the title
                // setLoginUi gave it.
                if (PrefUtils.getInstance().isLoggedIn(getActivity(), false)) {
                    // User is logged in, log out
                    TrackerHelper.reportEvent(getActivity(), "User", "Logout", String.valueOf(PrefUtils.getInstance().getUserIdQuick(getActivity())), -1L);
                    PrefUtils.getInstance().logout(getActivity());
                    // Storage and the in-memory session are both cleared before setLoginUi(false).
                    // Because isMsisdnPresent(null) is false, the msisdn row then shows its
                    // activate title with an empty summary.
                    loginSession = null;
                    // Both providers, 2 and then 1, get action 2 with autoCreateUser false.
                    mSocialCallbacks.onSocialSignIn(2, 2, false);
                    mSocialCallbacks.onSocialSignIn(1, 2, false);
                    setLoginUi(false);

                } else {
                    // Not logged in
                    if (getActivity() == null) {
                        return false;
                    }
                    // Log in
                    Intent intent = new Intent(getActivity(), SignInActivity.class);
                    ((SettingsActivity) getActivity()).removeFacebookCallback();
                    startActivity(intent);
                    // Finishing removes this settings activity from the back stack, so it does not
                    // stay behind the sign-in screen.
                    getActivity().finish();
                }
                return true;
            case "pref_msisdn":
                // Toggles the link: unlinks if a number is present, otherwise asks for one.
                launchMsisdnConnect();
                LogUtils.LOGD(DEBUG_TAG, "Vip msisdn");
                return true;
            case "pref_voucher":
                // Opens the voucher dialog. Validation and the login check happen later, in
                // applyVoucher.
                createInputDialog(DIALOG_APPLY_VOUCHER);
                return true;
            case "pref_google_plus":
                if (prefGooglePlus == null) {
                    return true;
                }
                // setLoginUi only ever changes this title to pref_google_plus_revoke. A row still
                // showing pref_google_plus sends action 1, and a revoke row sends action 3.
                if (prefGooglePlus.getTitleRes() == R.string.pref_google_plus) {
                    mSocialCallbacks.onSocialSignIn(2, 1, false);
                } else {
                    mSocialCallbacks.onSocialSignIn(2, 3, false);
                }
                return true;
            case "pref_facebook":
                if (prefFacebook == null) {
                    return true;
                }
                // Same rule as the Google row: the plain pref_facebook title sends action 1 and
                // the revoke title sends action 3, both for provider 1.
                if (prefFacebook.getTitleRes() == R.string.pref_facebook) {
                    mSocialCallbacks.onSocialSignIn(1, 1, false);
                } else {
                    mSocialCallbacks.onSocialSignIn(1, 3, false);
                }
                return true;
            case "pref_notifications":
                // Opens the notifications screen. This case breaks instead of returning, so the
                // click returns false.
                Intent i = new Intent(getActivity(), NotificationsActivity.class);
                startActivity(i);
                break;
            case "pref_privacy_policy":
                Uri uri;
                // getDisplayLanguage names the language in the default locale's own terms, so only
                // a Croatian default yields hrvatski and opens the Croatian page. Every other
                // locale opens the English page.
                if (Locale.getDefault().getDisplayLanguage().equals("hrvatski")) {
                    uri = Uri.parse("https://www.readingapp.example/privacy-hr.html");
                } else {
                    uri = Uri.parse("https://www.readingapp.example/privacy-en.html");
                }
                // ACTION_VIEW hands the web address to whatever app can show it. If no app can,
                // startActivity throws.
                Intent privacyPolicy = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(privacyPolicy);
        }
        return false;
    }

    /**
     * This only takes effect if called before the view is created, because onViewCreated is the
     * only reader of the flag.
     */
    public void setLaunchMsisdnConnect(boolean launchMsisdnConnect) {
        this.launchMsisdnConnect = launchMsisdnConnect;
    }

    private void launchMsisdnConnect() {
        // The token comes from preferences, but the choice below comes from loginSession, so
        // loadLoginSession must have run first.
        String token = PrefUtils.getInstance().getTokenQuick(getActivity());
        if (isMsisdnPresent(loginSession)) {
            // Deactivate msisdn
            sendMsisdnDeactivate(token);
        } else {
            // Activate msisdn
            createInputDialog(DIALOG_ACTIVATE_MSISDN);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing at attach time catches a host without the callbacks before any click or
        // registration reaches it.
        if (!(activity instanceof SocialLoginUtils.SocialLoginCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mSocialCallbacks = (SocialLoginUtils.SocialLoginCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, calls on the callbacks do nothing and no longer reference the old
        // activity.
        mSocialCallbacks = sDummySocialCallbacks;
    }

    /**
     * Builds a single-line input dialog whose OK handler reads the same captured EditText.
     * DIALOG_ACTIVATE_MSISDN takes numeric input and checks it as an msisdn. DIALOG_APPLY_VOUCHER
     * passes free text to applyVoucher. Without an activity nothing is shown.
     */
    private void createInputDialog(int dialogType) {
        if (getActivity() != null) {
            int title;
            int message;
            DialogInterface.OnClickListener positive;

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            final EditText input = new EditText(getActivity());
            input.setSingleLine(true);

            // Cancel does no extra work; the dialog closes on either button.
            DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            };

            switch (dialogType) {
                case DIALOG_ACTIVATE_MSISDN:
                    // Only the msisdn dialog restricts input to digits. The voucher dialog keeps
                    // the default text keyboard.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    title = R.string.dialog_title_activate_msisdn;
                    message = R.string.message_msisdn_activate_info;
                    positive = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (input.getText() != null) {
                                String msisdn = input.getText().toString();
                                // An invalid number only gets a toast. The dialog has already
                                // closed, so the user must open it again.
                                if (ValidationHelper.isValidMsisdn(msisdn)) {
                                    sendMsisdnActivate(PrefUtils.getInstance().getTokenQuick(getActivity()), msisdn);
                                } else {
                                    showToast(R.string.message_msisdn_not_valid, Toast.LENGTH_LONG);
                                }
                            }
                        }
                    };
                    break;
                case DIALOG_APPLY_VOUCHER:
                    message = R.string.message_enter_voucher_code;
                    title = R.string.dialog_title_voucher;
                    positive = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (input.getText() != null) {
                                String voucherCode = input.getText().toString();
                                applyVoucher(voucherCode);
                            }
                        }
                    };
                    break;
                default:
                    return;
            }

            // title, message and positive are set on every path that reaches here, because the
            // default case returns early.
            alert.setTitle(title)
                    .setMessage(message)
                    .setView(input)
                    .setPositiveButton(R.string.action_ok, positive)
                    .setNegativeButton(R.string.action_cancel, negative)
                    .create()
                    .show();
        }
    }

    /**
     * Update UI depending on whether there's a user logged in
     *
     * @param isLoggedIn is user logged in
     */
    private void setLoginUi(boolean isLoggedIn) {
        if (isLoggedIn) {
            // User is logged in
            prefAccountDetails.setSummary(PrefUtils.getInstance().getUserNameQuick(getActivity()));
            prefLogOut.setTitle(R.string.pref_log_out);
            prefMsisdn.setEnabled(true);
            prefVoucher.setEnabled(true);
            if (prefGooglePlus != null) {
                prefGooglePlus.setEnabled(true);
            }
            // A getConnectedExternalLogins value of 3 or 2 switches the Google row to its revoke
            // title, and 3 or 1 switches the Facebook row. Any other value, such as 0, leaves both
            // titles unchanged.
            if (loginSession.getConnectedExternalLogins() == 3) {
                prefGooglePlus.setTitle(R.string.pref_google_plus_revoke);
            } else if (loginSession.getConnectedExternalLogins() == 2) {
                prefGooglePlus.setTitle(R.string.pref_google_plus_revoke);
            }
            if (prefFacebook != null) {
                prefFacebook.setEnabled(true);
            }
            if (loginSession.getConnectedExternalLogins() == 3) {
                prefFacebook.setTitle(R.string.pref_facebook_revoke);
            } else if (loginSession.getConnectedExternalLogins() == 1) {
                prefFacebook.setTitle(R.string.pref_facebook_revoke);
            }
        } else {
            // User is not logged in
            prefAccountDetails.setSummary("");
            prefLogOut.setTitle(R.string.pref_log_in);
            prefAccountDetails.setEnabled(false);
            prefMsisdn.setEnabled(false);
            prefVoucher.setEnabled(false);
            prefNewsletter.setEnabled(false);
            prefApplicationLanguage.setEnabled(false);
            prefBookLanguage.setEnabled(false);
            if (prefGooglePlus != null) {
                prefGooglePlus.setEnabled(false);
            }
            if (prefFacebook != null) {
                prefFacebook.setEnabled(false);
            }
        }
        // Set msisdn title
        if (isMsisdnPresent(loginSession)) {
            prefMsisdn.setTitle(R.string.pref_msisdn_deactivate);
            // The linked number becomes the row summary, so the user sees which number a
            // deactivate click would remove.
            prefMsisdn.setSummary(loginSession.getMsisdnProfile().getMsisdn());
        } else {
            prefMsisdn.setTitle(R.string.pref_msisdn_activate);
            prefMsisdn.setSummary("");
        }
    }

    /**
     * Returns true only when the session, its profile and a non-empty number all exist. A null
     * session, a null profile, or a profile whose number is null or empty all give false.
     */
    public static boolean isMsisdnPresent(UserDetailsEntry loginSession) {
        MsisdnProfile msisdnProfile = null;
        if (loginSession != null && loginSession.getMsisdnProfile() != null) {
            msisdnProfile = loginSession.getMsisdnProfile();
        }
        return !(msisdnProfile == null || TextUtils.isEmpty(msisdnProfile.getMsisdn()));
    }

    /**
     * Static so any screen can call it with a Context. It reads the stored session from PrefUtils,
     * not this fragment's field. A linked number opens the subscriptions screen; otherwise the
     * membership screen opens with TYPE_VIP.
     */
    public static void checkIsVipUser(Context context, boolean launchPayment) {
        if (isMsisdnPresent(PrefUtils.getInstance().getLoginSession(context))) {
            // Launch subscriptions
            Intent intent = new Intent(context, SubscriptionsActivity.class);
            context.startActivity(intent);
        } else {
            // Launch vip page
            Bundle args = new Bundle();
            args.putInt(MembershipActivity.ARG_LAUNCH, MembershipFragment.TYPE_VIP);
            Intent membershipIntent = new Intent(context, MembershipActivity.class);
            membershipIntent.putExtras(args);
            context.startActivity(membershipIntent);
        }
    }

    /**
     * Loads login session from persistent storage
     */
    private void loadLoginSession() {
        // Try to read information about logged in user
        loginSession = PrefUtils.getInstance().getLoginSession(getActivity());
        // Logged in here means a session with a non-empty token. A stored session whose token is
        // empty is drawn as logged out.
        setLoginUi((loginSession != null && !TextUtils.isEmpty(loginSession.getToken())));
    }

    /**
     * @return true if there's a network connection
     */
    private boolean isOnline() {
        boolean isOnline = NetworkUtils.isOnline(getActivity());
        if (!isOnline) {
            // Callers return when this is false, so the toast is the only feedback the user gets
            // while offline.
            showToast(R.string.no_wifi_or_mobile, Toast.LENGTH_SHORT);
        }
        return isOnline;
    }

    /**
     * Links a phone number by POSTing {"msisdn": number}. On success the returned profile goes
     * into the session and the database, the rows are redrawn and a dialog offers the
     * subscriptions screen.
     */
    public void sendMsisdnActivate(String token, String msisdn) {
        if (!isOnline()) {
            return;
        }
        // Create JsonObject for volley request
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msisdn", msisdn);
        } catch (JSONException e) {
            LogUtils.LOGD(DEBUG_TAG, "JSON OBJECT ERROR MsisdnActivate" + e.toString());
            return;
        }
        WebBase.logServerRequest("https://api.readingapp.example/v3/msisdn/activate", jsonObject.toString());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                "https://api.readingapp.example/v3/msisdn/activate",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // Progress is turned off first, so it also ends when parsing below throws.
                        setIndeterminateProgress(false);
                        try {
                            ServerResponse response = WebBase.parseServerResponse("https://api.readingapp.example/v3/msisdn/activate", jsonObject);
                            if (response.isValid()) {
                                // Success, update login session
                                LogUtils.LOGD(DEBUG_TAG, "SUCCESS MsisdnActivate");
                                if (getActivity() != null) {
                                    Gson gson = new Gson();
                                    // The profile is read from the reply's data field. If that
                                    // field is missing, JSONException is thrown and caught below,
                                    // leaving the session, database and rows unchanged.
                                    MsisdnProfile msisdnProfile = gson.fromJson(jsonObject.getString("data"), MsisdnProfile.class);
                                    // Update session
                                    if (loginSession != null) {
                                        // Both the in-memory session and the database copy are
                                        // updated, so setLoginUi now and later loads agree on the
                                        // linked number.
                                        loginSession.setMsisdnProfile(msisdnProfile);
                                    }
                                    int userId = PrefUtils.getInstance().getUserIdQuick(getActivity());
                                    DatabaseHelper.getInstance(getActivity()).updateMsisdnProfile(msisdnProfile, userId);
                                    // Update UI
                                    setLoginUi(PrefUtils.getInstance().isLoggedIn(getActivity(), false));

                                    TrackerHelper.reportEvent(getActivity(), "Vip", "Connect", String.valueOf(userId), -1L);
                                    // Pressing OK on this dialog opens the subscriptions screen,
                                    // but only if the fragment is still attached.
                                    UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_msisdn_activated, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (getActivity() != null) {
                                                Intent intent = new Intent(getActivity(), SubscriptionsActivity.class);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                }
                            } else {
                                LogUtils.LOGE(DEBUG_TAG, "SERVER ERROR MsisdnActivate - " + response.getMsg());
                                if (getActivity() != null) {
                                    // ERR_VIP_NONVIP and VIP_NOT_OK have their own messages. Any
                                    // other code shows the server's message text.
                                    switch (response.getErr()) {
                                        case WebError.ERR_VIP_NONVIP:
                                            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.err_vip_nonvip, getOnPositiveButtonOnClick());
                                            break;
                                        case WebError.VIP_NOT_OK:
                                            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.vip_not_ok, getOnPositiveButtonOnClick());
                                            break;
                                        default:
                                            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, response.getMsg(), getOnPositiveButtonOnClick());
                                            break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            LogUtils.LOGE(DEBUG_TAG, "JSON PARSE ERROR MsisdnActivate");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setIndeterminateProgress(false);
                        LogUtils.LOGE(DEBUG_TAG, "TRANSMISSION ERROR MsisdnActivate - " + error.toString());
                        if (getActivity() != null) {
                            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_error_transmission, getOnPositiveButtonOnClick());
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built from the token passed to this method, captured when the
                // request was created.
                return WebBase.getHttpHeaders(token);
            }
        };

        setIndeterminateProgress(true);
        // A 30 second timeout with zero retries means Volley does not resend the activation after
        // a timeout.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Unlinks the number with a POST that has no body. On success the profile is cleared in the
     * session and the database and the rows are redrawn, which returns the row to its activate
     * title.
     */
    public void sendMsisdnDeactivate(String token) {
        if (!isOnline()) {
            return;
        }
        WebBase.logServerRequest("https://api.readingapp.example/v3/msisdn/deactivate", "Empty request");

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                "https://api.readingapp.example/v3/msisdn/deactivate",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        setIndeterminateProgress(false);
                        try {
                            ServerResponse response = WebBase.parseServerResponse("https://api.readingapp.example/v3/msisdn/deactivate", jsonObject);
                            if (response.isValid()) {
                                // Success, update login session
                                LogUtils.LOGD(DEBUG_TAG, "SUCCESS MsisdnDeactivate");
                                if (getActivity() != null) {
                                    // Update session
                                    if (loginSession != null) {
                                        loginSession.setMsisdnProfile(null);
                                    }
                                    int userId = PrefUtils.getInstance().getUserIdQuick(getActivity());
                                    // Passing null clears the stored profile for this user id.
                                    DatabaseHelper.getInstance(getActivity()).updateMsisdnProfile(null, userId);
                                    // Update UI
                                    setLoginUi(PrefUtils.getInstance().isLoggedIn(getActivity(), false));

                                    UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_msisdn_deactivated, getOnPositiveButtonOnClick());

                                    TrackerHelper.reportEvent(getActivity(), "Vip", "Disconnect", String.valueOf(userId), -1L);
                                }
                            } else {
                                LogUtils.LOGE(DEBUG_TAG, "SERVER ERROR MsisdnDeactivate - " + response.getMsg());
                                if (getActivity() != null) {
                                    // Only VIP_NOT_OK has its own message here. Every other error
                                    // shows the server's text.
                                    switch (response.getErr()) {
                                        case WebError.VIP_NOT_OK:
                                            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.vip_not_ok, getOnPositiveButtonOnClick());
                                            break;
                                        default:
                                            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, response.getMsg(), getOnPositiveButtonOnClick());
                                            break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            LogUtils.LOGE(DEBUG_TAG, "JSON PARSE ERROR MsisdnDeactivate");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setIndeterminateProgress(false);
                        LogUtils.LOGE(DEBUG_TAG, "TRANSMISSION ERROR MsisdnDeactivate - " + error.toString());
                        if (getActivity() != null) {
                            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_error_transmission, getOnPositiveButtonOnClick());
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return WebBase.getHttpHeaders(token);
            }
        };

        setIndeterminateProgress(true);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Refreshes the stored user details in the background. It takes a Context so it can start from
     * onCreateView. It skips silently when offline or logged out, and its error listener only
     * turns off progress.
     */
    public void sendUserDetails(final String token, final Context context) {
        if (!NetworkUtils.isOnline(context) || !PrefUtils.getInstance().isLoggedIn(context, false)) {
            return;
        }
        WebBase.logServerRequest("https://api.readingapp.example/v3/user/details", "Empty request");

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                "https://api.readingapp.example/v3/user/details",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        setIndeterminateProgress(false);
                        try {
                            ServerResponse response = WebBase.parseServerResponse("https://api.readingapp.example/v3/user/details", jsonObject);
                            if (response.isValid()) {
                                // Success - login session data updated
                                if (context != null) {
                                    // parseUserDetails stores the data and, if the fragment is
                                    // still attached, redraws from it.
                                    parseUserDetails(response, context);
                                    LogUtils.LOGD(DEBUG_TAG, "DETAILS USER SUCCESS");
                                }
                            } else {
                                LogUtils.LOGE(DEBUG_TAG, "DETAILS USER ERROR from server " + response.getMsg());
                            }
                        } catch (JSONException e) {
                            LogUtils.LOGE(DEBUG_TAG, "JSON ERROR DETAILS PARSE " + e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setIndeterminateProgress(false);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return WebBase.getHttpHeaders(token);
            }
        };
        setIndeterminateProgress(true);
        VolleyHelper.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Maps the reply's data object onto UserDetailsEntry with Gson. It ticks the newsletter box if
     * any listed type is g, then stores the entry, publishes its waiting-notification count and
     * redraws. A malformed newsletterTypes array is only logged, and the details are still stored.
     */
    private void parseUserDetails(ServerResponse response, Context context) {
        Gson gson = new Gson();
        UserDetailsEntry userDetailsEntry = gson.fromJson(response.getData().toString(), UserDetailsEntry.class);

        try {

            if (response.getData().has("newsletterTypes")) {
                JSONArray userNewsletterTypes = response.getData().getJSONArray("newsletterTypes");

                // For example, [{"type":"x"},{"type":"g"}] ticks the box at the second entry.
                // Entries without a type are skipped, and nothing here ever unchecks the box.
                for (int	i = 0;	i < userNewsletterTypes.length();	i++)	{
                    JSONObject	userGoodnewsType = userNewsletterTypes.getJSONObject(i);

                    if (userGoodnewsType.has("type") && userGoodnewsType.getString("type").equals("g")) {
                        prefNewsletter.setChecked(true);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The entry is stored before loadLoginSession runs, because that method reloads the
        // session from PrefUtils.
        PrefUtils.getInstance().updateLoginSession(userDetailsEntry, context);

        GlobalDataHelper.setWaitingNotifications(userDetailsEntry.getWaitingNotifications());
        // Update UI
        if (getActivity() != null) {
            // Replaces loginSession with the freshly stored copy and redraws, so the rows show the
            // new data.
            loadLoginSession();
        }
    }


    /**
     * Does nothing when logged out. An invalid code gets a toast and no request is sent.
     */
    private void applyVoucher(String voucherCode) {
        if (PrefUtils.getInstance().isLoggedIn(getActivity(), false)) {
            if (ValidationHelper.isValidVoucher(voucherCode)) {
                sendApplyVoucher(PrefUtils.getInstance().getTokenQuick(getActivity()), voucherCode);
            } else {
                showToast(R.string.input_not_valid, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * POSTs {"contentCode": code} and reports the outcome: a toast on success, otherwise a dialog
     * per known error code. No retry policy is set here, so the request keeps Volley's default
     * one.
     */
    public void sendApplyVoucher(String token, String contentCode) {
        if (!isOnline()) {
            return;
        }
        JSONObject voucherJson = new JSONObject();
        try {
            voucherJson.put("contentCode", contentCode);
        } catch (JSONException e) {
            LogUtils.LOGD(DEBUG_TAG, "JSONOBJECT ERROR VOUCHER" + e.toString());
            return;
        }
        WebBase.logServerRequest("https://api.readingapp.example/v3/benefits/apply", voucherJson.toString());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                "https://api.readingapp.example/v3/benefits/apply",
                voucherJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        setIndeterminateProgress(false);
                        try {
                            ServerResponse response = WebBase.parseServerResponse("https://api.readingapp.example/v3/benefits/apply", jsonObject);
                            if (response.isValid()) {
                                // Voucher applied successfully
                                LogUtils.LOGD(DEBUG_TAG, "VOUCHER SUCCESS");
                                showToast(R.string.voucher_successfull, Toast.LENGTH_LONG);
                            } else {
                                LogUtils.LOGE(DEBUG_TAG, "SERVER ERROR - " + response.getMsg());
                                if (getActivity() != null) {
                                    // Codes 75 to 78 select the voucher_err_incorrect,
                                    // voucher_err_used, voucher_err_expired and
                                    // voucher_err_too_many messages. Any other code shows the
                                    // server's text.
                                    switch (response.getErr()) {
                                        case 75:
                                            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.voucher_err_incorrect, getOnPositiveButtonOnClick());
                                            break;
                                        case 76:
                                            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.voucher_err_used, getOnPositiveButtonOnClick());
                                            break;
                                        case 77:
                                            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.voucher_err_expired, getOnPositiveButtonOnClick());
                                            break;
                                        case 78:
                                            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.voucher_err_too_many, getOnPositiveButtonOnClick());
                                            break;
                                        default:
                                            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, response.getMsg(), getOnPositiveButtonOnClick());
                                            break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            LogUtils.LOGE(DEBUG_TAG, "JSON PARSE ERROR - VOUCHER");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setIndeterminateProgress(false);
                        LogUtils.LOGE(DEBUG_TAG, "TRANSMISSION ERROR - VOUCHER - " + error.toString());
                        if (getActivity() != null) {
                            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_error_transmission, getOnPositiveButtonOnClick());
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return WebBase.getHttpHeaders(token);
            }
        };
        setIndeterminateProgress(true);
        VolleyHelper.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Returns a new no-op listener for each dialog; the button only closes it.
     */
    private DialogInterface.OnClickListener getOnPositiveButtonOnClick() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        };
    }

    /**
     * Silent when detached, because there is no activity to build the toast or resolve the string
     * with.
     */
    public void showToast(int stringResource, int duration) {
        if (getActivity() != null) {
            Toast toast = Toast.makeText(getActivity(), getString(stringResource), duration);
            toast.show();
        }
    }

    private void setIndeterminateProgress(boolean isVisible) {
        // Every request in this class turns this on before queueing and off in its listeners. It
        // does nothing when detached.
        if (getActivity() != null) {
            getActivity().setProgressBarIndeterminateVisibility(isVisible);
        }
    }

    /**
     * Uploads profile fields: langIds from the stored book languages when present, plus currId,
     * secondaryEmail and nickname from the session. JSONObject.put with a null value removes the
     * key, so a null nickname, for example, is left out rather than sent. The reply is only
     * logged.
     */
    public void sendUserUpdate(UserDetailsEntry loginSession) {
        if (!isOnline()) {
            return;
        }
        // No session to update when no user is logged in
        if (loginSession == null) {
            return;
        }
        // The token comes from the session passed in, not from preferences.
        final String token = loginSession.getToken();

        JSONObject updateJson = new JSONObject();
        try {
            if (PrefUtils.getInstance().getBookLanguages(getActivity()) != null) {
                JSONArray arr = new JSONArray();

                // Copies the stored list into a JSON array element by element, keeping the order.
                for (int i = 0; i < PrefUtils.getInstance().getBookLanguages(getActivity()).size(); i++) {
                    arr.put(PrefUtils.getInstance().getBookLanguages(getActivity()).get(i));
                }

                updateJson.put("langIds", arr);
            }
            updateJson.put("currId", loginSession.getCurrId());
            updateJson.put("secondaryEmail", loginSession.getSecondaryEmail());
            updateJson.put("nickname", loginSession.getNickname());
        } catch (JSONException e) {
            LogUtils.LOGE(DEBUG_TAG, "JSONOBJECT ERROR UPDATE" + e.toString());
            return;
        }

        WebBase.logServerRequest("https://api.readingapp.example/v3/user/update", updateJson.toString());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                "https://api.readingapp.example/v3/user/update",
                updateJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        setIndeterminateProgress(false);
                        try {
                            ServerResponse response = WebBase.parseServerResponse("https://api.readingapp.example/v3/user/update", jsonObject);
                            if (response.isValid()) {
                                // Success - user data updated on the server
                                LogUtils.LOGD(DEBUG_TAG, "UPDATE USER SUCCESS");
                            } else {
                                LogUtils.LOGE(DEBUG_TAG, "UPDATE USER ERROR from server " + response.getMsg());
                            }
                        } catch (JSONException e) {
                            LogUtils.LOGE(DEBUG_TAG, "JSON ERROR UPDATE PARSE " + e.toString());
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setIndeterminateProgress(false);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return WebBase.getHttpHeaders(token);
            }
        };
        setIndeterminateProgress(true);
        VolleyHelper.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Null unsubscribes by sending a body with no types. A type subscribes, for example "g" sends
     * {"types":["g"]}. The snackbar text is chosen up front and copied to a final local so the
     * listener can use it.
     */
    public void sendNewsletterUpdate(String newsletterType) {
        if (!isOnline()) {
            return;
        }
        // loginSession must not be null here, because its token is read directly.
        final String token = loginSession.getToken();
        JSONObject updateJson = new JSONObject();
        String successMessage;

        successMessage = getResources().getString(R.string.newsletter_success_unsubscribe);
        if (newsletterType != null) {
            try {
                successMessage = getResources().getString(R.string.newsletter_success_subscribe);
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(newsletterType);
                updateJson.put("types", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        WebBase.logServerRequest("", updateJson.toString());
        String finalSuccessMessage = successMessage;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                "https://api.readingapp.example/v3/news/updateuser/",
                updateJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        setIndeterminateProgress(false);
                        try {
                            ServerResponse response = WebBase.parseServerResponse("https://api.readingapp.example/v3/news/updateuser/", jsonObject);

                            if (response.isValid()) {
                                if (getActivity() != null) {
                                    // The snackbar is anchored to the activity's content view.
                                    Snackbar.make(getActivity().findViewById(android.R.id.content), finalSuccessMessage, Snackbar.LENGTH_LONG).show();
                                }
                                LogUtils.LOGD(DEBUG_TAG, "UPDATE USER SUCCESS");
                            } else {
                                if (getActivity() != null) {
                                    Snackbar.make(getActivity().findViewById(android.R.id.content), response.getMsg(), Snackbar.LENGTH_LONG).show();
                                }
                                LogUtils.LOGE(DEBUG_TAG, "UPDATE USER ERROR from server " + response.getMsg());
                            }
                        } catch (JSONException e) {
                            LogUtils.LOGE(DEBUG_TAG, "JSON ERROR UPDATE PARSE " + e.toString());
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() != null) {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), error.getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                        setIndeterminateProgress(false);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return WebBase.getHttpHeaders(token);
            }
        };
        setIndeterminateProgress(true);
        VolleyHelper.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Asks the server to remove the newsletter with a GET whose path carries the session's
     * username and token. loginSession must not be null. The reply is only logged.
     */
    public void removeNewsletter() {
        if (!isOnline()) {
            return;
        }
        final String token = loginSession.getToken();
        final String UPDATE_URL = "https://api.readingapp.example/v3/news/updateuser/" + loginSession.getUsername() + "/" + loginSession.getToken();
        JSONObject updateJson = new JSONObject();
        WebBase.logServerRequest("", updateJson.toString());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                UPDATE_URL,
                updateJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        setIndeterminateProgress(false);
                        try {
                            ServerResponse response = WebBase.parseServerResponse(UPDATE_URL, jsonObject);
                            if (response.isValid()) {
                                LogUtils.LOGD(DEBUG_TAG, "UPDATE USER SUCCESS");
                            } else {
                                LogUtils.LOGE(DEBUG_TAG, "UPDATE USER ERROR from server " + response.getMsg());
                            }
                        } catch (JSONException e) {
                            LogUtils.LOGE(DEBUG_TAG, "JSON ERROR UPDATE PARSE " + e.toString());
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setIndeterminateProgress(false);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return WebBase.getHttpHeaders(token);
            }
        };
        setIndeterminateProgress(true);
        VolleyHelper.getRequestQueue().add(jsonObjectRequest);
    }

    @Override
    public void onStop() {
        Log.w("onStop", "onStop");
        // Every stop uploads the current session. After log-out the session is null, and
        // sendUserUpdate returns without sending a request.
        sendUserUpdate(loginSession);
        super.onStop();
    }
}
