/*
 * Keeps the reader's settings and the signed-in user's state behind one lazily created shared
 * instance. Reader settings such as theme, zoom, margin, font, brightness, rotation lock and
 * payment details are read and written in the app's default SharedPreferences, and each access
 * first runs initPrefs to obtain that handle. The login session and subscription are cached in
 * instance fields and loaded from, or written through to, DatabaseHelper. sendUserShortInfo
 * refreshes the cached session from a server call over Volley and may call logout. Static helpers
 * build a per-install device id, which feeds getDecryptionKey, and derive book file paths from an
 * epublib Book.
 */
package com.cylanix.tookbook.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.cylanix.tookbook.library.Config;
import com.cylanix.tookbook.library.R;
import com.cylanix.tookbook.library.data.ServerResponse;
import com.cylanix.tookbook.library.data.UserShortInfo;
import com.cylanix.tookbook.library.data.subscriptions.PaymentDetails;
import com.cylanix.tookbook.library.database.SubscriptionEntry;
import com.cylanix.tookbook.library.database.UserDetailsEntry;
import com.cylanix.tookbook.library.ui.signin.SignInActivity;
import com.cylanix.tookbook.library.web.WebBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nl.siegmann.epublib.domain.Book;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setting values live in SharedPreferences, while the session and subscription caches live in the
 * instance, so callers must go through getInstance to share one cache.
 */
public class PrefUtils
{
    public static final String COLOR_GREEN = "#59efa4";
    public static final String COLOR_ORANGE = "#f58511";
    public static final String COLOR_PURPLE = "#d456db";
    public static final String COLOR_RED = "#c60000";
    public static final String COLOR_SEEKBAR_ACTIVITY = "#ffff2b";
    public static final String COLOR_YELLOW = "#ffe948";

    /**
     * These are fallbacks returned by the getters when a key has never been written. They are
     * static but not final, so assigning one changes the default for every later read.
     */
    public static int DEFAULT_THEME = 0;
    public static int DEFAULT_MARGIN = 60;
    public static int DEFAULT_FONT = 0;
    public static int DEFAULT_BRIGHTNESS = 50;
    public static int DEFAULT_ZOOM = 290;


    public static final String PREF_HIGHLIGHT_EXTRA = "highlightItems";
    public static final String PREF_NOTE_EXTRA = "noteItems";

    public static final String PREF_BRIGHTNESS = "pref_brightness";
    public static final String PREF_MARGIN = "pref_margin";
    public static final String PREF_ZOOM = "pref_zoom";
    public static final String PREF_FONT_SIZE = "pref_font_size";
    public static final String PREF_FONT = "pref_font";
    public static final String PREF_FONT_SPEEDREADING = "pref_font_speedreading";
    public static final String PREF_SPEED_READ_INDEX = "pref_speed_read_index";
    public static final String PREF_LOCK_ROTATION = "pref_lock_rotation";
    public static final String PREF_BOOK_ID = "pref_book_id";
    public static final String PREF_PUBLIC_HIGHLIGHTS ="pref_public_highlights";
    public static final String PREF_WIFI_ONLY ="pref_wifi_only";
    /**
     * The three margin presets. PREF_MARGIN_NORMAL equals DEFAULT_MARGIN, so a margin that was
     * never set reads as the normal preset.
     */
    public static final int PREF_MARGIN_WIDE = 120;
    public static final int PREF_MARGIN_NORMAL = 60;
    public static final int PREF_MARGIN_NARROW = 30;

    public static final int DEFAULT_SEARCH_SIZE = 15;
    public static final int DEFAULT_LAZY_LOAD_SIZE = 15;
    public static final int DEFAULT_FONT_SPEEDREADING=2;


    /**
     * Holds the device id for the life of the process once id() has loaded or created it, so the
     * preferences file is read at most once per process.
     */
    private static String uniqueID = null;
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static final String PREF_LIBRARY_REPORT_ERR_COUNT = "pref_library_err_count";
    private static final String PREF_BOOK_INTERVAL = "PREF_BOOK_INTERVAL";
    private static final String PREF_PAGE_INTERVAL = "PREF_PAGE_INTERVAL";
    private static final String PREF_SIGN_IN_TEXT = "PREF_SIGN_IN";
    private static final String PREF_RENEW_MEMBERSHIP_TEXT = "PREF_RENEW_MEMBERSHIP";
    private static final String PREF_THEME = "pref_theme";
    private static final String PREF_FONT_INDEX = "pref_font_index";

    private  static  final String DEBUG_TAG = "PREF_UTILS";
    private static final String PREF_PAYMENT_ID = "pref_payment_id";
    private static final String PREF_PAYMENT_TOKEN = "pref_payment_token";
    private static final String PREF_SHOW_PROXY_WARNING ="pref_show_proxy_warning";

    private static final double DEFAULT_FONT_SIZE=24;
    private static final int DEFAULT_FONT_INDEX=4;

    /**
     * Created on the first call to getInstance and never cleared afterwards.
     */
    private static PrefUtils mInstance;
    /**
     * Null until the first initPrefs call. After that it holds the handle from the first Context
     * passed in. The default preferences file is per package, so any later Context would resolve
     * to the same file.
     */
    private SharedPreferences mPreferences;



    //<editor-fold desc="Book Directory Locations">
    private static String booksFolderName = "Books";
    /**
     * Evaluated once when the class loads, from the external storage root and the app name, so the
     * result is a fixed path for the whole process.
     */
    public static final String booksFolderLocation = Environment.getExternalStorageDirectory() + "/" + Config.getAppName() + "/" + booksFolderName;

    public static final String ePubLocation = Environment.getExternalStorageDirectory() + "/" + Config.getAppName();


    /**
     * Built from exactly the same expression as ePubLocation, so both constants hold the same
     * path.
     */
    public static final String ePubLocationExternal = Environment.getExternalStorageDirectory() + "/" + Config.getAppName();
    //</editor-fold>


    private UserDetailsEntry loginSession;

    /**
     * Cache for getUserSubscription and setUserSubscription. logout resets it to null so that the
     * next read goes back to the database.
     */
    private SubscriptionEntry userSubscription;
    private boolean reloadCategoryProgeny = false;


    /**
     * Public, so it is possible to build an instance that bypasses getInstance. Such an instance
     * keeps its own session and subscription caches, separate from the shared one.
     */
    public PrefUtils()
    {
    }

    /**
     * Creates the instance lazily on the first call. Every later call returns the same object, so
     * state cached on it is shared by all callers.
     */
    public static PrefUtils getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new PrefUtils();
        }
        return mInstance;
    }

    /**
     * Synchronized on the class so that two threads cannot each generate and store a different
     * UUID. The id is read from its own preferences file, named PREF_UNIQUE_ID, not from the
     * default preferences, so it is stored apart from the reader settings.
     */
    public synchronized static String id(Context context) {
        if (TextUtils.isEmpty(uniqueID)) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            // A null or empty stored value is treated the same as a missing one and leads to a new
            // UUID.
            uniqueID = prefs.getString(PREF_UNIQUE_ID, null);
            if (TextUtils.isEmpty(uniqueID)) {
                // fall back to generate new UUID
                uniqueID = UUID.randomUUID().toString();

                // save it
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                // commit writes synchronously before any file is deleted, so the new id is already
                // stored on disk by the time the folder is cleared.
                editor.commit();

                // a new id means files stored under the old one are no longer usable
                File appDir = new File(Config.getAppLibraryDir());
                LogUtils.LOGD(DEBUG_TAG,"APP FOLDER IS " + appDir.getPath());
                if(appDir.exists())
                {
                    LogUtils.LOGD(DEBUG_TAG,"DELETING APP FOLDER CONTENTS");
                    if(appDir.isDirectory())
                    {
                        // Only the direct children of the library folder are visited. File.delete
                        // does not recurse, so it removes files and empty subdirectories but
                        // leaves non-empty subdirectories in place.
                        String[] children = appDir.list();
                        for (int i = 0; i < children.length; i++)
                        {
                            File file = new File(appDir, children[i]);
                            file.delete();

                        }
                    }
                }
            }

        }
        return uniqueID;
    }

    public boolean isWifiOnly(Context context){
        // Every accessor calls initPrefs first, so any method can be the first one used without a
        // separate setup call.
        initPrefs(context);
        return mPreferences.getBoolean( PREF_WIFI_ONLY, false );
    }

    public boolean isLockRotation(Context context){
        initPrefs(context);
        return mPreferences.getBoolean( PREF_LOCK_ROTATION, false );
    }

    public void setIsLockRotation( Context context, boolean value ){
        initPrefs(context);

        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putBoolean( PREF_LOCK_ROTATION, value );
        // Every setter uses commit, which writes to disk on the calling thread before returning.
        // The boolean result of commit is ignored throughout.
        prefs.commit();
    }

    public boolean isPublicHighlights(Context context){
        initPrefs(context);
        return mPreferences.getBoolean( PREF_PUBLIC_HIGHLIGHTS, false );
    }

    public void setPublicHighlights( Context context, boolean value ){
        initPrefs(context);

        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putBoolean( PREF_PUBLIC_HIGHLIGHTS, value );
        prefs.commit();
    }

    public void setBookReadingThreshold( Context context, int interval ){
        initPrefs(context);

        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putInt(PREF_BOOK_INTERVAL, interval);
        prefs.commit();
    }

    public int getBookReadingThreshold( Context context ){
        initPrefs(context);
        // When the key has never been written this returns 15 * 1000 = 15000.
        // getPageReadingThreshold uses the same default under a separate key.
        return mPreferences.getInt(PREF_BOOK_INTERVAL, 15 * 1000 );
    }

    public int getPageReadingThreshold( Context context ){
        initPrefs(context);
        return mPreferences.getInt(PREF_PAGE_INTERVAL, 15 * 1000);
    }

    public void setPageReadingThreshold(Context context, int interval){
        initPrefs(context);

        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putInt(PREF_PAGE_INTERVAL, interval);
        prefs.commit();
    }

    public void setBottomBarSignInText(Context context, String signInText){
        initPrefs(context);

        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putString(PREF_SIGN_IN_TEXT, signInText);
        prefs.commit();
    }

    public String getBottomBarSignInText(Context context ){
        initPrefs(context);
        // When the key has never been written, the fallback is the localized string resource, so
        // the text follows the device language until a server value is stored.
        return mPreferences.getString(PREF_SIGN_IN_TEXT, context.getString(R.string.bottom_bar_login));
    }

    public void setBottomBarRenewMembershipText(Context context, String renewMembershipText ){
        initPrefs(context);

        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putString(PREF_RENEW_MEMBERSHIP_TEXT, renewMembershipText );
        prefs.commit();
    }

    public String getBottomBarRenewMembershipText( Context context){
        initPrefs(context);
        return mPreferences.getString(PREF_RENEW_MEMBERSHIP_TEXT, context.getString(R.string.bottom_bar_renew));
    }

    public int getThemeIndex( Context context ){
        initPrefs(context);
        // Reads the same PREF_THEME key as getTheme, so the two methods always return the same
        // value.
        return mPreferences.getInt(PREF_THEME, DEFAULT_THEME);
    }

    public int getSpeedReadIndex( Context context ){
        initPrefs(context);
        // The default is DEFAULT_FONT_INDEX (4), the same constant getFontIndex uses, even though
        // the value is stored under its own key.
        return mPreferences.getInt(PREF_SPEED_READ_INDEX, DEFAULT_FONT_INDEX);
    }

    public void setSpeedReadIndex( Context context,int indexValue ){
        initPrefs(context);
        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putInt( PREF_SPEED_READ_INDEX, indexValue );
        prefs.commit();
    }

    public int getFontIndex( Context context ){
        initPrefs(context);
        int index = mPreferences.getInt(PREF_FONT_INDEX, DEFAULT_FONT_INDEX);
        // Clamps negative values to 0 on read. For example, a stored -3 is returned as 0.
        // setFontIndex applies the same clamp on write.
        index= (index<0)? 0: index;
        return index;
    }

    public void setFontIndex( Context context,int indexValue ){
        initPrefs(context);
        SharedPreferences.Editor prefs = mPreferences.edit();
        indexValue= (indexValue<0)? 0 : indexValue;
        prefs.putInt( PREF_FONT_INDEX, indexValue );
        prefs.commit();
    }

    public double getFontSize( Context context ){
        initPrefs( context );
        // SharedPreferences cannot store a double, so the size is kept as the long bit pattern of
        // the double and converted back here. A stored 18.5 reads back as 18.5.
        double size = Double.longBitsToDouble( mPreferences.getLong( PREF_FONT_SIZE, Double.doubleToLongBits( DEFAULT_FONT_SIZE ) ) );
        // Any size below 6 falls back to 24. For example, a stored 4.0 returns 24.0, while 6.0 is
        // returned unchanged.
        size = ( size<6 )? DEFAULT_FONT_SIZE : size;
        return size;
    }

    public void setFontSize( Context context, double sizevalue ){
        initPrefs( context );

        SharedPreferences.Editor prefs = mPreferences.edit();

        // Writes the raw bit pattern of the value, so getFontSize decodes exactly the double that
        // was passed in.
        prefs.putLong(PREF_FONT_SIZE, Double.doubleToRawLongBits(sizevalue));
        prefs.commit();
    }

    public double getFontSpeedreading( Context context ){
        initPrefs( context );
        // The value is stored as an int and widened to double on return. The default of 2 comes
        // back as 2.0.
        return mPreferences.getInt( PREF_FONT_SPEEDREADING, DEFAULT_FONT_SPEEDREADING);
    }

    public void setFontSpeedreading( Context context, int speedReading ){
        initPrefs( context );

        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putInt(PREF_FONT_SPEEDREADING, speedReading);
        prefs.commit();
    }

    public boolean hideProxyWarning(Context context ){
        initPrefs( context );
        // Reads and writes the key named for showing the proxy warning. The value returned here is
        // exactly what setHideProxyWarning stored, and it is false when the key is unset.
        return mPreferences.getBoolean( PREF_SHOW_PROXY_WARNING, false );
    }

    public void setHideProxyWarning( Context context, boolean value ){
        initPrefs( context );

        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putBoolean( PREF_SHOW_PROXY_WARNING, value);
        prefs.commit();
    }

    public int getLibraryReportErrorCount(Context context){
        initPrefs(context);
        return mPreferences.getInt( PREF_LIBRARY_REPORT_ERR_COUNT, 0 );
    }

    public void setLibraryReportErrorCount(Context context, int errCount ){
        initPrefs(context);

        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putInt( PREF_LIBRARY_REPORT_ERR_COUNT, errCount);
        prefs.commit();
    }

    public PaymentDetails getPaymentDetails( Context context ){
        initPrefs( context );
        // -1 and an empty token act as the "no payment" markers, and both are also the fallbacks
        // when the keys are missing.
        int paymentId = mPreferences.getInt( PREF_PAYMENT_ID, -1 );
        String paymentToken = mPreferences.getString(PREF_PAYMENT_TOKEN, "");

        // Real details are returned only when both parts are present. For example, an id of 7 with
        // an empty token yields (-1, "").
        if(paymentId!=-1 && !TextUtils.isEmpty( paymentToken ) ){
            return new PaymentDetails(paymentId, paymentToken);
        }
        return new PaymentDetails(-1, "");
    }

    public void setPaymentDetails( Context context, PaymentDetails paymentDetails ){
        initPrefs( context );
        SharedPreferences.Editor prefs = mPreferences.edit();

        // Passing null stores the two marker values, so getPaymentDetails then returns (-1, "").
        if(paymentDetails == null ){
            prefs.putInt( PREF_PAYMENT_ID, -1 );
            prefs.putString( PREF_PAYMENT_TOKEN, "" );
        }else {
            prefs.putInt( PREF_PAYMENT_ID, paymentDetails.getPaymentId() );
            prefs.putString( PREF_PAYMENT_TOKEN, paymentDetails.getPaymentToken() );
        }

        prefs.commit();

    }

    /**
     * Not synchronized. Concurrent first calls may each assign the handle, but both resolve to the
     * default preferences of the same package.
     */
    private void initPrefs(Context context)
    {
        if (mPreferences == null)
        {
            mPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
        }
    }

    /**
     * Builds a fresh entry holding only the user id, name and token, replaces the cached session
     * with it, and inserts the entry as a database row. All other session fields keep the defaults
     * of UserDetailsEntry.
     */
    public void createBasicLoginSession(int userId, String userName, String token, Context context){
        loginSession = new UserDetailsEntry();
        loginSession.setUserId( userId );
        loginSession.setUsername( userName );
        loginSession.setToken( token );

        DatabaseHelper.getInstance( context ).insertUserDetailsEntry(loginSession);
    }

    public void updateLoginSession(UserDetailsEntry session, Context context) {
        if(context == null)
            return;

        // Loads the session from the database when nothing is cached yet, because the token to
        // keep is taken from the cached entry.
        if(loginSession == null)
            getLoginSession( context );
        // Signed out meanwhile: there is no session to update.
        if(loginSession == null)
            return;

        // The incoming session takes the current token, so a profile update from elsewhere never
        // replaces or clears the token. The session argument must be non-null.
        session.setToken( loginSession.getToken() );
        loginSession = session;
        DatabaseHelper.getInstance( context ).updateUserDetailsEntry( loginSession );
    }

    public void sendUserShortInfo( final Context context, final Runnable onFinished ){
        // Does nothing when the device is offline or no session with a token exists. Passing false
        // means the user is never sent to the sign-in screen from here.
        if( NetworkUtils.isOnline( context ) && isLoggedIn( context, false ) ) {

            WebBase.logServerRequest( "https://sapp.reader.example/v3/user/shortinfo", "Empty request" );

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    com.android.volley.Request.Method.GET, "https://sapp.reader.example/v3/user/shortinfo",
                    new com.android.volley.Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                // The response is wrapped into a ServerResponse. Its validity
                                // decides between updating the local profile and logging out.
                                ServerResponse serverResponse = WebBase.parseServerResponse( "https://sapp.reader.example/v3/user/shortinfo", jsonObject );

                                if ( serverResponse.isValid() ) {
                                    Gson gson = new Gson();
                                    UserShortInfo userShortInfo = gson.fromJson( serverResponse.getData().toString(), UserShortInfo.class );
                                    if ( userShortInfo.getSubscription() != null ) {
                                        // The new status is written to the cached session.
                                        // setUserSubscription then updates or inserts the
                                        // subscription row, and isSubscriptionActive reads this
                                        // status later.
                                        getLoginSession( context ).setSubscriStatus( userShortInfo.getSubscription().getSubscriptionStatus() );
                                        setUserSubscription(context, userShortInfo.getSubscription());
                                    }
                                    // When the returned external accounts differ from the
                                    // session's value, the database row is updated and the session
                                    // takes the array form of the list.
                                    if ( userShortInfo.getExternalAccounts() != loginSession.getConnectedExternalLogins() ){
                                        DatabaseHelper.getInstance( context ).updateExternalLogins( userShortInfo.getExternalAccounts(), loginSession.getUserId() );
                                        loginSession.setConnectedExternalLogins(userShortInfo.getExternalAccountsArray());
                                    }
                                    DatabaseHelper.getInstance( context ).updateMsisdnProfile( userShortInfo.getMsisdnProfile(), loginSession.getUserId() );
                                    loginSession.setMsisdnProfile( userShortInfo.getMsisdnProfile() );
                                    GlobalDataHelper.setWaitingNotifications( userShortInfo.getWaitingNotifications() );
                                    LogUtils.LOGD( "UserShortInfo", "USER SHORT INFO SUCCESS" );
                                }
                                else {
                                    LogUtils.LOGE( "UserShortInfo", "USER SHORT INFO ERROR from server " + serverResponse.getMsg() );
                                    // A server-side rejection clears the stored user, which makes
                                    // isLoggedIn return false from then on.
                                    logout( context );
                                }
                                // Runs after both valid and rejected responses. It does not run
                                // when parsing throws JSONException or when the request fails in
                                // transport, because that path only logs.
                                if( onFinished != null )
                                    onFinished.run();
                            } catch (JSONException e) {
                                LogUtils.LOGE( "UserShortInfo", "JSON ERROR USER SHORT INFO PARSE " + e.toString() );
                            }
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            LogUtils.LOGE( "UserShortInfo", "TRANSMISSION ERROR - USER SHORT INFO - " + volleyError.toString() );
                        }
                    } )
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Headers are built when the request is sent, from the token available at that
                    // moment. If the user has logged out by then, getTokenQuick returns null.
                    return WebBase.getHttpHeaders( getInstance().getTokenQuick( context ) );
                }
            };

            // The request is queued asynchronously and the method returns at once. Both listeners
            // are invoked later by the queue.
            VolleyHelper.getRequestQueue().add( jsonObjectRequest );
        }
    }

    /**
     * Clears the stored user row, the cached session and subscription and the in-memory book list.
     */
    public void logout(Context context)
    {
        // Only the user row and the in-memory caches are cleared. Reader settings in
        // SharedPreferences and the device id from id() are left as they are.
        DatabaseHelper.getInstance( context ).deleteAllUserDetailsEntry();

        loginSession = null;
        userSubscription = null;

        GlobalDataHelper.setUserBooks( new ArrayList<>() );
    }

    /**
     * Reads the database only while nothing is cached, so after logout the next call runs the
     * query again. It returns null when no user row exists.
     */
    public UserDetailsEntry getLoginSession(Context context) {
        if(loginSession == null)
            loginSession = DatabaseHelper.getInstance( context ).getUserDetailsEntry();
        return loginSession;
    }

    /**
     * Returns 1. The two constants are static final ints, so declaring them below this method does
     * not affect the value returned.
     */
    public static int getDefaultLang(){return LANG_CROATIAN;}
    private static final int LANG_ENGLISH = 2;
    private static final int LANG_CROATIAN = 1;

    /**
     * A user counts as logged in only when a session exists and its token is non-empty. A row
     * without a token counts as logged out.
     */
    public boolean isLoggedIn( Context context, boolean redirectToLogin )
    {
        getLoginSession(context);
        if(loginSession != null && !TextUtils.isEmpty( loginSession.getToken() )){
            return true;
        }

        // Starts the sign-in screen through the given context only when asked to, and false is
        // returned in either case.
        if(redirectToLogin) {
            Intent loginIntent = new Intent(context, SignInActivity.class);
            context.startActivity(loginIntent);
        }
        return false;
    }

    /**
     * userId is used only when the cache is empty. Once an entry is cached, it is returned
     * whatever id is passed in.
     */
    public SubscriptionEntry getUserSubscription(Context context, int userId){
        if( userSubscription == null ){
            SubscriptionEntry subscriptionEntry = DatabaseHelper.getInstance( context ).getSubscriptionEntries( userId );
            userSubscription = subscriptionEntry;
        }
        return userSubscription;
    }

    public void setUserSubscription(Context context, SubscriptionEntry subscriptionEntry){
        // A cached entry with a real database id (not -1) means a row already exists. The new
        // entry takes that id so that the row is updated instead of duplicated.
        if( this.userSubscription != null && this.userSubscription.getId() != -1 ){
            subscriptionEntry.setId( this.userSubscription.getId() );
            DatabaseHelper.getInstance( context ).updateSubscriptionEntry( subscriptionEntry );
        }
        else {
            DatabaseHelper.getInstance( context ).insertSubscriptionEntry( subscriptionEntry );
        }
        this.userSubscription = subscriptionEntry;
    }

    public boolean isSubscriptionActive(Context context) {
        getLoginSession( context );
        if (loginSession != null && !TextUtils.isEmpty(loginSession.getToken()))
        {
            // Active means the session's status string equals "a". A null or empty status, or any
            // other value, returns false.
            return !TextUtils.isEmpty(loginSession.getSubscriStatus()) && loginSession.getSubscriStatus().equals("a");

        }
        else
        {
            LogUtils.LOGD(DEBUG_TAG, "isSubscription active - not logged in, token is empty");
        }

        return false;
    }

    public String getTokenQuick(Context context){
        // isLoggedIn has already loaded loginSession and checked the token, which is why the
        // direct field access that follows cannot see a null session.
        if(isLoggedIn( context, false ) && !TextUtils.isEmpty( loginSession.getToken() ))
            return loginSession.getToken();
        return null;
    }

    public int getUserIdQuick(Context context){
        if(isLoggedIn( context, false ) && loginSession.getUserId() != -1)
            return loginSession.getUserId();

        return -1;
    }

    public String getUserNameQuick(Context context){
        if(isLoggedIn( context, false ) && !TextUtils.isEmpty( loginSession.getUsername() ) )
            return loginSession.getUsername();
        return null;
    }

    public int getUserLanguageQuick( Context context){
        if(isLoggedIn(context,false)){
            return loginSession.getLangId();
        }
        return -1;
    }

    /**
     * The key joins the user name, the device id and the book id as text. A different user name or
     * a freshly generated device id therefore produces a different key for the same book.
     */
    public String getDecryptionKey(final Context context, final int bookGuid )
    {
        return getUserNameQuick( context ) + id( context ) + String.valueOf( bookGuid );
    }

    public String getApplicationLanguage(Context context){
        String locale = Locale.getDefault().getLanguage();
        // Only the device language matters and the context is not used. "hr" maps to "1", and
        // every other language maps to "2".
        return (locale.equals("hr"))? "1" : "2";
    }


    public ArrayList<Integer> getBookLanguages(Context context) {
        // Read straight from the default preferences without initPrefs, which is the same file the
        // other accessors use.
        Set<String> set_lang_ids = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("pref_book_language", null);
        ArrayList<Integer> list_lang_ids = null;
        // No stored set gives the single-element list [-1]. A stored set gives one Integer per
        // entry in the set's iteration order, and an entry that is not numeric makes
        // Integer.valueOf throw NumberFormatException.
        if (set_lang_ids == null){
            list_lang_ids = new ArrayList<Integer>(1);
            list_lang_ids.add(-1);
        }
        else {
            list_lang_ids = new ArrayList<Integer>(set_lang_ids.size());
            for (String lang_id : set_lang_ids) {
                list_lang_ids.add(Integer.valueOf(lang_id));
            }
        }
        return list_lang_ids;
    }


    public void setReloadCategoryProgeny(Context context, boolean reloadCategoryProgeny){
        initPrefs(context);
        SharedPreferences.Editor prefs = mPreferences.edit();
        // The flag is stored in preferences under a literal key. The instance field of the same
        // name is neither read nor written by these accessors.
        prefs.putBoolean("reloadCategoryProgeny", reloadCategoryProgeny);
        prefs.commit();
    }
    public boolean getReloadCategoryProgeny(Context context){
        initPrefs(context);
        return mPreferences.getBoolean("reloadCategoryProgeny", false);
    }


    /**
     * Returns book folder name as substring from opf href file.
     *
     * @param book
     * @return book folder name as substring from opf href file.
     */
    public String getBookFolderFromOpf(Book book) {
        String booksFolder = "";
        if(book.getOpfResource().getHref().contains("/")) {
            // Keeps everything up to and including the last slash of the OPF href. For example,
            // "OEBPS/content.opf" gives "OEBPS/" and "content.opf" gives "".
            booksFolder = book.getOpfResource().getHref().substring(0, book.getOpfResource().getHref().lastIndexOf("/")) + "/";
        }
        return booksFolder;
    }

    /**
     * Sets default theme
     *
     * @param theme
     */
    public void setTheme(Context context, int theme) {
        initPrefs(context);
        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putInt(PREF_THEME, theme);
        prefs.commit();
    }

    /**
     * Returns default theme
     * @return theme
     */
    public int getTheme(Context context) {
        initPrefs(context);
        return mPreferences.getInt(PREF_THEME, DEFAULT_THEME);
    }


    /**
     * Sets default zoom
     *
     * @param zoom
     */
    public void setZoom(Context context, int zoom) {
        initPrefs(context);
        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putInt(PREF_ZOOM, zoom);
        prefs.commit();
    }

    /**
     * Returns default zoom
     *
     * @return zoom
     */
    public int getZoom(Context context) {
        initPrefs(context);
        return mPreferences.getInt(PREF_ZOOM, DEFAULT_ZOOM);
    }

    /**
     * Sets default margin
     *
     * @param margin
     */
    public void setMargin(Context context, int margin) {
        initPrefs(context);
        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putInt(PREF_MARGIN, margin);
        prefs.commit();
    }

    /**
     * Returns default margin
     *
     * @return margin
     */
    public int getMargin(Context context) {
        initPrefs(context);
        return mPreferences.getInt(PREF_MARGIN, DEFAULT_MARGIN);
    }


    /**
     * Sets default font
     *
     * @param font
     */
    public void setFont(Context context, int font) {
        initPrefs(context);
        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putInt(PREF_FONT, font);
        prefs.commit();
    }

    /**
     * Returns default font
     *
     * @return font
     */
    public int getFont(Context context) {
        initPrefs(context);
        return mPreferences.getInt(PREF_FONT, DEFAULT_FONT);
    }

    /**
     * Sets default brightness
     *
     * @param brightness
     */
    public void setBrightness(Context context, int brightness) {
        initPrefs(context);
        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putInt(PREF_BRIGHTNESS, brightness);
        prefs.commit();
    }

    /**
     * Returns default brightness
     *
     * @return brightness
     */
    public int getBrightness(Context context) {
        initPrefs(context);
        return mPreferences.getInt(PREF_BRIGHTNESS, DEFAULT_BRIGHTNESS);
    }

    /**
     * Sets last book id used
     *
     * @param bookId
     */
    public void setLastBookId(Context context, int bookId) {
        initPrefs(context);
        SharedPreferences.Editor prefs = mPreferences.edit();
        prefs.putInt(PREF_BOOK_ID, bookId);
        prefs.commit();
    }

    /**
     * Returns last book id used
     *
     * @return bookId
     */
    public int getLastBookId(Context context) {
        initPrefs(context);
        // Returns 0 when no book id has been stored yet.
        return mPreferences.getInt(PREF_BOOK_ID, 0);
    }

    /**
     * Returns file path leading to starting html page of eBook.
     * @param book
     * @param folderBookName
     * @param firstFile
     * @return base url of startup html file
     */
    public String getBaseUrl(Book book, String folderBookName, String firstFile, String bookFolderName, Context context) {

        String firstHtmlPart = "";

        if(firstFile.contains("/")) {
            firstHtmlPart = firstFile.substring(0, firstFile.indexOf("/"));
        }


        //PrefUtils.getInstance().getBookFolderFromOpf(book) may be blank.
        String baseUrl = "file://"+bookFolderName + "/"+ PrefUtils.getInstance().getBookFolderFromOpf(book) + firstHtmlPart + "/";

        Log.w("baseUrl", "base Url: " + baseUrl);
        return baseUrl;
    }



    /**
     * Sets screen brightness to the given value and stores it
     */
    public void setApplicationBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
        // The percentage is scaled to the 0 to 1 window range. 50 becomes 0.5, and 0 becomes 0.0,
        // which falls below 0.01 and is raised to 0.01.
        float screenBrightness = brightness / 100.0f;
        if (screenBrightness >= 0.01) {
            layout.screenBrightness = screenBrightness;
        } else {
            layout.screenBrightness = 0.01f;
        }
        // The unscaled percentage is stored, so getBrightness returns for example 0 even though
        // the window was set to 0.01. The attributes are applied after the value has been stored.
        setBrightness(activity, brightness);
        activity.getWindow().setAttributes(layout);
    }

}
