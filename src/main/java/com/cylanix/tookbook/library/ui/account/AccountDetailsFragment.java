/*
 * Shows and edits the logged-in user's account. onCreate takes the host activity as the callback
 * and reads the stored login session, and onCreateView fills the name, nickname, secondary email
 * and membership button from that session and the stored subscription. Clicks, and the email
 * field's save action, lead to three Volley POSTs: profile update, password change and cancel
 * recurring payment. Each one builds a JSON body, logs it through WebBase, sends token headers and
 * parses the reply into a ServerResponse. On success the session in preferences gets the new token
 * or profile fields, or the subscription is refreshed and the button redrawn. Failures show a
 * dialog only while the fragment is attached.
 */
package com.cylanix.tookbook.library.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cylanix.tookbook.library.Config;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.ServerResponse;
import com.cylanix.tookbook.library.database.SubscriptionEntry;
import com.cylanix.tookbook.library.database.UserDetailsEntry;
import com.cylanix.tookbook.library.ui.dialog.InfoDialogFragment;
import com.cylanix.tookbook.library.util.LogUtils;
import com.cylanix.tookbook.library.util.NetworkUtils;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.cylanix.tookbook.library.util.UIUtils;
import com.cylanix.tookbook.library.util.VolleyHelper;
import com.cylanix.tookbook.library.web.WebBase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles all four buttons by view id; the cancel button is registered only by
 * setSubscriptionUI.
 */
public class AccountDetailsFragment extends Fragment implements View.OnClickListener {

    private static final String DEBUG_TAG = "AccountDetails";

    /**
     * Set in onCreate by casting the host activity, so a host that does not implement
     * AccountDetailsInterface throws ClassCastException there.
     */
    private AccountDetailsInterface accountDetailsInterface;
    /**
     * Stays null unless the user is logged in at onCreate. onCreateView and the request methods
     * dereference it, so the fragment assumes a logged-in user. It is re-read from preferences
     * before each change.
     */
    private UserDetailsEntry loginSession;
    /**
     * Null when no subscription is stored for the user. The cancel dialog reads its rpProfileId,
     * and that dialog is reachable only when the field is non-null and recurring.
     */
    private SubscriptionEntry userSubscription;

    private Button btnMembershipStatus, btnCancelRecurring;
    private EditText txtNickname, txtSecondaryEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isLoggedIn = PrefUtils.getInstance().isLoggedIn(getActivity(), false);
        accountDetailsInterface = (AccountDetailsInterface) getActivity();
        if(isLoggedIn) {
            loginSession = PrefUtils.getInstance().getLoginSession(getActivity());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account_details, container, false);

        btnMembershipStatus = (Button) rootView.findViewById(R.id.button_membership_status);
        btnCancelRecurring = (Button) rootView.findViewById(R.id.button_cancel_recurring);
        txtNickname = (EditText) rootView.findViewById(R.id.text_nickname);
        txtSecondaryEmail = (EditText) rootView.findViewById(R.id.text_secondary_email);

        // fill account name
        TextView txtAccountName = (TextView) rootView.findViewById(R.id.text_account_name);
        // Needs a non-null loginSession, that is, a session read in onCreate.
        txtAccountName.setText(loginSession.getUsername());

        // Runs after the button fields are bound, because it sets their text, colours and
        // visibility.
        setSubscriptionUI();

        // set listeners
        btnMembershipStatus.setOnClickListener(this);
        rootView.findViewById(R.id.button_change_password).setOnClickListener(this);
        rootView.findViewById(R.id.button_save_changes).setOnClickListener(this);

        // nickname listeners
        if(!TextUtils.isEmpty(loginSession.getNickname()))
            txtNickname.setText(loginSession.getNickname());

        txtNickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Moves focus to the email field by hand; returning true consumes the action, so
                // the keyboard does not handle it too.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    txtSecondaryEmail.requestFocus();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // secondary mail listeners
        if(!TextUtils.isEmpty(loginSession.getSecondaryEmail()))
            txtSecondaryEmail.setText(loginSession.getSecondaryEmail());

        txtSecondaryEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The save action is matched against the integer resource ime_action_save and
                // submits exactly like the save button.
                if (actionId == getResources().getInteger(R.integer.ime_action_save)) {
                    saveChangesButtonOnClick();
                    return true;
                } else {
                    return false;
                }
            }
        });

        return rootView;
    }

    // set Membership button and Cancel Recurring Payment button if necessary
    private void setSubscriptionUI() {
        // Re-read on every call, so the redraw after a cancelled renewal reflects the refreshed
        // subscription.
        userSubscription = PrefUtils.getInstance().getUserSubscription(getActivity(), loginSession.getUserId());

        if(userSubscription != null) {
            // The end date goes through parseTimeStamp, so an end in the past yields an empty
            // string and an active membership is shown without a date.
            setMembershipStatusButton(loginSession.isSubscriptionValid(), parseTimeStamp(userSubscription.getSubscriptionEnd()));

            // The cancel listener is attached only here. With no stored subscription, the button
            // keeps its layout visibility and gets no listener.
            if(userSubscription.isRecurringPayment()) {
                btnCancelRecurring.setOnClickListener(AccountDetailsFragment.this);
                btnCancelRecurring.setVisibility(View.VISIBLE);
            } else {
                btnCancelRecurring.setVisibility(View.GONE);
            }
        } else {
            // A timestamp of 0 is never after the current time, so parseTimeStamp returns "" and
            // an active membership is shown without an end date.
            setMembershipStatusButton(loginSession.isSubscriptionValid(), parseTimeStamp(0));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_membership_status:
                if(getActivity() != null) {
                    // An inactive membership opens the VIP membership screen through the host. An
                    // active one cannot be ended from the app, so only a toast is shown.
                    if (!loginSession.isSubscriptionValid()) {
                        accountDetailsInterface.openMembershipFragment();
                    } else {
                        showToast(R.string.visit_web_for_deactivation, Toast.LENGTH_LONG);
                    }
                }
                break;
            case R.id.button_cancel_recurring:
                // show cancel recurring payment dialog
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.profile_cancel_recurring)
                        .setMessage(R.string.message_cancel_recurring)
                // positive button
                        .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                            // Sends the profile id of the subscription loaded by
                            // setSubscriptionUI. Cancelling the dialog sends nothing.
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //make cancel request
                                sendLibraryCancelRecurringPayment(userSubscription.getRpProfileId());
                            }
                        })
                // negative button
                        .setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .create();
                dialog.show();
                break;
            case R.id.button_change_password:
                // Checked before the dialog opens; changePassword checks again when OK is pressed,
                // since the connection can drop while the dialog is open.
                if (!NetworkUtils.isOnline(getActivity())) {
                    InfoDialogFragment.showDialog(getResources().getString(R.string.dialog_title_info),
                            getResources().getString(R.string.message_no_internet_connection),
                            getFragmentManager(), false);
                    // Leaves onClick without showing the dialog, which has the same effect as
                    // break here.
                    return;
                }

                // open change password dialog
                showChangePasswordDialog();
                break;
            case R.id.button_save_changes:
                // save nickname and secondary email
                saveChangesButtonOnClick();
                break;
        }
    }

    /**
     * Returns false when NetworkUtils reports no network.
     */
    private boolean isOnline() {
        if(!NetworkUtils.isOnline(getActivity())) {
            // Callers therefore get the offline message without showing their own.
            showToast(R.string.no_wifi_or_mobile, Toast.LENGTH_SHORT);
            return false;
        } else {
            return true;
        }
    }

    // parse timestamp to readable format
    private String parseTimeStamp(long timestamp) {
        // Returns an empty string for any timestamp not after now. Otherwise it formats the date
        // as two-digit day, two-digit month and four-digit year, joined by dots, in the device's
        // default time zone.
        String result = "";

        if(timestamp > System.currentTimeMillis()) {
            DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            result =  df.format(new Date(timestamp));
        }

        return result;
    }

    // set right text and icon for subscription button
    private void setMembershipStatusButton(boolean isMembershipActive, String validUntil) {
        // Active with a date gives two lines, the active label and then "ends" plus the date, in
        // green with a tick icon. Inactive ignores validUntil and shows the expired label in red
        // with a cancel icon.
        if(isMembershipActive) {
            if(!TextUtils.isEmpty(validUntil)) {
                btnMembershipStatus.setText(getString(R.string.profile_active) + "\n" +
                        getString(R.string.profile_subscription_ends) + " " + validUntil);
            } else {
                btnMembershipStatus.setText(getString(R.string.profile_active));
            }
            btnMembershipStatus.setTextColor(getResources().getColor(R.color.icon_green));
            btnMembershipStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_tick,0,0,0);
        } else {
            btnMembershipStatus.setText(getString(R.string.profile_expired));
            btnMembershipStatus.setTextColor(getResources().getColor(R.color.icon_red));
            btnMembershipStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_cancel,0,0,0);
        }
    }

    // set new nickname and secondary mail to UserDetailsEntry object and send them to the server
    private void saveChangesButtonOnClick() {
        // The attachment test runs first, and && short-circuits, so isOnline and its toast run
        // only while the fragment is attached.
        if(getActivity() != null && isOnline()) {
            String nickname = txtNickname.getText().toString();
            String secondaryEmail = txtSecondaryEmail.getText().toString();

            // check for too long nickname or mail
            if(nickname.length() <= Config.USERNAME_MAX_LENGHT && secondaryEmail.length() <= Config.USERNAME_MAX_LENGHT) {
                // update nickname and mail
                loginSession = PrefUtils.getInstance().getLoginSession(getActivity());
                loginSession.setNickname(nickname);
                loginSession.setSecondaryEmail(secondaryEmail);

                // change the user's personal info on the server
                sendUserUpdate(loginSession);
            } else {
                // username or mail is too long
                showToast(getString(R.string.username_too_long));
            }

        }
    }

    // change user password
    public void showChangePasswordDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        // set layout of changing password
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_change_password, null);

        final EditText inputOld = (EditText) view.findViewById(R.id.change_password_old);
        final EditText inputNew = (EditText) view.findViewById(R.id.change_password_new);
        final EditText inputConfirm = (EditText) view.findViewById(R.id.change_password_confirm);

        alert.setTitle(R.string.profile_change_password_title)
                .setView(view)
                // positive button
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String oldPass = inputOld.getText().toString();
                        String newPass = inputNew.getText().toString();
                        String newConfirm = inputConfirm.getText().toString();
                        // Passes the raw text on; all checks happen in changePassword.
                        changePassword(oldPass, newPass, newConfirm);
                    }
                })
                // negative button
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

        AlertDialog dialog = alert.create();
        // Touching outside closes the dialog and discards what was typed, just like Cancel.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // helper function for change password
    private void changePassword(String oldPass, String newPass, String newConfirm) {
        if(isOnline()) {
            // Requires the two new entries to be identical and non-empty; the old password is not
            // checked locally. For example, "abc"/"abc" is sent, while "abc"/"abd" or ""/"" both
            // show the passwords-don't-match dialog.
            if(newPass.equals(newConfirm) && !newPass.equals("") && !newConfirm.equals("")) {
                // Only hashes from WebBase.computeSHAHash go into the request, never the typed
                // passwords.
                String passhash = WebBase.computeSHAHash(oldPass);
                String newPasshash = WebBase.computeSHAHash(newPass);
                // The token goes only into the request headers, not the body.
                String token = PrefUtils.getInstance().getTokenQuick(getActivity());
                // change the user's password on the server
                sendUserChange(token, passhash, newPasshash);
            } else {
                // newPassword and confirmPassword not match
                InfoDialogFragment.showDialog(getResources().getString(R.string.dialog_title_info),
                        getResources().getString(R.string.message_passwords_dont_match),
                        getFragmentManager(), false);
            }
        }
    }

    // send VolleyRequest for changing user password on the LibraryServer
    public void sendUserChange(final String token, String oldPasshash, String newPasshash) {

        if(isOnline()){
            String requestUrl = "https://sapp.library-server.example/v3/user/password/change";

            String requestContent;

            // put password hashes into JSONObject
            JSONObject changeJson = new JSONObject();
            try {
                changeJson.put("passhash", oldPasshash);
                changeJson.put("newPasshash", newPasshash);
            } catch (JSONException e) {
                LogUtils.LOGD(DEBUG_TAG, "JSONOBJECT ERROR CHANGE PASS" + e.toString());
                // If building the JSON fails, nothing is sent and nothing is shown.
                return;
            }
            // password hashes are kept out of the log
            requestContent = "{\"passhash\":\"***\",\"newPasshash\":\"***\"}";

            WebBase.logServerRequest(requestUrl, requestContent);

            // prepare request for volley
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, requestUrl, changeJson, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {

                    try {
                        ServerResponse response = WebBase.parseServerResponse("https://sapp.library-server.example/v3/user/password/change", jsonObject);

                        if (response.isValid()) {
                            // Check if we have new token received
                            String response_token = response.getData().getString("token");
                            // The session is re-read, then the new token is set and written back,
                            // so later requests send the token the server just issued.
                            loginSession = PrefUtils.getInstance().getLoginSession(getActivity());
                            loginSession.setToken(response_token); // update the token
                            PrefUtils.getInstance().updateLoginSession(loginSession, getActivity());
                            showToast(R.string.profile_pass_change_success, Toast.LENGTH_LONG);
                            LogUtils.LOGD(DEBUG_TAG, "CHANGE PASS SUCCESS");
                        } else {
                            if(getActivity() != null) {
                                InfoDialogFragment.showDialog(getResources().getString(R.string.dialog_title_info),
                                        response.getMsg(), getFragmentManager(), false);
                            }
                            LogUtils.LOGE(DEBUG_TAG, "CHANGE PASS ERROR from server " + response.getMsg());
                        }
                    } catch (JSONException e) {
                        if(getActivity() != null) {
                            InfoDialogFragment.showDialog(getResources().getString(R.string.dialog_title_info),
                                    getResources().getString(R.string.message_error_response_corrupted), getFragmentManager(), false);
                        }
                        LogUtils.LOGE(DEBUG_TAG, "JSON ERROR CHANGE PASS PARSE " + e.toString());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if(getActivity() != null) {
                        InfoDialogFragment.showDialog(getResources().getString(R.string.dialog_title_info),
                                getResources().getString(R.string.message_error_transmission) + volleyError.toString(), getFragmentManager(), false);
                    }
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley calls this when it sends the request, using the token captured when
                    // the request was built.
                    return WebBase.getHttpHeaders(token);
                }
            };

            VolleyHelper.getRequestQueue().add(jsonObjectRequest);
        }
    }

    // send the user's data to the server (change personal info)
    public void sendUserUpdate(final UserDetailsEntry loginSession) {
        if(isOnline()) {
            // The token comes from the session passed in, which saveChangesButtonOnClick has just
            // re-read from preferences.
            final String token = loginSession.getToken();
            String requestUrl = "https://sapp.library-server.example/v3/user/update";
            String requestContent;

            // put user data into JSONObject
            JSONObject updateJson = new JSONObject();
            try {
                // The language list is fetched again on each check and pass of the loop. The
                // langIds key is omitted when the stored list is null and sent as an empty array
                // when the list is empty.
                if (PrefUtils.getInstance().getBookLanguages(getActivity()) != null) {
                    JSONArray arr = new JSONArray();
                    for (int i = 0; i < PrefUtils.getInstance().getBookLanguages(getActivity()).size(); i++) {
                        arr.put(PrefUtils.getInstance().getBookLanguages(getActivity()).get(i));

                    }
                    updateJson.put("langIds", arr);
                }
                // These three fields come from the passed session, so the body holds the edits
                // made in saveChangesButtonOnClick.
                updateJson.put("currId", loginSession.getCurrId());
                updateJson.put("secondaryEmail", loginSession.getSecondaryEmail());
                updateJson.put("nickname", loginSession.getNickname());
            } catch (JSONException e) {
                LogUtils.LOGE(DEBUG_TAG, "JSONOBJECT ERROR UPDATE" + e.toString());
                return;
            }
            // Logged unmasked; it holds languages, currency id, email and nickname but no password
            // data.
            requestContent = updateJson.toString();

            WebBase.logServerRequest(requestUrl, requestContent);

            // prepare request for volley
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, requestUrl, updateJson, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // The spinner is hidden before parsing, and the error listener hides it too,
                    // so it clears whatever the outcome.
                    setIndeterminateProgress(false);

                    try {
                        ServerResponse response = WebBase.parseServerResponse("https://sapp.library-server.example/v3/user/update", jsonObject);

                        if (response.isValid()) {
                            // Stores the loginSession field, which is the same object
                            // saveChangesButtonOnClick edited and passed here. The edits reach
                            // preferences only after the server accepts them.
                            saveUserDetails(getActivity());

                            if(getActivity() != null) {
                                InfoDialogFragment.showDialog(getResources().getString(R.string.dialog_title_info),
                                        getResources().getString(R.string.message_update_success), getFragmentManager(), false);
                            }
                            LogUtils.LOGD(DEBUG_TAG, "UPDATE USER SUCCESS");
                        } else {
                            if(getActivity() != null) {
                                InfoDialogFragment.showDialog(getResources().getString(R.string.dialog_title_info),
                                        response.getMsg(), getFragmentManager(), false);
                            }
                            LogUtils.LOGE(DEBUG_TAG, "UPDATE USER ERROR from server " + response.getMsg());
                        }
                    } catch (JSONException e) {
                        if(getActivity() != null) {
                            InfoDialogFragment.showDialog(getResources().getString(R.string.dialog_title_info),
                                    getResources().getString(R.string.message_error_response_corrupted), getFragmentManager(), false);
                        }
                        LogUtils.LOGE(DEBUG_TAG, "JSON ERROR UPDATE PARSE " + e.toString());
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    setIndeterminateProgress(false);
                    if(getActivity() != null) {
                        InfoDialogFragment.showDialog(getResources().getString(R.string.dialog_title_info),
                                getResources().getString(R.string.message_error_transmission) + volleyError.toString(), getFragmentManager(), false);
                    }
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return WebBase.getHttpHeaders(token);
                }
            };
            // The spinner is shown just before queuing, which is safe because both listeners hide
            // it.
            setIndeterminateProgress(true);
            VolleyHelper.getRequestQueue().add(jsonObjectRequest);
        }
    }


    /**
     * A null context, meaning the fragment is detached, skips the write, so a reply that arrives
     * late leaves preferences unchanged.
     */
    private void saveUserDetails(Context context) {
        if(context != null) {
            PrefUtils.getInstance().updateLoginSession(loginSession, context);
        }
    }

    // cancel automatic renewal of subscription
    public void sendLibraryCancelRecurringPayment(int rpProfileId) {
        if(isOnline()) {
            // Prepare token and request settings
            final String token = loginSession.getToken();
            String requestUrl = "https://sapp.library-server.example/v3/library/cancelrecurringpayment";
            String requestContent;

            // put library data into JSONObject
            JSONObject jsonObject = new JSONObject();
            try {
                // rpProfileId is the only field the server receives for this call.
                jsonObject.put("rpProfileId", rpProfileId);
            } catch (JSONException e) {
                LogUtils.LOGE(DEBUG_TAG, "JSONOBJECT ERROR CANCEL RECURRING PAYMENT" + e.toString());
                return;
            }
            requestContent = jsonObject.toString();

            WebBase.logServerRequest(requestUrl, requestContent);

            // prepare request for volley
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, requestUrl, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    setIndeterminateProgress(false);

                    try {
                        ServerResponse response = WebBase.parseServerResponse("https://sapp.library-server.example/v3/library/cancelrecurringpayment", jsonObject);

                        // On success the stored subscription is refreshed, not edited locally.
                        if (response.isValid()) {
                            LogUtils.LOGD(DEBUG_TAG, "CANCEL RECURRING PAYMENT SUCCESS");
                            // update the Membership info
                            if(getActivity() != null) {
                                LogUtils.LOGD(DEBUG_TAG, "sendUserShortInfo called from AccountDetailsFragment");
                                // Asks PrefUtils to reload the user's short info; the Runnable
                                // then redraws the membership and cancel buttons from the updated
                                // stored subscription.
                                PrefUtils.getInstance().sendUserShortInfo(getActivity(), new Runnable() {
                                    @Override
                                    public void run() {
                                        setSubscriptionUI();
                                    }
                                });
                                // show the alert dialog
                                UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_cancel_recurring_success);
                            }
                        } else {
                            // A server rejection is only logged; the user sees nothing apart from
                            // the spinner going away.
                            LogUtils.LOGE(DEBUG_TAG, "CANCEL RECURRING PAYMENT ERROR from server " + response.getMsg());
                        }
                    } catch (JSONException e) {
                        LogUtils.LOGE(DEBUG_TAG, "JSON ERROR CANCEL RECURRING PAYMENT PARSE " + e.toString());
                        if(getActivity() != null) {
                            // A reply that cannot be parsed gets the same transmission-error alert
                            // as a network failure.
                            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_error_transmission);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    setIndeterminateProgress(false);
                    if(getActivity() != null) {
                        UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_error_transmission);
                    }
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return WebBase.getHttpHeaders(token);
                }
            };
            setIndeterminateProgress(true);
            VolleyHelper.getRequestQueue().add(jsonObjectRequest);
        }
    }

    // show toast with given string
    public void showToast(String text) {
        // Always uses LENGTH_LONG; the int overload lets the caller choose the duration.
        if(getActivity() != null) {
            Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // show toast with String got from resource id with given duration
    public void showToast(int stringResource, int duration) {
        if(getActivity() != null) {
            // getString needs an attached fragment, which is why the null check comes first.
            Toast toast = Toast.makeText(getActivity(), getString(stringResource), duration);
            toast.show();
        }
    }

    // show/hide progress bar on the android's actionbar
    private void setIndeterminateProgress(boolean isVisible) {
        // Has an effect only because the host activity requested FEATURE_INDETERMINATE_PROGRESS
        // before setting its content.
        if(getActivity() != null)
            getActivity().setProgressBarIndeterminateVisibility(isVisible);
    }

    /**
     * The host activity must implement this; onCreate casts it without a check.
     */
    public interface AccountDetailsInterface{
        void openMembershipFragment();
    }
}
