/*
 * Runs a sign-in screen with four entry points: a username and password form, a password reset
 * dialog, a Facebook login button and a Google login button. A password login hashes the password
 * and POSTs a JSON body through the shared Volley queue. On success it stores a login session and
 * asks the host activity, through its callbacks, to open MainActivity. A Facebook login goes
 * through the SDK's LoginManager and then a Graph "me" request, and passes the id, token and email
 * to the host SignInActivity. The host must implement both callback interfaces, which onAttach
 * checks, and a progress bar stays visible from when a request is queued until its response or
 * error arrives.
 */
package com.cylanix.tookbook.library.ui.signin;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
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
import com.cylanix.tookbook.library.Config;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.ServerResponse;
import com.cylanix.tookbook.library.ui.MainActivity;
import com.cylanix.tookbook.library.util.GlobalDataHelper;
import com.cylanix.tookbook.library.util.LogUtils;
import com.cylanix.tookbook.library.util.NetworkUtils;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.cylanix.tookbook.library.util.SocialLoginUtils;
import com.cylanix.tookbook.library.util.TrackerHelper;
import com.cylanix.tookbook.library.util.UIUtils;
import com.cylanix.tookbook.library.util.VolleyHelper;
import com.cylanix.tookbook.library.web.WebBase;
import com.cylanix.tookbook.library.web.WebError;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the sign-in, reset and Google buttons share one onClick that
 * dispatches by view id, while the Facebook button has its own listener.
 */
public class SignInFragment extends Fragment implements View.OnClickListener {


    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The single permission requested when the Google button is touched without it, paired with
     * REQUEST_ACCOUNTS so the result can be recognised.
     */
    private static String[] PERMISSIONS_ACCOUNTS = {
            Manifest.permission.GET_ACCOUNTS
    };

    private static final int REQUEST_STORAGE = 570;
    /**
     * Request code echoed back to onRequestPermissionsResult, which reacts only to this code.
     */
    private static final int REQUEST_ACCOUNTS = 422;

    /**
     * Created again in each onCreateView; onActivityResult feeds results into it, which is how the
     * callback registered in onFblogin learns the Facebook login outcome.
     */
    CallbackManager callbackManager;

    private static final String DEBUG_TAG = LogUtils.makeLogTag(SignInFragment.class);
    /**
     * Shared by every button's press animation: the decelerator eases the shrink on press, and the
     * overshooter, with tension 10, makes the release spring past full size before it settles.
     */
    DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
    OvershootInterpolator sOvershooter = new OvershootInterpolator(10);
    private EditText textPassword;
    private AutoCompleteTextView textUsername;
    private ProgressBar mProgressBar;

    /**
     * No-op implementations held in mCallbacks and mSocialCallbacks before onAttach and after
     * onDetach, so callback calls from late network responses never hit a null reference.
     */
    private static SignInMenuFragment.Callbacks sDummyLoginCallbacks = new SignInMenuFragment.Callbacks() {
        @Override
        public void onLoginFragmentSelected(int position) {
        }

        @Override
        public void onLaunchActivity(Class activityClass, String whatToLaunch, boolean isSocialLogin) {
        }
    };

    private static SocialLoginUtils.SocialLoginCallbacks sDummySocialCallbacks = new SocialLoginUtils.SocialLoginCallbacks() {
        @Override
        public void onSocialSignIn( int signInAuthority, int action, boolean autoCreateUser ) {
        }

        @Override
        public void onSocialRegisterButton( int signInAuthority, Preference preference ) {
        }
    };
    private SignInMenuFragment.Callbacks mCallbacks = sDummyLoginCallbacks;
    private SocialLoginUtils.SocialLoginCallbacks mSocialCallbacks = sDummySocialCallbacks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the CallbackManager is created, because the Facebook SDK must be initialized
        // before its classes are used.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        View rootView = inflater.inflate(R.layout.fragment_signin, container, false);

//FB
        callbackManager = CallbackManager.Factory.create();

        textUsername =  rootView.findViewById(R.id.login_signin_username);
        // The dropdown suggestions are the list UIUtils.getAccounts returns for this activity, and
        // picking one moves focus straight to the password field.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, UIUtils.getAccounts(getActivity()));
        textUsername.setAdapter(adapter);
        textUsername.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                textPassword.requestFocus();
            }
        });

        textUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                // GO on the username keyboard only advances focus to the password field and never
                // submits the form.
                if (id == EditorInfo.IME_ACTION_GO) {
                    textPassword.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        textPassword = (EditText) rootView.findViewById(R.id.login_singin_password);
        textPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                // GO on the password keyboard submits, running the same launchLogin as the sign-in
                // button.
                if (id == EditorInfo.IME_ACTION_GO) {
                    launchLogin();
                    handled = true;
                }
                return handled;
            }
        });

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // Stays hidden until a login or reset request is queued.
        mProgressBar.setVisibility(View.INVISIBLE);
        final Button signInButton = (Button) rootView.findViewById(R.id.login_signin_frag_signin_button);
        // Setting the 200 ms duration once is enough, because later animate() calls on this button
        // reuse the same animator and keep the duration.
        signInButton.animate().setDuration(200);
        signInButton.setOnClickListener(this);
        // Down shrinks the button to 70% and up springs it back to 100%. Returning false leaves
        // the event unconsumed, so the button still handles the tap and calls onClick.
        signInButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent motionEvent ) {
                if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
                    signInButton.animate().setInterpolator(sDecelerator).scaleX(0.7f).scaleY(0.7f);
                } else if ( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                    signInButton.animate().setInterpolator(sOvershooter).scaleX(1f).scaleY(1f);
                }
                return false;
            }
        });

        final Button resetPasswordButton = rootView.findViewById( R.id.login_signin_frag_reset_button );
        resetPasswordButton.animate().setDuration(200);
        resetPasswordButton.setOnClickListener( this );
        resetPasswordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent motionEvent ) {
                if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
                    resetPasswordButton.animate().setInterpolator(sDecelerator).scaleX(0.7f).scaleY(0.7f);
                } else if ( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                    resetPasswordButton.animate().setInterpolator(sOvershooter).scaleX(1f).scaleY(1f);
                }
                return false;
            }
        });

        final Button loginGoogle = (Button) rootView.findViewById(R.id.gplusButton);
        loginGoogle.setOnClickListener(this);

        loginGoogle.animate().setDuration(200);
        loginGoogle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent motionEvent ) {

                // Each touch event first checks GET_ACCOUNTS. Without it, a permission request is
                // raised and no animation runs; with it, the same shrink and spring animation as
                // the other buttons plays. Both paths return false, so the tap still reaches
                // onClick.
                if (ActivityCompat.checkSelfPermission( getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_ACCOUNTS, REQUEST_ACCOUNTS);
                } else
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED){
                    // permission was granted

                    if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
                        loginGoogle.animate().setInterpolator(sDecelerator).scaleX(0.7f).scaleY(0.7f);
                    } else if ( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                        loginGoogle.animate().setInterpolator(sOvershooter).scaleX(1f).scaleY(1f);
                    }
                }
                return false;
            }
        });

        final Button loginFacebook = (Button) rootView.findViewById(R.id.facebookButton);
        // Facebook login is wired to its own listener instead of the shared onClick switch.
        loginFacebook.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFblogin();
            }
        });

        loginFacebook.animate().setDuration(200);
        loginFacebook.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent motionEvent ) {
                if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
                    loginFacebook.animate().setInterpolator(sDecelerator).scaleX(0.7f).scaleY(0.7f);
                } else if ( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                    loginFacebook.animate().setInterpolator(sOvershooter).scaleX(1f).scaleY(1f);
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
        // The explanation dialog opens only for an account-permission result with exactly one
        // entry that was denied; a grant, or any other request code, does nothing here. Re-try
        // issues the same request again, so a second answer comes back to this method.
        if (requestCode == REQUEST_ACCOUNTS){
            if (grantResults.length == 1
                    && grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                // set title
                alertDialogBuilder.setTitle("Storage Permission");

                // set dialog message
                alertDialogBuilder
                        .setMessage("TookBook needs permission to access the list of your accounts, so you could connect them to TookBook, if you ever choose to. TookBook doesn't get any account information if you accept this.")
                        .setNegativeButton("Decline",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Re-try",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_ACCOUNTS, REQUEST_ACCOUNTS);
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }


        }

    }

    private void onFblogin() {
        // Asks for three read permissions: email, user_friends and public_profile. The result
        // returns through onActivityResult into callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "user_friends", "public_profile"));

        // Registered on the same callbackManager that onActivityResult forwards to, so exactly one
        // of onSuccess, onCancel or onError runs for the login started above.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // Filled in by the Graph reply before the values are handed to the activity.
            String userId, userEmail, accessToken;
            @Override
            public void onSuccess( final LoginResult loginResult) {
                // On success, a Graph "me" request is built with the login's access token, and its
                // reply is read asynchronously in onCompleted.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted( JSONObject object, GraphResponse response) {
                                try {
                                    // getString throws JSONException when a field such as email is
                                    // absent from the reply; the catch below then only prints the
                                    // trace, and no social login is sent.
                                    userId = object.getString("id");
                                    accessToken = loginResult.getAccessToken().getToken();
                                    userEmail = object.getString("email");

                                    ((SignInActivity) getActivity()).sendSocialLogin(1, userId, accessToken, userEmail);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Limits the Graph reply to id, name and email, of which only id and email are
                // read.
                parameters.putString("fields", "id, name, email");
                request.setParameters(parameters);
                // Runs off the UI thread, and the callback above receives the result.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d("Facebook Cancel", "On cancel");
            }

            @Override
            public void onError( FacebookException error) {
                // An SDK error is logged and shown as a long toast, while a cancel is only logged.
                Log.d("Facebook error", error.toString());
                Toast.makeText(getActivity(), "Unable to login with Facebook account.", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the Facebook CallbackManager; without this, the
        // login started in onFblogin would never reach its callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false and shows a short no-connection toast when NetworkUtils reports no network, so
     * each caller can stop with a single check.
     */
    private boolean isOnline() {
        if(!NetworkUtils.isOnline(getActivity())){
            showToast(R.string.no_wifi_or_mobile, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    private void launchLogin(){
        if (isOnline()){
            // Input longer than either limit is rejected with the same too-long toast before any
            // hashing or network call, so an over-length password also gets that message.
            if (textPassword.getText().length() > Config.PASSWORD_MAX_LENGTH
                    || textUsername.getText().length() > Config.USERNAME_MAX_LENGHT) {
                showToast(R.string.username_too_long);
            }else {
                // Only the hash from WebBase.computeSHAHash is passed on; the plain password text
                // is not put in the request body.
                final String passhash = WebBase.computeSHAHash(textPassword.getText().toString());
                sendUserLogin(textUsername.getText().toString(), passhash);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both interfaces are required, and an activity missing either one fails at attach time
        // with IllegalStateException, so the two casts below always succeed.
        if (!(activity instanceof SignInMenuFragment.Callbacks) || !(activity instanceof SocialLoginUtils.SocialLoginCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mSocialCallbacks = ( SocialLoginUtils.SocialLoginCallbacks ) activity;
        mCallbacks = (SignInMenuFragment.Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the no-op callbacks back in place, a response that arrives after detach calls
        // nothing on the old activity.
        mCallbacks = sDummyLoginCallbacks;
        mSocialCallbacks = sDummySocialCallbacks;
    }

    /**
     * Builds a body such as {"username":"ann","passhash":"<hash>"}, queues a POST on the shared
     * Volley queue and shows the progress bar. The listeners below handle the outcome
     * asynchronously on the main thread.
     */
    public void sendUserLogin(String username, String passhash) {

        if(isOnline()){

            JSONObject loginJson = new JSONObject();
            try {
                loginJson.put("username", username);
                loginJson.put("passhash", passhash);
            } catch (JSONException jerr) {
                LogUtils.LOGD(DEBUG_TAG, "JSONOBJECT ERROR LOGIN" + jerr.toString());
                // A JSON build failure logs and returns before anything is queued, so the progress
                // bar stays hidden.
                return;
            }

            final String stringRequest_url = "https://server.example/v3/user/login";
            WebBase.logServerRequest(stringRequest_url, loginJson.toString());

            JsonObjectRequest objrequest = new JsonObjectRequest(Request.Method.POST, stringRequest_url, loginJson,

                    new Response.Listener< JSONObject >() {
                        @Override
                        public void onResponse( JSONObject jsonServerResponse) {
                            // The bar is hidden first, so it disappears whether the reply parses
                            // or not.
                            mProgressBar.setVisibility(View.INVISIBLE);
                            final ServerResponse response;
                            try {
                                response = WebBase.parseServerResponse(stringRequest_url, jsonServerResponse);

                                // A valid response must carry userId as an int, plus token and
                                // username, in its data object. A missing key throws JSONException
                                // into the catch below, which only logs.
                                if (response.isValid()) {
                                    JSONObject joData = response.getData();
                                    int response_user_id = joData.getInt("userId");
                                    String response_token = joData.getString("token");
                                    String response_username = joData.getString("username");
                                    LogUtils.LOGD(DEBUG_TAG, "LOGIN USER SUCCESS userId=" + response_user_id);
                                    // Guards against the fragment having been detached while the
                                    // request was in flight; in that case no session is stored and
                                    // no screen is opened.
                                    if (getActivity() != null){
                                        // The session is created before the sync flags are cleared
                                        // and before MainActivity is requested, so the next screen
                                        // starts with the new user's session.
                                        PrefUtils.getInstance().createBasicLoginSession(response_user_id, response_username, response_token, getActivity());
                                        // Both GlobalDataHelper sync flags are set to false once
                                        // the new session exists.
                                        GlobalDataHelper.isWishlistSyncedWithServer = false;
                                        GlobalDataHelper.isShopSyncedWithServer = false;
                                        // Reports a User/Login event with the user id as its label
                                        // and -1 as its value.
                                        TrackerHelper.reportEvent(getActivity(), "User", "Login", String.valueOf(response_user_id), -1L);
                                        // The host activity performs the launch;
                                        // "arg_launch_nothing" is passed as the launch argument
                                        // and false as isSocialLogin.
                                        mCallbacks.onLaunchActivity(MainActivity.class,"arg_launch_nothing", false );
                                    }

                                } else {
                                    LogUtils.LOGE(DEBUG_TAG, "LOGIN USER ERROR from server " + response.getMsg());
                                    if (getActivity() != null){
                                        // Only the invalid-credentials code gets a localized
                                        // message, and every other error code shows the server's
                                        // own text.
                                        switch (response.getErr()){
                                            // invalid username or password
                                            case WebError.ERR_INVALID_USERNAME_PASSWORD:
                                                UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.err_invalid_username_password);
                                                break;
                                            default:
                                                UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, response.getMsg());
                                                break;

                                        }

                                    }
                                }
                            } catch (JSONException jerr) {
                                LogUtils.LOGE(DEBUG_TAG, "JSON ERROR LOGIN PARSE " + jerr.toString());
                                jerr.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse( VolleyError volleyError) {
                            LogUtils.LOGE(DEBUG_TAG, "User login onErrorResponse");
                            if (getActivity() != null){
                                mProgressBar.setVisibility(View.INVISIBLE);
                                // A network or HTTP failure shows a generic transmission-error
                                // dialog instead of any server message.
                                UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_error_transmission);
                            }
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Headers come from WebBase.getHttpHeaders with a null argument, the same as
                    // in the reset request.
                    return WebBase.getHttpHeaders(null);
                }
            };

            VolleyHelper.getRequestQueue().add(objrequest);

            // The bar is shown only after the request is queued, and the response or error
            // listener hides it again.
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Follows the same flow as sendUserLogin with a body holding only the username. Success shows
     * a toast and leaves the user on this screen.
     */
    public void sendUserReset(String username) {

        if (isOnline()) {

            JSONObject resetJson = new JSONObject();
            try {
                resetJson.put("username", username);
            } catch (JSONException jerr) {
                LogUtils.LOGD(DEBUG_TAG, "JSONOBJECT ERROR RESET PASS" + jerr.toString());
                return;
            }

            final String stringRequest_url = "https://server.example/v3/user/password/reset";
            WebBase.logServerRequest(stringRequest_url, resetJson.toString());

            JsonObjectRequest objrequest = new JsonObjectRequest(Request.Method.POST, stringRequest_url, resetJson,

                    new Response.Listener< JSONObject >() {
                        @Override
                        public void onResponse( JSONObject jsonServerResponse) {
                            mProgressBar.setVisibility(View.INVISIBLE);
                            final ServerResponse response;
                            try {
                                response = WebBase.parseServerResponse(stringRequest_url, jsonServerResponse);

                                if (response.isValid()) {
                                    LogUtils.LOGD(DEBUG_TAG, "RESET PASS SUCCESS");
                                    if (getActivity() != null) {
                                        // Shows a long success toast, guarded because showToast
                                        // needs an attached activity.
                                        showToast(R.string.login_pass_reset_success);
                                    }
                                } else {
                                    LogUtils.LOGE(DEBUG_TAG, "RESET PASS ERROR from server " + response.getMsg());
                                    if (getActivity() != null) {
                                        // Every server-side error shows the server's message
                                        // directly, without the per-code mapping used for login.
                                        UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, response.getMsg());
                                    }
                                }
                            } catch (JSONException jerr) {
                                LogUtils.LOGE(DEBUG_TAG, "JSON ERROR RESET PASS PARSE " + jerr.toString());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse( VolleyError volleyError) {
                            LogUtils.LOGE(DEBUG_TAG, "RESET PASS - TRANSMISSION ERROR " + volleyError.getMessage());
                            if (getActivity() != null){
                                mProgressBar.setVisibility(View.INVISIBLE);
                                UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_error_transmission);
                            }
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return WebBase.getHttpHeaders(null);
                }
            };

            VolleyHelper.getRequestQueue().add(objrequest);

            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a dialog with a single username field, prefilled with prevText unless it is empty.
     * Both the OK button and the keyboard DONE action pass the typed text to resetPassword.
     */
    public void showResetPasswordDialog(String prevText){
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_reset_password, null);

        final EditText inputUser = view.findViewById(R.id.reset_password_username);
        if (!"".equals(prevText)){
            inputUser.setText(prevText);
        }

        inputUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                // DONE triggers the reset straight from the keyboard, and any other action is left
                // to the default handling.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    if (inputUser.getText() == null) {
                        handled = false;
                    }else {
                        String username = inputUser.getText().toString();
                        resetPassword(username);
                        handled = true;
                    }
                }
                return handled;
            }
        });

        new android.app.AlertDialog.Builder(getActivity())
                .setTitle( R.string.login_reset_pass_title)
                .setView(view)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String username = inputUser.getText().toString();
                        resetPassword(username);
                    }
                }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog.
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create().show();
    }

    /**
     * Checks for a connection, then validates the text with Patterns.EMAIL_ADDRESS before sending.
     * A plain name without an at-sign shows the not-valid dialog and sends no request.
     */
    private void resetPassword(String username){

        if(isOnline()) {

            boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher( username ).matches();
            if (!isValidEmail) {
                UIUtils.createAlertDialog( getActivity(), R.string.dialog_title_info, R.string.message_email_not_valid );
            } else {
                sendUserReset( username );
            }
        }
    }

    /**
     * Always uses a long duration and does nothing when detached, because getString and makeText
     * need an attached activity.
     */
    public void showToast(int stringResource) {
        if (getActivity() != null) {
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(getActivity(), getString(stringResource), duration);
            toast.show();
        }
    }

    @Override
    public void onClick( View view ) {
        // Dispatches on the clicked view's id, and ids not listed here fall through without
        // action.
        switch ( view.getId() ) {

            case R.id.login_signin_frag_signin_button:
                launchLogin();
                break;

            case R.id.login_signin_frag_reset_button:
                // Prefills the reset dialog with whatever is currently typed in the username
                // field.
                showResetPasswordDialog(textUsername.getText().toString());
                break;
            case R.id.gplusButton:
                // authority 2 (Google+), action 1 (sign in)
                mSocialCallbacks.onSocialSignIn(2, 1, false);
                break;
        }
    }

    /**
     * Same as the one-argument overload, but the caller chooses the duration, as isOnline does
     * with a short toast.
     */
    public void showToast(int stringResource, int duration) {
        if (getActivity() != null) {
            Toast toast = Toast.makeText(getActivity(), getString(stringResource), duration);
            toast.show();
        }
    }

}
