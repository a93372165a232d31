/*
 * Gathers what the client needs to talk to the server: endpoint constants, request headers,
 * response parsing and a hex SHA-1 helper. Requests get their headers from getHttpHeaders, which
 * pairs an optional Authorization value with a user-agent string that is built once and cached in
 * a static field. Replies pass through parseServerResponse. It logs each reply, raises the global
 * out-of-date flag when the server reports a newer API version, and wraps the code, message and
 * data in a ServerResponse.
 */
package com.cylanix.tookbook.library.web;

import android.os.Build;
import android.text.TextUtils;

import com.cylanix.tookbook.library.Config;
import com.cylanix.tookbook.library.data.ServerResponse;
import com.cylanix.tookbook.library.util.GlobalDataHelper;
import com.cylanix.tookbook.library.util.LogUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebBase {
	
	private final static String DEBUG_TAG = "WEB_BASE";
	
	/** The version of the API */
	public static final int API_VERSION = 3;
	
	/** Constants to define the API source */
	public static final String GORAN     = "http://192.168.5.50:8080/sapp";
	public static final String LAN		 = "https://sapp.bookapp-lan.example";
	public static final String TEST      = "https://sapp-test.bookapp.example";
	public static final String PRODUCTION = "https://sapp.bookapp.example";
	public static final String CLUSTER    = "https://x-sapp.bookapp.example";
	
	public static final String BASE_URL = PRODUCTION;
	/**
	 * Built when the class loads, so pointing BASE_URL at another of the constants above also
	 * moves every call that uses API. With API_VERSION 3 the result is BASE_URL followed by /v3.
	 */
	public static final String API      = BASE_URL + "/v" + API_VERSION;
	
	/** For some other platform specific internet requests */
	public static final String IMAGE_STORAGE = "https://static.bookapp.example/img/c/";
	
	/** The user agent as displayed in the web hit logs */
	private static String mUserAgent = "";
	
	// authorization schemes
	private static final String HEADER_LDAUTH   = "LDAuth token=";
	private static final String HEADER_GOOGLE_AUTH = "Google token=";
	
	public static final String WEB_PAYMENT = "https://library.bookapp.example/androidlogin/";
	public static final String LIBRARY_HELP_PAGE = "https://library.bookapp.example/info-android-hr.html";
	public static final String LIBRARY_HOST = "library.bookapp.example";
	public static final String VIP_HOST     = "webauth.carrier.example";
	
	public static final int PAYMENT_PROVIDER_GOOGLE = 4;
	public static final int PAYMENT_PROVIDER_VIP = 9;
	
	
	
	/* USSD specific constants */
	//Additional help page URLs
	public static final String VIP_HELP_PAGE = "http://www.carrier.example/eknjiznica";
	public static final String VIP_TERMS_PAGE = "http://www.carrier.example/eknjiznica/uvjeti-koristenja";
	//----------------------------------------------------------------
	
	/** Static heper method to handle server responses and populate
	 * simple ServerResponse data structure which holds err code, msg, and JSONObject data */
	public static ServerResponse parseServerResponse(String methodUrl, JSONObject response) throws JSONException {
		
		ServerResponse result = null;		
		
		// The whole reply is logged before any field is read, so a reply missing required keys
		// still shows up in the log.
		logServerResponse (methodUrl, response.toString());
		
        // err, msg and ver are required. If any of them is missing, the JSONException leaves the
        // method and no ServerResponse is returned.
        int err_code  	= response.getInt("err");
        String err_msg  = response.getString("msg");        
        // The out-of-date flag is only set here and never cleared. A reply with ver 4 against
        // API_VERSION 3 sets it once, and later replies with ver 3 leave it as it is.
        int ver_code = response.getInt("ver");
        
        //Check the application version and update the global shared variable respectively
        if(ver_code > API_VERSION && !GlobalDataHelper.isApplicationOutOfDate())
        	GlobalDataHelper.setIsApplicationOutOfDate(true);
                
        
        //Tests with null, JSONArray results
        try {
        	
        	// data is tried as an object first, then as an array. If it fits neither (absent, null
        	// or another type), the two-argument constructor builds a response with no data.
        	JSONObject data_json = response.getJSONObject("data");
        	result = new ServerResponse(err_code, err_msg, ver_code, data_json);
        	
        } catch (JSONException ex) {    
        	/** Catch exception and check is the data array a non JSONObject */
        	LogUtils.LOGD(DEBUG_TAG, "JSON response data is null");
        	try {
            	JSONArray data_json = response.getJSONArray("data");
            	result = new ServerResponse(err_code, err_msg, ver_code, data_json);
            } catch (JSONException exe) {
            	LogUtils.LOGD(DEBUG_TAG, "JSON response data is null");
            	result = new ServerResponse(err_code, err_msg);
            }
        }  
                 
        return result;
	}	
	
	
	/***************************************************************************************/
	public static void logServerResponse (String methodUrl, String jsonContent)
	{
		LogUtils.LOGD("JSON INPUT", methodUrl + " content:" + jsonContent);
	}
	
	/***************************************************************************************/
	public static void logServerRequest (String methodUrl, String jsonContent)
	{
		LogUtils.LOGD("JSON OUTPUT", methodUrl + " content:" + jsonContent);
	}
	
	
	/***************************************************************************************/
	public static Map<String, String> getHttpHeaders (String accessToken) {
		//Generate HTTP headers to be sent along a WebRequest
		
		Map<String, String> headers = new HashMap<String, String>();
	    
		if (accessToken != null) {
			// Only null skips the header. An empty token still produces the value LDAuth token=""
			// with empty quotes.
			headers.put("Authorization", HEADER_LDAUTH+"\""+accessToken+"\"");
		}
		
	    headers.put("User-Agent", getUserAgentString());	         
		
		return headers;
	}

	/***************************************************************************************/
	public static Map<String, String> getHttpHeaders (String accessToken, int signInAuthority) {
	//Generate HTTP headers to be sent along a WebRequest
		
		Map<String, String> headers = new HashMap<String, String>();
		// Unlike the one-argument overload, this one also skips an empty token. Authority 0 yields
		// LDAuth token="abc" and 2 yields Google token="abc". Any other value sends no
		// Authorization header, but User-Agent is still added.
		if (!TextUtils.isEmpty(accessToken)) {
			switch(signInAuthority)
			{
			case 0: // own sign in
				headers.put("Authorization", HEADER_LDAUTH+"\""+accessToken+"\"");
				break;
			case 2: // Google sign in
				headers.put("Authorization", HEADER_GOOGLE_AUTH+"\""+accessToken+"\"");
				break;
			default:
				break;
			}
		}
		
	    headers.put("User-Agent", getUserAgentString());	         
		
		return headers;
	}

	/***************************************************************************************/
	public static String computeSHAHash(String password)
	  {
	    String hash = "";
	    MessageDigest mdSha1;
	    try {
	      mdSha1 = MessageDigest.getInstance("SHA-1");
	      // getBytes without a charset uses the platform default encoding, so for non-ASCII text
	      // the digest depends on that encoding. A null password throws here.
	      mdSha1.update(password.getBytes());

	      byte[] data = mdSha1.digest();
	      StringBuilder buffer = new StringBuilder();
	      for (int i = 0; i < data.length; i++) {
	    	  // Masking with 0xFF maps a negative byte into 0 to 255 before hex conversion, and
	    	  // the loop below pads single digits, so 0x0A becomes "0a". The 20-byte digest
	    	  // therefore gives 40 hex characters.
	    	  String temp = Integer.toHexString(0xFF & data[i]);
	    	  while (temp.length() < 2) temp = "0" + temp; 		  
		      buffer.append(temp);
	      }
	      hash = buffer.toString();
	    } catch (NoSuchAlgorithmException e) {
	    	// If SHA-1 is unavailable, the exception is only printed and the initial empty string
	    	// is returned in place of a hash.
	    	e.printStackTrace();
	    }
	    return hash;
	  }	
	
	/***************************************************************************************/
	public static String getUserAgentString ()
	{
		// The string is built on the first call and reused afterwards. It has the form
		// name/version/build (MANUFACTURER model; Android release), with the manufacturer
		// upper-cased in the default locale.
		if (TextUtils.isEmpty(mUserAgent))
		{
			mUserAgent = "mobile BookApp Library/" + Config.APP_VERSION + "/"+Config.APP_BUILD+" ("
							+ android.os.Build.MANUFACTURER.toUpperCase(Locale.getDefault()) + " " + android.os.Build.MODEL + "; "
							+ "Android " + android.os.Build.VERSION.RELEASE +")";
		}
		
		return mUserAgent;
	}
}
