/*
 * Builds the sign-up screen, where a user creates an account by e-mail and password, with
 * Facebook, or with Google. Every path first opens a terms dialog, and its confirm button decides
 * what runs next. The e-mail path checks the form, hashes the password and posts a JSON create
 * request through Volley. On success it stores the session and asks the host activity to launch
 * MainActivity. The host activity must implement both callback interfaces and be a SignInActivity,
 * which holds the newsletter flag that the dialog sets and the request reads.
 */
package com.cylanix.tookbook.library.ui.signin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.cylanix.tookbook.library.Config;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.MsisdnProfile;
import com.cylanix.tookbook.library.data.ServerResponse;
import com.cylanix.tookbook.library.ui.MainActivity;
import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.cylanix.tookbook.library.util.GlobalDataHelper;
import com.cylanix.tookbook.library.util.LogUtils;
import com.cylanix.tookbook.library.util.NetworkUtils;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.cylanix.tookbook.library.util.SocialLoginUtils;
import com.cylanix.tookbook.library.util.TrackerHelper;
import com.cylanix.tookbook.library.util.UIUtils;
import com.cylanix.tookbook.library.util.VolleyHelper;
import com.cylanix.tookbook.library.web.WebBase;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.cylanix.tookbook.library.util.LogUtils.LOGD;
import static com.cylanix.tookbook.library.util.LogUtils.LOGE;

/**
 * Listens for both clicks and keyboard actions, so the Google and sign-up buttons reach onClick,
 * and the username and confirm-password fields reach onEditorAction.
 */
public class SignUpFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Created in onCreateView. onFblogin registers the Facebook callback on it, and
     * onActivityResult feeds it the login result, so it must exist before either of those runs.
     */
    CallbackManager callbackManager;
    private final static String DEBUG_TAG = LogUtils.makeLogTag(SignUpFragment.class);

    /**
     * A dummy implementation of the {@link SignInMenuFragment.Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static SignInMenuFragment.Callbacks sDummyCallbacks = new SignInMenuFragment.Callbacks() {
        @Override
        public void onLoginFragmentSelected(int position) {
        }

        @Override
        public void onLaunchActivity(Class activityClass, String whatToLaunch, boolean isSocialLogin) {

        }

    };

    /**
     * mSocialCallbacks falls back to this object before attach and after detach, so a Google
     * confirm in that window calls a method that does nothing.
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
     * Shown once a create request is queued, and hidden again on the server's response or on a
     * transport error.
     */
    private ProgressBar mProgressBar;
    private AutoCompleteTextView mTextUsername;
    private EditText mTextPassword, mTextConfirmPassword;


    /**
     * Shared by the three button touch handlers. A press shrinks a button with deceleration, and a
     * release grows it back with an overshoot of tension 10, which gives a bounce past full size.
     */
    DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
    OvershootInterpolator sOvershooter = new OvershootInterpolator(10);


    /**
     * The fragment's current callback object.
     */
    private SignInMenuFragment.Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The fragment's current social login callback object.
     */
    private SocialLoginUtils.SocialLoginCallbacks mSocialCallbacks = sDummySocialCallbacks;
    /**
     * Inflates the layout, wires the fields and the three buttons, and creates the Facebook
     * CallbackManager. It returns the root view with the progress bar hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The Facebook SDK is initialised before the CallbackManager is created and before
        // LoginManager is used in onFblogin.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        View rootView = inflater.inflate(R.layout.fragment_signup, container, false);

        callbackManager = CallbackManager.Factory.create();

        // Username suggestions come from UIUtils.getAccounts and appear in a one-line dropdown
        // under the field.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, UIUtils.getAccounts(getActivity()));
        mTextUsername = (AutoCompleteTextView) rootView.findViewById(R.id.login_signup_username);
        mTextUsername.setAdapter(adapter);
        mTextUsername.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion fills the username, so focus moves on to the password
                // field.
                mTextPassword.requestFocus();
            }
        });
        // Only the username and confirm-password fields get this listener. The middle password
        // field uses the default keyboard behaviour.
        mTextUsername.setOnEditorActionListener(this);

        mTextPassword = (EditText) rootView.findViewById(R.id.login_singup_password);

        mTextConfirmPassword = (EditText) rootView.findViewById(R.id.login_singup_confirm_password);
        mTextConfirmPassword.setOnEditorActionListener(this);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the form does not
        // shift when it appears.
        mProgressBar.setVisibility(View.INVISIBLE);

        Button loginGoogle = (Button) rootView.findViewById(R.id.gplusButton);
        loginGoogle.setOnClickListener(this);
        // The duration is set once on the view's animator and applies to each later press and
        // release animation.
        loginGoogle.animate().setDuration(200);
        loginGoogle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // scale down slightly
                    loginGoogle.animate().setInterpolator(sDecelerator).scaleX(0.7f).scaleY(0.7f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // bring it up
                    loginGoogle.animate().setInterpolator(sOvershooter).scaleX(1f).scaleY(1f);
                }
                // Returning false leaves the touch unconsumed, so the click listener still fires
                // after the scale animation starts.
                return false;
            }
        });

        Button loginFacebook = (Button) rootView.findViewById(R.id.facebookButton);
        loginFacebook.setText(getResources().getString(R.string.login_create_account));
        loginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Facebook path goes through the terms dialog with type 1, and confirming it
                // calls onFblogin.
                showCheckboxRegistrationDialog(1);
            }
        });

        loginFacebook.animate().setDuration(200);
        loginFacebook.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // scale down slightly
                    loginFacebook.animate().setInterpolator(sDecelerator).scaleX(0.7f).scaleY(0.7f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // bring it up
                    loginFacebook.animate().setInterpolator(sOvershooter).scaleX(1f).scaleY(1f);
                }
                return false;
            }
        });

        // The create-account button opens the terms dialog with type 0, and confirming it runs
        // launchCreateAccount.
        Button createAccountButton = (Button) rootView.findViewById(R.id.login_signup_frag_signup_button);
        createAccountButton.animate().setDuration(200);
        createAccountButton.setOnClickListener(this);
        createAccountButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // scale down slightly
                    createAccountButton.animate().setInterpolator(sDecelerator).scaleX(0.7f).scaleY(0.7f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // bring it up
                    createAccountButton.animate().setInterpolator(sOvershooter).scaleX(1f).scaleY(1f);
                }
                return false;
            }
        });

        return rootView;
    }


    /**
     * Shows the GDPR confirmation dialog with the terms of service and newsletter checkboxes.
     * @param registrationType 0 - Email, 1-Facebook, 2- Google
     */
    private void showCheckboxRegistrationDialog(Integer registrationType) {
        // The dialog is built afresh on each call with the full-screen device default theme, and
        // its title bar is removed before the content is set.
        final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_DeviceDefault);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.gdpr_confirmation_dialog);
        // The window background is grey with alpha 190 of 255, so the screen behind stays partly
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(190, 72, 72, 72)));

        // set values for custom dialog components - text, checkboxes and buttons
        final Button btnConfirm = (Button) dialog.findViewById(R.id.btnAccept);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        final CheckBox cbToS = (CheckBox) dialog.findViewById(R.id.cbToS);
        CheckBox cbNewsLetter = (CheckBox) dialog.findViewById(R.id.cbNewsletter);
        TextView tvToSLabel = (TextView) dialog.findViewById(R.id.tvToSLabel);
        // LinkMovementMethod makes any links in the terms label respond to taps.
        tvToSLabel.setMovementMethod(LinkMovementMethod.getInstance());
        // Confirm follows the terms box: ticking it enables the button and unticking it disables
        // it again.
        cbToS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(compoundButton.isChecked()){
                    btnConfirm.setEnabled(true);
                }else{
                    btnConfirm.setEnabled(false);
                }
            }
        });
        // The tick is written straight to the host SignInActivity, where sendUserCreate reads it
        // when it builds the request body.
        cbNewsLetter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(compoundButton.isChecked()){
                    ((SignInActivity)getActivity()).shouldReceiveNewsletter = true;
                }else{
                    ((SignInActivity)getActivity()).shouldReceiveNewsletter = false;
                }
            }
        });
        // The box starts unticked, so a tick left in a cancelled dialog is not sent.
        ((SignInActivity)getActivity()).shouldReceiveNewsletter = false;

        // if button is clicked, close the custom dialog
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Each known type starts its action and then dismisses the dialog. Any other value leaves
        // the dialog open with nothing started.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(registrationType){
                    case 0:
                        launchCreateAccount();
                        dialog.dismiss();
                        break;
                    case 1:
                        onFblogin();
                        dialog.dismiss();
                        break;
                    case 2:
                        // The Google path goes through the host activity's social sign-in
                        // callback, with autoCreateUser set to true.
                        mSocialCallbacks.onSocialSignIn(2, 1, true);
                        dialog.dismiss();
                        break;
                }


            }
        });

        dialog.show();
    }

    /**
     * Starts a Facebook login for the email, friends and public profile permissions. On success it
     * fetches the user's id and email, and passes them with the token to the host activity's
     * sendSocialCreate.
     */
    private void onFblogin() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "user_friends", "public_profile"));
        // The callback fires later, when onActivityResult forwards the login activity's result to
        // callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            String userId;
            String accessToken;
            String userEmail;
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // A Graph "me" request made with the new access token returns the user's own
                // profile fields.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            userId = object.getString("id");
                            accessToken = loginResult.getAccessToken().getToken();
                            // If the profile has no email, getString throws a JSONException that
                            // the catch block only prints, so no account is created.
                            userEmail = object.getString("email");
                            ((SignInActivity)getActivity()).sendSocialCreate(1, userEmail, null, userId, accessToken, null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                Bundle parameters = new Bundle();
                // Only these fields are asked for, so the response carries id, name and email.
                parameters.putString("fields", "id, name, email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d("Facebook Cancel", "On cancel");
            }

            @Override
            public void onError(FacebookException e) {
                Log.d("Facebook error", e.toString());
                // A Facebook error is logged and shown as a long toast. A cancel is only logged.
                Toast.makeText(getActivity(), "Unable to login with Facebook account.", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to callbackManager, which routes the Facebook login result to the
        // callback registered in onFblogin.
        callbackManager.onActivityResult(requestCode, resultCode, data);


    }


    @Override
    public void onClick(View view) {
        // Both buttons only open the terms dialog: 2 for Google and 0 for e-mail sign-up.
        switch (view.getId()) {
            case R.id.gplusButton:
                showCheckboxRegistrationDialog(2);
                break;
            case R.id.login_signup_frag_signup_button:
                showCheckboxRegistrationDialog(0);

                break;
        }
    }

    /**
     * Returns true only when the action was GO on one of the two wired fields. Any other action
     * falls through to the default keyboard handling.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        switch (textView.getId()) {
            case R.id.login_signup_username:
                // GO on the username field moves focus to the password field and is treated as
                // handled.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    mTextPassword.requestFocus();
                    handled = true;
                }
                break;

            case R.id.login_singup_confirm_password:
                // The keyboard's GO opens the same terms dialog as the sign-up button.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    showCheckboxRegistrationDialog(0);
                    handled = true;
                }
                break;
        }
        return handled;
    }

    /**
     * Used by sendUserCreate. When offline it shows a short toast and returns false, so no request
     * is built.
     */
    private boolean isOnline() {
        if (!NetworkUtils.isOnline(getActivity())) {
            UIUtils.showToast(getActivity(), R.string.no_wifi_or_mobile, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /**
     * Reads the three fields, checks them with isValidInput, and only then sends the create
     * request. When offline it shows an alert dialog and reads nothing.
     */
    private void launchCreateAccount() {
        if (!NetworkUtils.isOnline(getActivity())) {
            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_no_internet_connection);
        } else {
            String username = mTextUsername.getText().toString();
            String pass = mTextPassword.getText().toString();
            String confirmPass = mTextConfirmPassword.getText().toString();
            // msisdn is always null here, so isValidInput gets null for it and sendUserCreate
            // leaves it out of the body.
            String msisdn = null;
            if (isValidInput(username, pass, confirmPass, msisdn)) {
                // Only the hash from WebBase.computeSHAHash is sent; the plain password never goes
                // into the request.
                String passhash = WebBase.computeSHAHash(pass);
                sendUserCreate(username, passhash, msisdn, 2, 2);
            }
        }
    }

    /**
     * Checks run in order. A username that fails the e-mail pattern gets the invalid-email alert.
     * Otherwise the password must be non-empty and within the Config length bounds, and the
     * confirmation must be non-empty and equal to it. A failure in any of these later checks shows
     * the passwords-don't-match alert. It returns true only when all checks pass.
     */
    private boolean isValidInput(String username, String pass, String confirmPass, String msisdn) {
        boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(username).matches();
        if (!isValidEmail) {
            UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_email_not_valid);
        } else {

            boolean isPassValid = !TextUtils.isEmpty(pass);
            if (isPassValid) {
                // Both bounds are inclusive: a length equal to PASSWORD_MIN_LENGTH or
                // PASSWORD_MAX_LENGTH passes, and one character fewer or more fails.
                isPassValid = pass.length() < Config.PASSWORD_MIN_LENGTH
                        || pass.length() > Config.PASSWORD_MAX_LENGTH ? false : true;
            }

            boolean isConfirmPassValid = !TextUtils.isEmpty(confirmPass);
            boolean passwordsMatch = false;
            // The equality test runs only when both earlier checks passed, so passwordsMatch stays
            // false otherwise.
            if (isPassValid && isConfirmPassValid) {
                if (pass.equals(confirmPass)) {
                    passwordsMatch = true;
                }
            }

            if (passwordsMatch == false) {
                UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_passwords_dont_match);
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Throws if the activity lacks either interface. Otherwise it keeps the activity as both
     * callback objects until onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof SignInMenuFragment.Callbacks) || !(activity instanceof SocialLoginUtils.SocialLoginCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mSocialCallbacks = (SocialLoginUtils.SocialLoginCallbacks) activity;
        mCallbacks = (SignInMenuFragment.Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
        // After detach, callbacks reach these empty objects instead of an activity that has gone.
        mSocialCallbacks = sDummySocialCallbacks;

    }

    /**
     * Send create user request to server.
     */
    public void sendUserCreate(final String username, String passwordHash, String msisdn, int languageId, final int currencyId) {

        // Nothing is built or queued while offline. isOnline has already shown the toast.
        if (isOnline()) {
            JSONObject createJson = new JSONObject();
            try {
                createJson.put("currId", currencyId);
                createJson.put("langId", languageId);
                createJson.put("username", username);
                createJson.put("passhash", passwordHash);
                // The msisdn key is sent only for a non-empty value, so null and "" both leave it
                // out.
                if (TextUtils.isEmpty(msisdn) == false) {
                    createJson.put("msisdn", msisdn);
                }
                // JSONObject.put with a null value leaves the key out, so newsletterType appears
                // as "g" only when the dialog's newsletter box was ticked.
                createJson.put("newsletterType", ((SignInActivity)getActivity()).shouldReceiveNewsletter == true ? "g":null);
            } catch (JSONException ex) {
                LOGE(DEBUG_TAG, "JSONOBJECT ERROR CREATE" + ex.toString());
                return;
            }
            String url = "https://sapp.bookshop.example/v3/user/create";
            // Passes the URL and the request body to WebBase.logServerRequest before the request
            // is queued.
            WebBase.logServerRequest(url, createJson.toString());

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, createJson,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {

                            try {

                                // The bar is hidden before parsing, so it stops showing even if
                                // parsing then fails.
                                mProgressBar.setVisibility(View.INVISIBLE);
                                // Parse the response
                                ServerResponse parsedResponse = WebBase.parseServerResponse(url, jsonObject);
                                // A valid response must carry userId, token and username in its
                                // data. If any is missing, getInt or getString throws and the
                                // corrupted-response alert is shown.
                                if (parsedResponse.isValid()) {
                                    JSONObject responseJson = parsedResponse.getData();
                                    int response_user_id = responseJson.getInt("userId");
                                    String response_token = responseJson.getString("token");
                                    String response_username = responseJson.getString("username");

                                    LOGD(DEBUG_TAG, "CREATE USER SUCCESS userId=" + response_user_id);
                                    // The response can arrive after the fragment has left its
                                    // activity. In that case nothing is stored and nothing is
                                    // launched.
                                    if (getActivity() != null) {
                                        //session management
                                        PrefUtils.getInstance().createBasicLoginSession(response_user_id, response_username, response_token, getActivity());

                                        String whatToLaunch = "arg_launch_ask_is_vip";
                                        // Default launch target is the VIP question. If an
                                        // msisdnProfile comes back, it is stored against the new
                                        // user id and the launch target becomes membership
                                        // renewal.
                                        if (responseJson.has("msisdnProfile")) {
                                            Gson gson = new Gson();
                                            MsisdnProfile msisdnProfile = gson.fromJson(responseJson.getString("msisdnProfile"), MsisdnProfile.class);
                                            DatabaseHelper.getInstance(getActivity()).updateMsisdnProfile(msisdnProfile, response_user_id);
                                            whatToLaunch = "arg_launch_renew_membership";
                                        }
                                        //Mark data as not yet synced with server
                                        GlobalDataHelper.isWishlistSyncedWithServer = false;
                                        GlobalDataHelper.isShopSyncedWithServer = false;

                                        // Reports the register event for the new user id. The
                                        // value -1L is passed in the last argument.
                                        TrackerHelper.reportEvent(getActivity(), "User", "Register", String.valueOf(response_user_id), -1L);

                                        // Passes false for isSocialLogin: an account made with an
                                        // e-mail address signs out of Facebook and Google+.
                                        mCallbacks.onLaunchActivity(MainActivity.class, whatToLaunch, false);
                                    }


                                } else {
                                    LOGE(DEBUG_TAG, "CREATE USER ERROR from server " + jsonObject.toString());
                                    if (getActivity() != null) {
                                        String displayMessage = parsedResponse.getMsg();
                                        JSONObject responseJson = parsedResponse.getData();

                                        // The server's top-level message is the default. A field
                                        // error for msisdn replaces it, and a field error for
                                        // username replaces either, because it is checked last.
                                        if (responseJson != null) {
                                            if (responseJson.has("msisdn")) {
                                                displayMessage = responseJson.getString("msisdn");
                                            }
                                            if (responseJson.has("username")) {
                                                displayMessage = responseJson.getString("username");
                                            }
                                        }
                                        UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, displayMessage);
                                    }

                                }


                            } catch (JSONException e) {
                                // Reached when a field that the code reads is missing or has the
                                // wrong type. The alert here runs without the getActivity check
                                // used elsewhere.
                                UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_error_response_corrupted);
                                LOGE(DEBUG_TAG, "JSON ERROR LOGIN PARSE " + e.toString());
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Catch error and show it
                            LOGE(DEBUG_TAG, "User login onErrorResponse");
                            // Timeouts and HTTP errors land here. The bar is hidden and the alert
                            // shown only while the fragment is still attached.
                            if (getActivity() != null) {
                                mProgressBar.setVisibility(View.INVISIBLE);
                                UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_error_transmission);
                            }
                        }
                    }
            ) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Headers come from WebBase.getHttpHeaders, called with null.
                    return WebBase.getHttpHeaders(null);
                }

            };

            // Waits up to 30000 ms for one attempt, with 0 retries and a backoff multiplier of
            // 1.0, so a slow server gives one error and no second create request.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
            VolleyHelper.getRequestQueue().add(jsonObjectRequest);
            // The bar is shown only after the request is queued, so an offline or JSON-building
            // failure never shows it.
            mProgressBar.setVisibility(View.VISIBLE);
        }

    }






}
