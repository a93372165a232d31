/*
 * Shows the settings screen and links or unlinks the user's Facebook and Google+ accounts with the
 * app's server. The hosted SettingsFragment registers its two account preferences through
 * onSocialRegisterButton and reports taps through onSocialSignIn. Both callbacks identify the
 * account with authority 1 for Facebook or 2 for Google+. Facebook sign-in gets an access token
 * from LoginManager and a Graph "me" request, while Google+ sign-in runs through GoogleApiClient
 * connection callbacks, a GET_ACCOUNTS permission check and GetAccessTokenTask. Both paths end in
 * sendUserExtLoginConnect, which posts the external token with the app token in the headers;
 * sendUserExtLoginDisconnect posts only the authority. After changes, preference titles are reset
 * from the current SDK login state.
 */
package com.cylanix.tookbook.library.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.cylanix.tookbook.library.Config;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.ServerResponse;
import com.cylanix.tookbook.library.ui.MainActivity;
import com.cylanix.tookbook.library.util.NetworkUtils;
import com.cylanix.tookbook.library.util.PrefUtils;
import com.cylanix.tookbook.library.util.SocialLoginUtils;
import com.cylanix.tookbook.library.util.TrackerHelper;
import com.cylanix.tookbook.library.util.UIUtils;
import com.cylanix.tookbook.library.util.VolleyHelper;
import com.cylanix.tookbook.library.web.WebBase;
import com.cylanix.tookbook.library.web.WebError;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.cylanix.tookbook.library.util.LogUtils.LOGD;
import static com.cylanix.tookbook.library.util.LogUtils.LOGE;

/**
 * Hosts the settings fragment and handles connecting and disconnecting
 * Facebook and Google+ accounts.
 */
public class SettingsActivity extends ActionBarActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
                    SocialLoginUtils.SocialLoginCallbacks {

    /**
     * Tag passed to LOGD and LOGE for every log line in this activity.
     */
    private static final String DEBUG_TAG = "SettingsActivity";
    /**
     * Intent extra key; when present and true, the fragment is told to start the MSISDN connect
     * flow.
     */
    public static final String ARG_LAUNCH_MSISDN_CONNECT = "arg_launch_msisdn_connect";

    /**
     * Last failure delivered to onConnectionFailed. resolveSignInError starts its resolution;
     * while it is null, a Google+ sign-in tap cannot resolve anything until a failure arrives.
     */
    private ConnectionResult mConnectionResult;
    private GoogleApiClient mGoogleApiClient;
    /**
     * mGoogleSignInClicked makes later connection failures resolve automatically, because the user
     * asked to sign in. mIntentInProgress is true while a resolution activity is showing, and
     * onConnectionFailed ignores new failures during that time.
     */
    private boolean mGoogleSignInClicked, mIntentInProgress;
    private boolean mFacebookSignInClicked;
    /**
     * Allows one server token fetch per user sign-in. It is set on a sign-in tap or on return from
     * a resolution, and cleared just before GetAccessTokenTask starts. Without it, the plain
     * reconnect in onStart would post a connect request on every visit.
     */
    private boolean canRequestGoogleCode;
    /**
     * Weak references to the fragment's preferences, so the activity does not keep them alive.
     * Both stay null until onSocialRegisterButton sets them, and the update methods do nothing
     * while they are null.
     */
    private WeakReference<Preference> refFacebook;
    private WeakReference<Preference> refGplus;

    /**
     * Created anew on each Facebook sign-in. It stays null until then, which is why
     * onActivityResult checks it before forwarding.
     */
    CallbackManager callbackmanager;

    /**
     * Request code matched in onRequestPermissionsResult for the GET_ACCOUNTS request.
     */
    private static final int REQUEST_ACCOUNTS = 422;

    /**
     * Array given to requestPermissions on the first request and on the dialog's re-try.
     */
    private static String[] PERMISSIONS_ACCOUNTS = {
            Manifest.permission.GET_ACCOUNTS,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before AccessToken or LoginManager is used, including by
        // updateFacebookButton at the end of this method.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Allow up Activity indeterminate progress bar
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // The window feature above must be requested before setContentView, or the progress
        // spinner in setIndeterminateProgress cannot be shown.
        setContentView(R.layout.activity_container_with_padding);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Config.init(this);

        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle args = getIntent().getExtras();
        // The flag must exist and also be true; an extra set to false leaves the fragment in its
        // normal mode.
        if (args != null && args.containsKey(ARG_LAUNCH_MSISDN_CONNECT) && args.getBoolean(ARG_LAUNCH_MSISDN_CONNECT)) {
            settingsFragment.setLaunchMsisdnConnect(true);
            // The extra is removed from the activity's intent, so the connect flow is started only
            // once for this launch.
            getIntent().removeExtra(ARG_LAUNCH_MSISDN_CONNECT);
        }

        // replace keeps a single settings fragment in the container. The commit runs later, so the
        // fragment has not registered its preferences when this method returns.
        getFragmentManager().beginTransaction()
                .replace(R.id.container,
                         settingsFragment)
        .commit();

        // Google+ init
        canRequestGoogleCode = false;
        // The client is only built here; onStart connects it and onStop disconnects it.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Plus.API, Plus.PlusOptions.builder().build())
                .addScope(Plus.SCOPE_PLUS_LOGIN).build();

        // Facebook init
        updateFacebookButton();
    }

    /**
     * Dispatches a tap on an account preference. Action 1 signs in and connects, action 2 signs
     * out locally only, and action 3 signs out and asks the server to unlink. Unknown authorities
     * are ignored.
     */
    @Override
    public void onSocialSignIn(int signInAuthority, int action, boolean autoCreateUser) {
        switch(signInAuthority) {

            // Facebook
            case 1:
                if (1 == action) {
                    mFacebookSignInClicked = true;
                    // The Facebook login result arrives later through onActivityResult, after
                    // registerCallback has run, so registering after starting the login still
                    // works.
                    callbackmanager=CallbackManager.Factory.create();
                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email","user_friends"));
                    LoginManager.getInstance().registerCallback(callbackmanager,
                            new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(final LoginResult loginResult) {
                                    System.out.println("Success");
                                    // The Graph request confirms the profile before the token is
                                    // sent. Reading id and email throws JSONException if either
                                    // field is missing, and that skips the server connect.
                                    GraphRequest graphRequest=GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object, GraphResponse response) {
                                            try {
                                                object.getString("id");
                                                String str_token = loginResult.getAccessToken().getToken();
                                                object.getString("email");

                                                // The Facebook access token is posted as authority
                                                // 1, together with the stored app token for the
                                                // request headers.
                                                sendUserExtLoginConnect(1, str_token,
                                                        PrefUtils.getInstance().getTokenQuick(getContext()));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    Bundle parameters= new Bundle();
                                    // The fields are asked for explicitly so that email is
                                    // included in the response read above.
                                    parameters.putString("fields","id, name, email");
                                    graphRequest.setParameters(parameters);
                                    graphRequest.executeAsync();
                                }
                                // A cancelled login changes nothing; the title is left as it was.
                                @Override public void onCancel() {}
                                @Override
                                public void onError(FacebookException exception) {
                                    Toast.makeText(getActivity(), "Unable to login with Facebook account.", Toast.LENGTH_LONG).show();
                                }
                            });
                } else if (2 == action) {
                    // Sign-out only ends the local Facebook session; the server link stays in
                    // place.
                    facebookLogout();
                } else if (3 == action) {
                    // The local session is ended first, and then the server is asked to drop the
                    // Facebook link.
                    facebookLogout();
                    sendUserExtLoginDisconnect(1, PrefUtils.getInstance().getTokenQuick(getContext()));
                }
                break;

            // Google+
            case 2:
                if (1 == action) {
                    LOGD(DEBUG_TAG, "Google+ action sign in...");
                    // When no connection attempt is running, the tap is recorded and any stored
                    // failure is resolved. If no failure is stored yet, the next
                    // onConnectionFailed resolves it because mGoogleSignInClicked is now true.
                    if (!mGoogleApiClient.isConnecting()) {
                        mGoogleSignInClicked = true;
                        canRequestGoogleCode = true;
                        resolveSignInError();
                        LOGD(DEBUG_TAG, "Google+ log in");
                    }
                    // An already connected client will not call onConnected again, so the
                    // connected case is handled here directly, with token fetch enabled.
                    if (mGoogleApiClient.isConnected()) {
                        mGoogleSignInClicked = false;
                        canRequestGoogleCode = true;
                        handleGoogleConnected();
                    }
                } else if (2 == action) {
                    LOGD(DEBUG_TAG, "Google+ action sign out...");
                    if (mGoogleApiClient.isConnected()) {
                        // Clearing the default account makes the next connect ask which account to
                        // use. The disconnect and connect cycle restarts the client in a
                        // signed-out state.
                        Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                        mGoogleApiClient.disconnect();
                        mGoogleApiClient.connect();
                        LOGD(DEBUG_TAG, "Google+ logged out");
                    }
                } else if (3 == action) {
                    // Revoke does nothing when the client is not connected; break also skips the
                    // title refresh below.
                    if (!mGoogleApiClient.isConnected()) break;

                    LOGD(DEBUG_TAG, "Google+ action revoke...");

                    Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                    // The revoke result is only logged. The server disconnect below is sent
                    // without waiting for it.
                    Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
                            .setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    LOGD(DEBUG_TAG, "Google+ revoked");
                                }

                            });
                    mGoogleApiClient.disconnect();
                    sendUserExtLoginDisconnect(2, PrefUtils.getInstance().getTokenQuick(getContext()));
                }
                // Runs after actions 1 and 2, and after action 3 when the client was connected.
                updateGplusButton();
                break;

            default:
                break;

        }
    }

    /**
     * Method to resolve any signin errors
     * */
    private void resolveSignInError() {
        // Runs only with a stored failure that has a resolution. Request code 0 is the one
        // onActivityResult treats as a Google+ return.
        if (mConnectionResult != null && mConnectionResult.hasResolution()) {
            try {
                mIntentInProgress = true;
                mConnectionResult.startResolutionForResult(this, 0);
            } catch (IntentSender.SendIntentException e) {
                // The resolution could not start, so the flag is cleared and a reconnect produces
                // a fresh failure or a connection.
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start reconnects. This leads either to onConnected, which posts no token unless
        // canRequestGoogleCode is set, or to onConnectionFailed, which stores the result.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The client is released while the screen is hidden; onStart connects it again.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 covers both the connection resolution and the consent screen started by
        // GetAccessTokenTask. A cancel clears the tap flag, so later failures are not resolved
        // automatically.
        if (requestCode == 0) {
            if (resultCode != RESULT_OK) {
                mGoogleSignInClicked = false;
            }
            mIntentInProgress = false;

            // Token fetch is enabled again, so the next onConnected, or a direct call from a
            // connected client, can post the token.
            canRequestGoogleCode = true;
            if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
            updateGplusButton();
        }
        //Facebook
        if(callbackmanager!=null){
            // Every activity result is forwarded once a Facebook manager exists. This is how
            // LoginManager delivers its login result to the callback registered in onSocialSignIn.
            callbackmanager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        LOGD(DEBUG_TAG, "Google+ onConnected...");
        // The sign-in goal is reached, so later failures are no longer resolved automatically.
        mGoogleSignInClicked = false;
        handleGoogleConnected();
    }

    /**
     * Continues a Google+ connection. Without GET_ACCOUNTS it only requests the permission, and
     * onRequestPermissionsResult calls back here when it is granted and the client is still
     * connected. With the permission, it posts a token at most once per sign-in, when the profile
     * and account name exist.
     */
    private void handleGoogleConnected() {
        // Google+
        Person userGooglePlusProfile = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this, PERMISSIONS_ACCOUNTS,
                    REQUEST_ACCOUNTS);
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted
            if (userGooglePlusProfile != null &&
                    !TextUtils.isEmpty(Plus.AccountApi.getAccountName(mGoogleApiClient))) {
                // The profile and account name are logged only after both checks pass.
                LOGD(DEBUG_TAG, "UserId=" + userGooglePlusProfile.getId() + " userDisplayName=" +
                        userGooglePlusProfile.getDisplayName() + " email=" + Plus.AccountApi.getAccountName(mGoogleApiClient));

                // Clearing the flag before the task starts keeps repeated connects from starting a
                // second fetch.
                if (canRequestGoogleCode) {
                    canRequestGoogleCode = false;
                    new GetAccessTokenTask(this).execute(Plus.AccountApi.getAccountName(mGoogleApiClient));
                }
            }
            // Skipped while the permission request is pending, so the title can lag until the
            // grant returns here.
            updateGplusButton();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is reopened at once.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failures that arrive while a resolution activity is showing are dropped, so a second
        // resolution cannot be started on top of the first.
        if (!mIntentInProgress) {
            // Store the ConnectionResult for later usage
            mConnectionResult = connectionResult;
            if (mGoogleSignInClicked) {
                // The user has already clicked 'sign-in' so we attempt to
                // resolve all
                // errors until the user is signed in, or they cancel.
                resolveSignInError();
            }
        }
    }

    /**
     * The title follows only whether the Facebook SDK holds an access token; the server link state
     * is not consulted.
     */
    private void updateFacebookButton() {
        if (refFacebook != null) {
            if (isFacebookLoggedIn()) {
                Preference button = refFacebook.get();
                if (button != null) button.setTitle(R.string.pref_facebook_revoke);
            } else {
                // Logged out, reset state
                Preference button = refFacebook.get();
                if (button != null) button.setTitle(R.string.pref_facebook);
            }
        }
    }

    /**
     * Any current access token counts as logged in.
     */
    public boolean isFacebookLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    /**
     * Uses the current Google+ person as the sign-in test. An exception from the client is treated
     * the same as having no person, so the title falls back to the sign-in text.
     */
    private void updateGplusButton() {
        LOGD(DEBUG_TAG, "Google+ update button...");
        if (refGplus != null) {

            Person gPerson = null;
            try {
                gPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
            } catch (Exception e) {
                // ignore
            }

            if (gPerson != null) {
                LOGD(DEBUG_TAG, "Google+ connected");
                Preference button = refGplus.get();
                if (button != null) button.setTitle(R.string.pref_google_plus_revoke);
            } else {
                // Logged out, reset state
                LOGD(DEBUG_TAG, "Google+ not logged in");
                Preference button = refGplus.get();
                if (button != null) button.setTitle(R.string.pref_google_plus);
            }
        }
    }

    /**
     * Same sign-out steps as action 2 in onSocialSignIn, followed by a title refresh even when the
     * client was not connected.
     */
    private void googleLogout() {
        if (mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect();
            LOGD(DEBUG_TAG, "Google+ logged out");
        }
        updateGplusButton();
    }

    private void facebookLogout() {
        // Clears the SDK's current token, so isFacebookLoggedIn returns false afterwards.
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onSocialRegisterButton(int signInAuthority, Preference preference) {
        switch(signInAuthority) {
            // Facebook
            case 1:
                refFacebook = new WeakReference<Preference>(preference);
                updateFacebookButton();
                break;

            // Google+
            case 2:
                refGplus = new WeakReference<Preference>(preference);
                updateGplusButton();
                break;

            default:
                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up always returns to MainActivity, whatever screen opened settings.
                NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Posts loginTypeId and the external token to the connect endpoint, with headers built from
     * the app token. When offline, it only shows a toast. On success it shows a message and
     * reports a tracking event. On a server refusal it ends the local session for that authority.
     * On a transport error it shows a generic dialog and keeps the local session.
     */
    public void sendUserExtLoginConnect(final int signInAuthority, final String externalToken, final String tookbookToken) {

        if (isOnline()) {
            final String URL = "https://api.books-service.example/v3/user/extaccount/connect";

            // Get client data
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("loginTypeId", signInAuthority);
                jsonObject.put("loginToken", externalToken);
            } catch (JSONException e) {
                LOGD(DEBUG_TAG, "JSONOBJECT ERROR EXTERNAL LOGIN CONNECT" + e.toString());
                // If the body cannot be built, nothing is sent and the progress spinner is never
                // shown.
                return;
            }

            // Log request
            WebBase.logServerRequest(URL, jsonObject.toString());

            // Create request
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL,
                    jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {

                    try {
                        // The spinner is hidden before parsing, so a JSONException below still
                        // leaves it hidden.
                        setIndeterminateProgress(false);
                        // Drops the sent token from the Google auth cache, so the next
                        // GoogleAuthUtil.getToken call does not return the same value.
                        GoogleAuthUtil.invalidateToken(getContext(), externalToken);
                        // A malformed reply throws JSONException; the catch below logs it, and no
                        // dialog is shown.
                        ServerResponse sResp = WebBase.parseServerResponse(URL, response);
                        if (sResp.isValid()) {

                            UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, R.string.message_ext_login_connect_success);
                            // Only the Facebook title is refreshed here; the Google+ title follows
                            // the client state through updateGplusButton.
                            updateFacebookButton();

                            if (signInAuthority == 2) {
                                // The tracking label is the stored user id, and the value is -1L,
                                // the same as for the other events in this file.
                                TrackerHelper.reportEvent(getActivity(), "GooglePlus", "Connect",
                                        String.valueOf(PrefUtils.getInstance().getUserIdQuick(getContext())), -1L);
                            } else if (signInAuthority == 1) {
                                TrackerHelper.reportEvent(getActivity(), "Facebook", "Connect",
                                        String.valueOf(PrefUtils.getInstance().getUserIdQuick(getContext())), -1L);
                            }

                            LOGD(DEBUG_TAG, "USER EXT LOGIN CONNECT SUCCESS");
                        } else {
                            LOGE(DEBUG_TAG, "USER EXT LOGIN CONNECT ERROR from server " + sResp.getMsg());
                            // Every server refusal ends the local social session for that
                            // authority. This keeps the app from showing an account as connected
                            // when the server did not link it. ERR_USER_HAS_LOGIN_TYPE and
                            // ERR_OTHER_USER_HAS_LOGIN only choose a specific message.
                            switch (sResp.getErr()) {
                                case WebError.ERR_USER_HAS_LOGIN_TYPE:
                                    UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, R.string.err_user_has_login_type);
                                    socialLogout(signInAuthority);
                                    return;
                                case WebError.ERR_OTHER_USER_HAS_LOGIN:
                                    UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, R.string.err_other_user_has_login);
                                    socialLogout(signInAuthority);
                                    return;
                                default:
                                    UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, sResp.getMsg());
                                    socialLogout(signInAuthority);
                                    return;
                            }
                        }
                    } catch (JSONException e) {
                        LOGE(DEBUG_TAG, "JSON ERROR USER EXT LOGIN CONNECT PARSE " + e.toString());
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // After a network or timeout failure, the local social session stays signed in
                    // even though the server never linked it.
                    LOGE(DEBUG_TAG, "USER EXT LOGIN CONNECT onErrorResponse");
                    setIndeterminateProgress(false);
                    UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, R.string.message_error_transmission);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The app token is sent in the headers, not in the JSON body.
                    return WebBase.getHttpHeaders(tookbookToken);
                }
            };
            // A 30000 ms timeout with 0 retries, so Volley sends this POST only once.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Add request to queue
            VolleyHelper.getRequestQueue().add(jsonObjectRequest);
            // Shown after enqueueing; both response listeners hide it again.
            setIndeterminateProgress(true);
        }
    }

    /**
     * Ends the local session for authority 1 (Facebook) or 2 (Google+); any other value does
     * nothing.
     */
    private void socialLogout(int signInAuthority) {
        if (signInAuthority == 1) {
            facebookLogout();
        } else if (signInAuthority == 2) {
            googleLogout();
        }
    }

    /**
     * Posts only loginTypeId to the disconnect endpoint, with the app token in the headers.
     * Callers end the local session first, so failures here only show a dialog. No progress
     * spinner is used.
     */
    public void sendUserExtLoginDisconnect(final int signInAuthority, final String tookbookToken) {

        if (isOnline()) {
            final String URL = "https://api.books-service.example/v3/user/extaccount/disconnect";

            // Get client data
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("loginTypeId", signInAuthority);
            } catch (JSONException e) {
                LOGD(DEBUG_TAG, "JSONOBJECT ERROR EXTERNAL LOGIN DISCONNECT" + e.toString());
                return;
            }

            // Log request
            WebBase.logServerRequest(URL, jsonObject.toString());

            // Create request
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL,
                    jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {

                    try {
                        ServerResponse sResp = WebBase.parseServerResponse(URL, response);
                        if (sResp.isValid()) {
                            // The value is not used, but a missing or non-boolean "data" field
                            // throws JSONException, which skips the success dialog and the
                            // tracking event.
                            response.getBoolean("data");

                            UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, R.string.message_ext_login_disconnect_success);
                            updateFacebookButton();

                            if (signInAuthority == 2) {
                                TrackerHelper.reportEvent(getActivity(), "GooglePlus", "Disconnect",
                                        String.valueOf(PrefUtils.getInstance().getUserIdQuick(getContext())), -1L);
                            } else if (signInAuthority == 1) {
                                TrackerHelper.reportEvent(getActivity(), "Facebook", "Disconnect",
                                        String.valueOf(PrefUtils.getInstance().getUserIdQuick(getContext())), -1L);
                            }

                            LOGD(DEBUG_TAG, "USER EXT LOGIN DISCONNECT SUCCESS");
                        } else {
                            LOGE(DEBUG_TAG, "USER EXT LOGIN DISCONNECT ERROR from server " + sResp.getMsg());
                            // The server's own message is shown; the local session has already
                            // ended at this point.
                            UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, sResp.getMsg());
                        }
                    } catch (JSONException e) {
                        LOGE(DEBUG_TAG, "JSON ERROR USER EXT LOGIN DISCONNECT PARSE " + e.toString());
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    LOGE(DEBUG_TAG, "USER EXT LOGIN DISCONNECT onErrorResponse");
                    // A transport failure shows only the generic dialog; nothing is retried.
                    UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, R.string.message_error_transmission);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return WebBase.getHttpHeaders(tookbookToken);
                }
            };
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Add request to queue
            VolleyHelper.getRequestQueue().add(jsonObjectRequest);
        }
    }

    /**
     * Fetches a Google token for an account name off the main thread and, when one is returned,
     * posts it through sendUserExtLoginConnect as authority 2.
     */
    private class GetAccessTokenTask extends AsyncTask<String, Void, String> {

        /**
         * The activity, passed in by handleGoogleConnected, used as the context for
         * GoogleAuthUtil.
         */
        private final Context mContext;

        public GetAccessTokenTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(String... params) {
            String accessToken = null;
            // With no account name given, the task returns null, and onPostExecute only logs an
            // error.
            if (params.length != 0) {
                String accountName = params[0];

                try {
                    String scope = "oauth2:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com:api_scope:https://www.googleapis.com/auth/plus.login";
                    // The scope string is passed unchanged to GoogleAuthUtil.getToken, and the
                    // returned value is what the server receives as the login token.
                    accessToken = GoogleAuthUtil.getToken(mContext, accountName, scope);

                } catch (UserRecoverableAuthException e) {
                    // When consent is needed, its screen is started with request code 0.
                    // onActivityResult then re-enables token fetch and reconnects, and this
                    // attempt returns null.
                    startActivityForResult(e.getIntent(), 0);
                    e.printStackTrace();
                } catch (IOException e) {
                    // IO and auth failures are only printed, and the task returns null.
                    e.printStackTrace();
                } catch (GoogleAuthException e) {
                    e.printStackTrace();
                }
            }
            return accessToken;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // TextUtils.isEmpty covers both null and "", so a failed fetch shows nothing to the
            // user and is only logged.
            if (!TextUtils.isEmpty(s)) {
                LOGD(DEBUG_TAG, "One-time-code received");
                sendUserExtLoginConnect(2, s, PrefUtils.getInstance().getTokenQuick(getContext()));
            } else {
                LOGE(DEBUG_TAG, "Error getting access token!");
            }
        }
    }

    /**
     * Returns the activity itself, so listener code can use getContext() and getActivity() as in a
     * fragment.
     */
    private Context getContext() {
        return this;
    }

    private Activity getActivity() {
        return this;
    }

    /**
     * Returns false and shows a short toast when NetworkUtils reports no connection. The send
     * methods then skip the request entirely.
     */
    private boolean isOnline() {
        boolean isOnline = true;

        if (!NetworkUtils.isOnline(this)) {
            showToast(R.string.no_wifi_or_mobile, Toast.LENGTH_SHORT);
            isOnline = false;
        }

        return isOnline;
    }

    public void showToast(int stringId, int lengthFlag) {
        Toast toast = Toast.makeText(this, getString(stringId), lengthFlag);
        toast.show();
    }

    public void removeFacebookCallback() {
    }

    /**
     * Works only because onCreate requested FEATURE_INDETERMINATE_PROGRESS before setting the
     * content view.
     */
    private void setIndeterminateProgress(boolean isVisible) {
        setProgressBarIndeterminateVisibility(isVisible);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Only the accounts request is handled. An empty result array, from a cancelled request,
        // matches neither branch and leaves the Google+ connect waiting.
        switch (requestCode) {
            case REQUEST_ACCOUNTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    // A single denied result shows an explanation with Decline and Re-try buttons.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("Accounts Permission");
                    // Set dialog message
                    alertDialogBuilder
                                .setMessage("TookBook needs permission to access the list of your accounts, " +
                                        "so you could connect them to TookBook, if you ever choose to. " +
                                        "TookBook doesn't get any account information if you accept this.")
                            .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Declining only closes the dialog. The Google+ connect that asked
                                // for the permission does not go on.
                                dialog.cancel();
                            }
                        }).setPositiveButton("Re-try", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Re-try asks for the permission again, and its result comes back
                                // to this same method.
                                ActivityCompat.requestPermissions(SettingsActivity.this, PERMISSIONS_ACCOUNTS,
                                        REQUEST_ACCOUNTS);
                            }
                        });
                    // Create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                } else if (grantResults.length == 1 && mGoogleApiClient.isConnected()) {
                    // Granted: the Google+ connect that asked for it goes on
                    handleGoogleConnected();
                }
                // A grant received after the client has disconnected does nothing here; the next
                // onConnected asks again through handleGoogleConnected.
                break;
            }
        }
    }
}
