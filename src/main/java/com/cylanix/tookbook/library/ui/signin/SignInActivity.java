/*
 * Runs the sign-in screen and the Google+ and Facebook social login flow. The screen is a
 * three-page ViewPager: sign-in, then menu, then sign-up, and it opens on the menu. The page
 * fragments report user actions back through the callback interfaces. A Google+ tap in
 * onSocialSignIn either resolves a stored connection failure or, when the client is already
 * connected, calls handleGoogleConnected. That method starts an AsyncTask which fetches an id
 * token and passes it to sendSocialLogin. The flags canRequestGoogleIdToken and
 * canRequestGoogleCode are shared by onActivityResult, handleGoogleConnected and the tasks, and
 * they decide which token is fetched next. When the server finds no user for the account and
 * autoCreateUser is set, a one-time code is fetched and sent to sendSocialCreate instead; a
 * successful login or create stores the session and hands off to MainActivity through
 * onLaunchActivity.
 */
package com.cylanix.tookbook.library.ui.signin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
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
import com.cylanix.tookbook.library.web.WebError;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the menu fragment callbacks, the social login callbacks and both Google API client
 * listeners, so the fragments and the client all report back to this one activity instance and
 * share its fields.
 */
public class SignInActivity extends ActionBarActivity implements SignInMenuFragment.Callbacks, SocialLoginUtils.SocialLoginCallbacks, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Page indexes used both by SectionsPagerAdapter.getItem and by navigation. The menu is in the
     * middle at index 1, so sign-in is one page to its left and sign-up one page to its right.
     */
    public static final int TAB_SIGN_IN = 0;
    public static final int TAB_MENU = 1;
    public static final int TAB_SIGN_UP = 2;

    private static final String DEBUG_TAG = LogUtils.makeLogTag(SignInActivity.class);

    private static final int REQUEST_STORAGE = 570;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Request code passed with PERMISSIONS_ACCOUNTS to requestPermissions.
     * onRequestPermissionsResult reacts only to this code. The permission must be granted before
     * Plus.AccountApi.getAccountName is read in this class.
     */
    private static final int REQUEST_ACCOUNTS = 422;
    private static String[] PERMISSIONS_ACCOUNTS = {
            Manifest.permission.GET_ACCOUNTS
    };

    /**
     * Server OAuth client id appended to both token scopes. The id token is then issued for the
     * server as its audience, and the one-time code can be exchanged by that server.
     */
    private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Set once a Google+ tap has started the flow. While it is true, onConnectionFailed resolves a
     * failure at once instead of only storing it.
     */
    private boolean isSignInClicked;
    /**
     * Last failed connection attempt, kept so that a later tap can resolve it. onConnected clears
     * it.
     */
    private ConnectionResult mConnectionResult;
    /**
     * True while a resolution intent is running. onConnectionFailed ignores failures during that
     * time, so no second resolution is started on top of the first.
     */
    private boolean isIntentInProgress;
    /**
     * Profile read in handleGoogleConnected. Both tasks read its id in onPostExecute, so it has to
     * be set before either task finishes.
     */
    private Person user;
    /**
     * Together with canRequestGoogleCode, this chooses what the next handleGoogleConnected call
     * fetches: an id token for login, or a one-time code for account creation. Each assignment in
     * this class sets at most one of the two to true.
     */
    private boolean canRequestGoogleIdToken;
    private boolean canRequestGoogleCode;

    /* The SectionsPagerAdapter that will provide fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every loaded fragment in memory.
     * If this becomes too memory intensive, it may be best to switch to a {@link
     * android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /* The {@link ViewPager} that will host the section contents. */
    ViewPager mViewPager;

    /**
     * Copied from onSocialSignIn. It is read when the login server reports that no user exists, to
     * choose between creating the account and only showing a message.
     */
    private boolean autoCreateUser;
    /**
     * Public so another class can set it. sendSocialCreate sends newsletterType "g" when it is
     * true; otherwise it passes null, and put with a null value removes the key from the JSON.
     */
    public boolean shouldReceiveNewsletter = false;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Shown while a login or create request is in flight and hidden again by each response or
     * error handler.
     */
    private ProgressBar progressBar;
    /**
     * Compared with the server message in sendSocialCreate. Only an exact match turns a failed
     * create into a login attempt.
     */
    private String differentAccountMessage = "A different account is already connected with these login credentials; please use that account, or disconnected them first!";

    @Override
    public void onBackPressed() {
        // Back from the sign-in or sign-up page returns to the menu. Only from the menu does it
        // leave the activity.
        if(mViewPager.getCurrentItem() != TAB_MENU) {
            mViewPager.setCurrentItem(TAB_MENU);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config is initialised before the layout is inflated, so the fragments created by the
        // pager below run after it.
        Config.init(this);
        setContentView(R.layout.activity_signin);
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.login_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Opening on the middle page lets the user page left to sign in or right to sign up, and
        // back returns here.
        mViewPager.setCurrentItem(TAB_MENU);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Google PLus login
        isSignInClicked = false;
        isIntentInProgress = false;
        // The first connection fetches an id token for login, not a one-time code.
        canRequestGoogleIdToken = true;
        canRequestGoogleCode = false;

        // Client with the Plus API and the login scope, with this activity as both listeners.
        // onStart connects it and onStop disconnects it, so every flow step below runs while the
        // activity is started.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API, Plus.PlusOptions.builder().build())
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
    }

    /**
     * Scrolls smoothly to the page a fragment asks for, which is expected to be one of the TAB
     * constants.
     */
    @Override
    public void onLoginFragmentSelected(int position) { mViewPager.setCurrentItem(position, true); }

    /**
     * Starts the target activity and then finishes this one, so back from the new screen does not
     * return to sign-in. For MainActivity it adds a flag to show user details and a string that
     * chooses what to open, such as arg_launch_nothing after a login or arg_launch_ask_is_vip
     * after a create.
     */
    @Override
    public void onLaunchActivity(Class activityClass, String whatToLaunch, boolean isSocialLogin) {
        Intent launchActivity = new Intent(this, activityClass);
        if(activityClass.equals(MainActivity.class)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("arg_launch_user_details", true);
            bundle.putString("arg_what_to_launch", whatToLaunch);
            launchActivity.putExtras(bundle);
        }

        // If normal user login ends up in MainAct then log out all social login accounts
        // because the last login was a normal one
        if(!isSocialLogin) {
            LogUtils.LOGD(DEBUG_TAG, "Zovem logout");
            facebookLogOut();
            googleLogOut();
        }

        startActivity(launchActivity);
        finish();
    }

    @Override
    public void onSocialSignIn(int signInAuthority, int action, boolean autoCreateUser) {
        // autoCreateUser flag if true sends request login, if that fails create user too,
        // if false sends request login, on failure only a message is shown
        this.autoCreateUser = autoCreateUser;
        // Only authority 2, which the tracker calls GooglePlus, is handled here. Any other
        // authority, or any action other than 1, only stores autoCreateUser.
        switch(signInAuthority) {
            case 2: // Google+
                if(1 == action) { // coming from login
                    // While the client is idle, any stored failure is resolved and the tap is
                    // remembered, so a failure reported later is also resolved at once. This step
                    // is skipped while a connection is already in progress.
                    if(!mGoogleApiClient.isConnecting()) {
                        resolveSignInError();
                        isSignInClicked = true;
                        LogUtils.LOGD(DEBUG_TAG, "Google+ log in");
                    }
                    // When the client is already connected, no onConnected call will follow. The
                    // flags are therefore reset to ask for an id token, and the flow starts here
                    // directly.
                    if(mGoogleApiClient.isConnected()) {
                        isSignInClicked = false;
                        canRequestGoogleIdToken = true;
                        canRequestGoogleCode = false;
                        handleGoogleConnected();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSocialRegisterButton(int signInAuthority, Preference preference) {}

    // Google+
    private void resolveSignInError() {
        if(mConnectionResult != null) {
            if(mConnectionResult.getErrorCode() != ConnectionResult.SUCCESS) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(mConnectionResult.getErrorCode(),
                        this, 69);
                dialog.show();
            }
            if(mConnectionResult.hasResolution()) {
                try {
                    isIntentInProgress = true;
                    // onActivityResult is being fired with the sign in request code
                    mConnectionResult.startResolutionForResult(this, 0);
                } catch (IntentSender.SendIntentException e) {
                    isIntentInProgress = false;
                    mGoogleApiClient.connect();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start triggers a connection attempt. A success calls onConnected and a failure
        // calls onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnect is only called on a connected client. A client that is still connecting is
        // left as it is.
        if(mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // Request code 0 is sign in (id token), 64897 is getting the one time code
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        LogUtils.LOGD(DEBUG_TAG, "OnActivityResult requestCode="+requestCode+" resultCode="+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two request codes the token tasks pass to startActivityForResult are handled
        // here. An accepted one sets exactly one of the two flags, so the next handleGoogleConnected
        // call repeats the step that was interrupted: 0 for the id token, 64897 for the one-time
        // code. A cancelled one sets none, so the flow stops until the next tap.
        if(requestCode == 0 || requestCode == 64897) {
            // A cancelled or failed result clears the tap, so a later connection failure is stored
            // but not resolved.
            if(resultCode != RESULT_OK) {
                isSignInClicked = false;
            }
            isIntentInProgress = false;
            if(requestCode == 0) {
                LogUtils.LOGD(DEBUG_TAG, "OnActivity resultCode==RC_SIGN_IN, setting canRequestGoogleIdToken=" + (resultCode == RESULT_OK));
                canRequestGoogleIdToken = resultCode == RESULT_OK;
                canRequestGoogleCode = false;
            }
            if(requestCode == 64897) {
                LogUtils.LOGD(DEBUG_TAG, "OnActivity resultCode==RC_GET_CODE, setting canRequestGoogleCode=" + (resultCode == RESULT_OK));
                canRequestGoogleIdToken = false;
                canRequestGoogleCode = resultCode == RESULT_OK;
            }
            // If the client is connected, the flow continues at once. If it is neither connected
            // nor connecting, it connects, and onConnected resumes the flow. While a connection is
            // in progress nothing is done here, because onConnected will call
            // handleGoogleConnected. For example, accepting consent for code 64897 leaves only
            // canRequestGoogleCode true, so the next call starts GetCodeTask.
            if(mGoogleApiClient.isConnected()) {
                handleGoogleConnected();
            } else if(!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        LogUtils.LOGD(DEBUG_TAG, "Google+ onConnected canRequestGoogleIdToken=" + canRequestGoogleIdToken+" canRequestGoogleCode="+canRequestGoogleCode);
        // The click flag is cleared so a later failure is not resolved automatically, and the
        // stored failure is dropped so a later click does not resolve it again.
        isSignInClicked = false;
        mConnectionResult = null;
        handleGoogleConnected();
    }

    /**
     * If user is already connected to wanted social account or after onActivityResult
     */
    public void handleGoogleConnected() {
        user = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

        // Check for account permissions
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_ACCOUNTS, REQUEST_ACCOUNTS);
        } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED && user != null && !TextUtils.isEmpty(Plus.AccountApi.getAccountName(mGoogleApiClient))) {
            LogUtils.LOGD(DEBUG_TAG, "UserId=" + user.getId()+" userDisplayName="+user.getDisplayName() + " email=" + Plus.AccountApi.getAccountName(mGoogleApiClient));

            if (canRequestGoogleIdToken) {
                LogUtils.LOGD(DEBUG_TAG, "canRequestGoogleIdToken was true, setting to false, calling GetIdTokenTask");
                // The flag is cleared before the task starts. A second call while the task is
                // running, such as from a reconnect, then does not start a duplicate request.
                canRequestGoogleIdToken = false;
                // Get id_token
                GetIdTokenTask getIdTokenTask = new GetIdTokenTask(this);
                getIdTokenTask.execute(Plus.AccountApi.getAccountName(mGoogleApiClient));
            }
            // Each flag assignment in this class leaves at most one flag true, so each call starts
            // at most one of the two tasks.
            if (canRequestGoogleCode) {
                LogUtils.LOGD(DEBUG_TAG, "canRequestGoogleCode was true, setting to false, calling GetCodeTask");
                canRequestGoogleCode = false;
                // Get one_time_token
                GetCodeTask getCodeTask = new GetCodeTask(this);
                getCodeTask.execute(Plus.AccountApi.getAccountName(mGoogleApiClient));
            }
        }
    }

    /**
     * Acts only while connected. It clears the default account, so the next Google+ sign-in does
     * not reuse the account chosen before, and then disconnects and reconnects the client.
     */
    private void googleLogOut() {
        if(mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect();
            LogUtils.LOGD(DEBUG_TAG, "Google+ logged out");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once. The resulting onConnected call resumes the flow with the flags as
        // they were left.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failures that arrive while a resolution is running are ignored. Otherwise the failure is
        // kept, and it is resolved at once only if the user has already tapped; if not, the next
        // tap resolves it.
        if(!isIntentInProgress) {
            mConnectionResult = connectionResult;

            if(isSignInClicked) {
                resolveSignInError();
            }
        }
    }

    // Get id_token from Google for requesting user creation or login
    private class GetIdTokenTask extends AsyncTask<String, Void, String> {

        /**
         * Context for GoogleAuthUtil.getToken. The activity passes itself.
         */
        private final Context context;

        public GetIdTokenTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            String accountName;
            if(params.length != 0) {
                accountName = params[0];
            } else {
                return null;
            }
            String idToken = null;
            // The audience:server:client_id: form asks for an id token whose audience is the
            // server client id, not an access token for use on the device.
            String scope = "audience:server:client_id:"
                    + SERVER_CLIENT_ID; // server web oauth 2.0 id
            try {
                idToken = GoogleAuthUtil.getToken(context, accountName, scope);
            } catch (UserRecoverableAuthException e) {
                LogUtils.LOGD(DEBUG_TAG, "GetIdTokenTask permissions error calling onActivityResult with RC_SIGN_IN");
                // The recovery intent is started with code 0 so onActivityResult sets
                // canRequestGoogleIdToken again once it is accepted. null is returned here, and
                // onPostExecute only logs an error.
                startActivityForResult(e.getIntent(), 0);
                // Unable to authorize the client; the user must explicitly agree to the
                // requested scopes.
                e.printStackTrace();
            } catch (IOException e) {
                // Network or server error, try later
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                // Failure. The call is not expected to ever succeed so it should not be
                // retried.
                e.printStackTrace();
            }
            return idToken;
        }

        @Override
        protected void onPostExecute(String idToken) {
            super.onPostExecute(idToken);
            if (!TextUtils.isEmpty(idToken)) {
                LogUtils.LOGD(DEBUG_TAG, "GetIdToken success calling sendSocialLogin");

                String accountId = user.getId();

                // The permission is checked again after the background work. If it is missing,
                // only the request dialog is shown and no login is sent.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_ACCOUNTS, REQUEST_ACCOUNTS);
                } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                    String accountEmail = Plus.AccountApi.getAccountName(mGoogleApiClient);
                    sendSocialLogin(2, accountId, idToken, accountEmail);
                }
            } else {
                LogUtils.LOGE(DEBUG_TAG, "Error getting id token!");
            }
        }

    }

    /**
     * Fetches a one-time server auth code for the plus.login scope and passes it to
     * sendSocialCreate. It is started from handleGoogleConnected after consent with code 64897, or
     * from sendSocialLogin when the server has no user for the account.
     */
    private class GetCodeTask extends AsyncTask<String, Void, String> {

        private final Context mContext;

        public GetCodeTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(String... params) {
            String accountName;
            if(params.length != 0) {
                accountName = params[0];
            } else {
                return null;
            }
            String oneTimeToken = null;
            // The oauth2:server:client_id: form with an api_scope asks for a one-time code that
            // the server can exchange for its own tokens.
            String scope = "oauth2:server:client_id:" + SERVER_CLIENT_ID + ":api_scope:https://www.googleapis.com/auth/plus.login";

            try {
                oneTimeToken = GoogleAuthUtil.getToken(mContext, accountName, scope);
            } catch (UserRecoverableAuthException e) {
                // Start the user recoverable action using the intent returned by
                // getIntent()
                LogUtils.LOGD(DEBUG_TAG, "GetCodeTask permissions error calling onActivityResult with RC_GET_CODE");
                // Code 64897 sends the result back through onActivityResult, which sets
                // canRequestGoogleCode once it is accepted, so the code request is retried.
                startActivityForResult(e.getIntent(), 64897);
                e.printStackTrace();
            } catch (IOException e) {
                // The fetch failed, try later
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
            }

            // Null after any caught exception or when no account name was passed, so onPostExecute
            // only logs.
            return oneTimeToken;
        }

        @Override
        protected void onPostExecute(String authCode) {
            super.onPostExecute(authCode);
            if (!TextUtils.isEmpty(authCode)) {
                LogUtils.LOGD(DEBUG_TAG, "GetCodeTask success calling sendSocialCreate");

                String accountId = user.getId();

                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_ACCOUNTS, REQUEST_ACCOUNTS);
                } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                    String accountEmail = Plus.AccountApi.getAccountName(mGoogleApiClient);
                    sendSocialCreate(2, accountEmail, null, accountId, authCode, null);
                }
            } else {
                LogUtils.LOGE(DEBUG_TAG, "Error getting one time code!");
            }
        }
    }

    // Facebook
    private void updateFacebookButton() {
    }

    /**
     * Clears the Facebook login held by LoginManager. onLaunchActivity calls it after a non-social
     * login.
     */
    private void facebookLogOut() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Offline, it only shows a toast and returns. Otherwise it posts the login type, the external
     * user id and the token, logs the request, and shows the progress bar until a response or
     * error arrives. The tracker names used below show that authority 1 is Facebook and authority
     * 2 is GooglePlus.
     */
    public void sendSocialLogin(final int signInAuthority, final String extUserId, final String extToken, final String userEmail) {
        if(isOnline()) {
            JSONObject loginJson = new JSONObject();
            try {
                loginJson.put("loginTypeId", signInAuthority); // FB or GP
                loginJson.put("userIdentifier", extUserId);
                loginJson.put("loginToken", extToken);
            } catch (JSONException e) {
                LogUtils.LOGD(DEBUG_TAG, "JSONOBJECT ERROR LOGIN" + e.toString());
                return;
            }

            WebBase.logServerRequest("https://api.shop.example/v3/user/login", loginJson.toString());


            JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST, "https://api.shop.example/v3/user/login", loginJson, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    setProgressBarVisibile(false);
                    try {
                        // The parsed response holds validity, an error code, a message and the
                        // data object. Each handler below reads only those.
                        ServerResponse response = WebBase.parseServerResponse("https://api.shop.example/v3/user/login", jsonObject);
                        if(response.isValid()) {
                            JSONObject data = response.getData();
                            // getInt and getString throw JSONException when a key is missing. The
                            // catch below only logs, so no session is stored and the screen stays
                            // as it is.
                            int responseUserId = data.getInt("userId");
                            String responseToken = data.getString("token");
                            String responseUsername = data.getString("username");

                            LogUtils.LOGD(DEBUG_TAG, "LOGIN USER SUCCESS userId="+ responseUserId);

                            // The session is saved before launching, so MainActivity starts signed
                            // in as the returned user.
                            PrefUtils.getInstance().createBasicLoginSession(responseUserId, responseUsername, responseToken, getApplicationContext());

                            // Both sync flags are cleared so that wishlist and shop data are
                            // fetched again for the user who has just signed in.
                            GlobalDataHelper.isWishlistSyncedWithServer = false;
                            GlobalDataHelper.isShopSyncedWithServer = false;

                            if (signInAuthority == 2) {
                                TrackerHelper.reportEvent(getActivity(), "GooglePlus", "Login", String.valueOf(PrefUtils.getInstance().getUserIdQuick(getContext())), -1l);
                            } else if (signInAuthority == 1) {
                                TrackerHelper.reportEvent(getActivity(), "Facebook", "Login", String.valueOf(PrefUtils.getInstance().getUserIdQuick(getContext())), -1l);
                            }

                            // isSocialLogin is true for any non-zero authority, so
                            // onLaunchActivity keeps the social sessions after a social login.
                            onLaunchActivity(MainActivity.class, "arg_launch_nothing", (signInAuthority != 0));
                        } else {// if server error
                            LogUtils.LOGE(DEBUG_TAG, "LOGIN USER ERROR from server " + response.getMsg());
                            switch (response.getErr()) {
                                case WebError.ERR_INVALID_USERNAME_PASSWORD:
                                    UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, R.string.err_invalid_username_password);
                                    break;
                                // ERR_EXTLOGIN_NO_AUTH means the social account has no user.
                                // For Google+ a one-time code is fetched, and GetCodeTask then
                                // calls sendSocialCreate. For Facebook the same token is reused
                                // directly. Without autoCreateUser only a message is shown.
                                case WebError.ERR_EXTLOGIN_NO_AUTH: // no user for this social account
                                    if (autoCreateUser) {
                                        if (signInAuthority == 2) {
                                            // Check for account permissions
                                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                                                ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_ACCOUNTS, REQUEST_ACCOUNTS);
                                            } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                                                // Get one_time_token
                                                GetCodeTask getCodeTask = new GetCodeTask(getContext());
                                                getCodeTask.execute(Plus.AccountApi.getAccountName(mGoogleApiClient));
                                            }
                                        } else if (signInAuthority == 1) {
                                            sendSocialCreate(signInAuthority, userEmail, null, extUserId, extToken, null);
                                        }
                                    } else {
                                        UIUtils.createAlertDialog(getActivity(), R.string.dialog_title_info, R.string.message_social_user_not_exist);
                                    }
                                    break;
                                default:
                                    // Any other server error shows the server's own message text.
                                    UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, response.getMsg());
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        LogUtils.LOGE(DEBUG_TAG, "JSON ERROR LOGIN PARSE " + e.toString());
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Called for transport errors and for a timeout after 30 seconds. The progress
                    // bar is hidden and a generic transmission error is shown.
                    LogUtils.LOGE(DEBUG_TAG, "User login onErrorResponse");
                    setProgressBarVisibile(false);
                    UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, R.string.message_error_transmission);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The external token and authority go into the headers as well as the body.
                    return WebBase.getHttpHeaders(extToken, signInAuthority);
                }
            };
            // 30 s timeout, no retries
            loginRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
            VolleyHelper.getRequestQueue().add(loginRequest);

            setProgressBarVisibile(true);
        }
    }

    /**
     * Authority 0 sends a username and password hash, and any other authority sends the external
     * id and token. langId and currId are always sent with the fixed value 2, and msisdn is added
     * only when it is non-empty. Offline, only the toast is shown.
     */
    public void sendSocialCreate(final int signInAuthority, final String userEmail, final String passwordHash, final String extUserId, final String extToken, final String msisdn) {
        if(isOnline()) {
            JSONObject createJson = new JSONObject();
            try {
                createJson.put("loginTypeId", signInAuthority);
                if(signInAuthority == 0) {
                    createJson.put("username", userEmail);
                    createJson.put("passhash", passwordHash);
                } else {
                    createJson.put("extUserId", extUserId);
                    createJson.put("extToken", extToken);
                }
                createJson.put("langId", 2);
                createJson.put("currId", 2);
                if(!TextUtils.isEmpty(msisdn)) {
                    createJson.put("msisdn", msisdn);
                }
                createJson.put("newsletterType", shouldReceiveNewsletter ? "g" : null);
            } catch (JSONException e) {
                LogUtils.LOGE(DEBUG_TAG, "JSONOBJECT ERROR CREATE" + e.toString());
                return;
            }

            WebBase.logServerRequest("https://api.shop.example/v3/user/create", createJson.toString());

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.shop.example/v3/user/create", createJson, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        setProgressBarVisibile(false);
                        // Any non-empty token is invalidated in GoogleAuthUtil's cache as soon as
                        // a response arrives, before parsing. A later getToken call therefore
                        // returns a new token rather than the one just used.
                        if(!TextUtils.isEmpty(extToken)) {
                            GoogleAuthUtil.invalidateToken(getContext(), extToken);
                        }

                        ServerResponse response = WebBase.parseServerResponse("https://api.shop.example/v3/user/create", jsonObject);

                        if (response.isValid()) {
                            JSONObject data = response.getData();
                            int response_user_id = data.getInt("userId");
                            String response_token = data.getString("token");
                            String responseUsername = data.getString("username");

                            LogUtils.LOGD(DEBUG_TAG, "CREATE USER SUCCESS userId=" + response_user_id);

                            if (getContext() != null) {
                                PrefUtils.getInstance().createBasicLoginSession(response_user_id, responseUsername, response_token, getContext());

                                // By default MainActivity asks about VIP status. If the response
                                // holds msisdnProfile, that profile is parsed with Gson, stored
                                // for the new user, and MainActivity opens membership renewal
                                // instead.
                                String whatToLaunch = "arg_launch_ask_is_vip";
                                if(data.has("msisdnProfile")) {
                                    Gson gson = new Gson();
                                    MsisdnProfile msisdnProfile = gson.fromJson(data.getString("msisdnProfile"), MsisdnProfile.class);

                                    DatabaseHelper.getInstance(getContext()).updateMsisdnProfile(msisdnProfile, response_user_id);

                                    whatToLaunch = "arg_launch_renew_membership";
                                }
                                GlobalDataHelper.isWishlistSyncedWithServer = false;
                                GlobalDataHelper.isShopSyncedWithServer = false;

                                if (signInAuthority == 2) {
                                    TrackerHelper.reportEvent(getActivity(), "GooglePlus", "Connect", String.valueOf(response_user_id), -1l);
                                } else if (signInAuthority == 1) {
                                    TrackerHelper.reportEvent(getActivity(), "Facebook", "Connect", String.valueOf(response_user_id), -1l);
                                }

                                // Social creates pass true, so the social sessions survive the
                                // handoff to MainActivity.
                                onLaunchActivity(MainActivity.class, whatToLaunch, (signInAuthority != 0));
                            }
                        } else {
                            LogUtils.LOGE(DEBUG_TAG, "CREATE USER ERROR from server " + jsonObject.toString());
                            if(getContext() != null) {
                                // Three known error codes map to fixed messages. Every other code
                                // goes to the default branch.
                                switch (response.getErr()) {
                                    case WebError.ERR_CONNECT_FB_FAIL:
                                        UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, R.string.err_connect_fb_fail);
                                        break;
                                    case WebError.ERR_CONNECT_GP_FAIL:
                                        UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, R.string.err_connect_gp_fail);
                                        break;
                                    case WebError.ERR_EXTACC_NO_EMAIL: // no e-mail supplied for external account
                                        UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, R.string.err_extacc_no_email);
                                        break;
                                    default:
                                        // The message starts as the server text. It is replaced by
                                        // data.msisdn when that key exists, and then by the
                                        // already-used string when data has username, so the later
                                        // check wins. For example, data holding both keys shows
                                        // the already-used string.
                                        String displayMessage = response.getMsg();
                                        JSONObject data = response.getData();
                                        if(data != null) {
                                            if(data.has("msisdn")) {
                                                displayMessage = data.getString("msisdn");
                                            }
                                            if(data.has("username")) {
                                                displayMessage = getString(R.string.message_error_social_already_used);
                                            }
                                        }
                                        // Only a message equal to differentAccountMessage,
                                        // character for character, makes the create fall back to
                                        // a login: type 1 with the same token, or for Google+
                                        // type 2 through a new id token (its login takes that,
                                        // not the one-time code). Any other message is shown to
                                        // the user.
                                        if(displayMessage.equals(differentAccountMessage) && signInAuthority == 2) {
                                            new GetIdTokenTask(getContext()).execute(userEmail);
                                        } else if(displayMessage.equals(differentAccountMessage)) {
                                            sendSocialLogin(1, extUserId, extToken, userEmail);
                                        } else {
                                            UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, displayMessage);
                                        }
                                        break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A missing key in a valid response lands here and shows a
                        // corrupted-response message instead of signing in.
                        UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, R.string.message_error_response_corrupted);
                        LogUtils.LOGE(DEBUG_TAG, "JSON ERROR LOGIN PARSE " + e.toString());
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LogUtils.LOGE(DEBUG_TAG, "User login onErrorResponse");
                    if(getContext() != null) {
                        setProgressBarVisibile(false);
                        UIUtils.createAlertDialog(getContext(), R.string.dialog_title_info, R.string.message_error_transmission);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The create request sends no token in its headers, unlike the login request.
                    return WebBase.getHttpHeaders(null);
                }
            };
            // 30 s timeout, no retries
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
            VolleyHelper.getRequestQueue().add(jsonObjectRequest);

            setProgressBarVisibile(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the menu key, so it does nothing on this screen.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Inside the anonymous listeners, this refers to the listener object. These helpers give the
     * listeners the activity instead.
     */
    private Context getContext() { return this; }

    private Activity getActivity() { return this; }

    /**
     * Shows a toast when there is no connection, so callers can simply return without sending
     * anything.
     */
    private boolean isOnline() {
        boolean result = false;
        if(!NetworkUtils.isOnline(this)) {
            showToast(R.string.no_wifi_or_mobile, Toast.LENGTH_SHORT);
        } else {
            result = true;
        }

        return result;
    }

    public void showToast(int stringResource, int duration) {
        Toast toast = Toast.makeText(this, getString(stringResource), duration);
        toast.show();
    }

    /**
     * INVISIBLE keeps the bar's layout space, so the views around it do not shift when it toggles.
     * A layout without the bar is tolerated.
     */
    private void setProgressBarVisibile(boolean isVisible) {
        if(progressBar != null) {
            if(isVisible)
                progressBar.setVisibility(View.VISIBLE);
            else
                progressBar.setVisibility(View.INVISIBLE);
        }
    }

    // Called when user respond to system permissions request
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Reacts only to a single denied result for the accounts request. A grant does nothing
        // here, so the Google flow resumes on the next connect or tap. An empty result array, as
        // for an interrupted request, is ignored.
        if (requestCode == REQUEST_ACCOUNTS) {
            if (grantResults.length == 1
                    && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Permission was not granted, display error dialog

                // Permission not granted, create a dialog explaining the use of the accounts permission
                // and offer the option to request it again.
                // android.support.v7.app.AlertDialog is Toolbar compatible
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());

                // set title
                alertDialogBuilder.setTitle(R.string.acc_permissions_title);

                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.acc_permissions)
                        .setNegativeButton(R.string.permission_decline, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton(R.string.permission_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Asks again with the same request code, so another denial shows
                                // this dialog again.
                                ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_ACCOUNTS, REQUEST_ACCOUNTS);
                            }
                        }); // dismiss on negative or back button pressed

                // create alert dialog
                android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when it first needs a page and keeps the fragment
     * afterwards. A count of 3 limits positions to 0 to 2, which the switch covers with its three
     * TAB cases.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public android.support.v4.app.Fragment getItem(int i) {
            android.support.v4.app.Fragment fragment;
            // Create the fragment for the given position
            switch (i) {
                case TAB_SIGN_IN:
                    fragment = new SignInFragment();
                    break;
                case TAB_MENU:
                    fragment = new SignInMenuFragment();
                    break;
                case TAB_SIGN_UP:
                    fragment = new SignUpFragment();
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        // ViewPager with three pages
        @Override
        public int getCount() {
            return 3;
        }
    }


}
