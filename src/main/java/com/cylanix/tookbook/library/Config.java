/*
 * Holds app-wide constants such as file extensions, the library folder, colors and input length
 * limits, along with static state that is filled in later. init must run first from an Activity.
 * It sets the version fields and an application Context, and for a FragmentActivity it also sets
 * up the database helper and the Volley disk cache. getAppName relies on that context, and the
 * typeface getters load their fonts from assets on first use and then reuse them.
 */
package com.cylanix.tookbook.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.cylanix.tookbook.library.util.DatabaseHelper;
import com.cylanix.tookbook.library.util.LogUtils;
import com.cylanix.tookbook.library.util.VolleyHelper;

public class Config {

    /**
     * Each extension keeps its leading dot, so it can be matched as a file name suffix or appended
     * to a base name.
     */
    public static final String PDF = ".pdf";
    public static final String EPUB = ".epub";
    public static final String TBK =".tbk";
    public static final String ACSM =".acsm";

    //Creating directory
    public static final String APP_DIR_NAME = "TookBook";
    public static final String APP_LIBRARY_DIR = APP_DIR_NAME + "/Library";

    //Colors
    public static final int COLOR_RED = 0xffEB5154;
	public static final int COLOR_BLUE = 0xff54CAF9;
	public final static int COLOR_YELLOW = 0xfff8c45f;

	//Corner Radius
	public static final float CORNER_RADIUS = 3.0f;

	//Length constraints
	public static final int SEARCH_MIN_LENGHT = 3;
	public static final int SEARCH_MAX_LENGHT = 40;
	public static final int VOUCHER_MIN_LENGHT = 3;
	public static final int VOUCHER_MAX_LENGHT = 20;
    public static final int USERNAME_MAX_LENGHT = 40;
    public static final int PASSWORD_MIN_LENGTH = 5;
    public static final int PASSWORD_MAX_LENGTH = 30;
    public static final int OTP_LENGTH_MIN = 3;
    public static final int OTP_LENGTH_MAX = 10;
    public static final int MSISDN_LENGTH_MIN = 11;
    public static final int MSISDN_LENGTH_MAX = 15;
    public static final String MSISDN_REQUIRED_PREFIX = "3859";

	//App info
	public static String APP_VERSION;
	public static int APP_BUILD;
	
	private static Context mContext = null;
	private static final String DEBUG_TAG = "Config";
	
	/**
	 * Only the first Activity's application context is kept, but every call refreshes the version
	 * fields. The database and Volley are set up only for a FragmentActivity, because
	 * VolleyHelper.init takes its support fragment manager.
	 */
	public static void init(Activity activity)
	{
		// The application context is stored rather than the Activity, so the static field does not
		// keep an Activity alive. Later init calls leave it unchanged.
		if (mContext == null)
			mContext = activity.getApplicationContext();
		
		// The version name and code come from this app's own package info. If that lookup fails,
		// they fall back to "NoName" and 0.
		try {
			PackageManager manager = activity.getPackageManager();
		    PackageInfo info = manager.getPackageInfo(
		    		activity.getPackageName(), 0);
			Config.APP_VERSION = info.versionName;
			Config.APP_BUILD = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.LOGE(DEBUG_TAG, e.getMessage());
			// should not happen
			Config.APP_VERSION = "NoName";
			Config.APP_BUILD = 0;
		}
	    if(activity instanceof FragmentActivity){
	    	FragmentActivity fragmentActivity = (FragmentActivity) activity;
		    DatabaseHelper.getInstance(activity);
			// The cache size works out to 5 * 1024 * 1024 = 5,242,880, and images are stored as
			// JPEG at quality 70.
			VolleyHelper.init(activity, "disk_cache", 5 * 1024 * 1024, Bitmap.CompressFormat.JPEG, 70, fragmentActivity.getSupportFragmentManager()); //5MB
	    }
	}
	
	/**
	 * Logs an error and returns null if init has not set the context yet.
	 */
	public static String getAppName() {
		if (mContext == null) {
			LogUtils.LOGE(DEBUG_TAG, "Context not set, call init()");
			return null;
		}

		return mContext.getString(R.string.app_name_library);
	}
	
	/**
	 * Builds the path on every call, ending with a slash: an external storage path X gives
	 * X/TookBook/Library/.
	 */
	public static String getAppLibraryDir(){
		return Environment.getExternalStorageDirectory().getPath()+"/"+Config.APP_LIBRARY_DIR+"/";
	}

	private static Typeface tfHelveticaBoldCondensed;
	private static Typeface tfHelveticaCondensed;
	private static Typeface tfHelveticaLight;
	private static Typeface tfHelvetica;
	
	public static Typeface getTfHelveticaBoldCondensed(Context context) {
		initFonts(context);
		return tfHelveticaBoldCondensed;
	}
	
	public static Typeface getTfHelveticaCondensed(Context context) {
		initFonts(context);
		return tfHelveticaCondensed;
	}
	
	public static Typeface getTfHelveticaLight(Context context) {
		initFonts(context);
		return tfHelveticaLight;
	}
	
	public static Typeface getTfHelvetica(Context context) {
		initFonts(context);
		return tfHelvetica;
	}
	
	/**
	 * Each typeface is created only while its field is still null. The context is therefore used
	 * only on each font's first load, and later calls do just four null checks.
	 */
	public static void initFonts(Context context)
	{	
		if (tfHelveticaBoldCondensed == null)
			tfHelveticaBoldCondensed = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTCom-BdCn.ttf");
		if (tfHelveticaCondensed == null)
			tfHelveticaCondensed = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTCom-Cn.ttf");
		if (tfHelveticaLight == null)
			tfHelveticaLight = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTCom-Lt.ttf");
		if (tfHelvetica == null)
			tfHelvetica = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTCom-Roman.ttf");
	}
	
}
