package com.cylanix.tookbook.library.web;

public class WebError {

	// Errors of sapp itself
	public static final int ERR_BOOK_ID_INCOR = 31;
	
	// Product specific errors
	public static final int PRODUCT_INVALID = 529;
	public static final int ERR_TEXT_TOO_LONG = 24;
	
	//user management
	public static final int ERR_AUTH_EXPIRED = 13;
	public static final int ERR_INVALID_USERNAME_PASSWORD = 12;
	
	/** Error when user has specified invalid username and/or password for the external sign in method */
	public static final int ERR_EXTLOGIN_NO_AUTH = 182;
	/** Error when another user already used the same Google/Facebook credentials to login */
	public static final int ERR_OTHER_USER_HAS_LOGIN = 184;
	/** Error returned when sign in type and credentials matches those on another User */
	public static final int ERR_USER_HAS_LOGIN_TYPE = 183;
	
	/** Local error code, e.g. when there's no internet connection or not in network coverage */
	public static final int ERR_TOOKBOOK_LOCAL_ERROR = 250;
	/** Error returned by the server when the book has been returned */
	public static final int ERR_BOOK_RETURNED = 44;
	
	/** Book borrow error when the user has no active subscriptions */
	public static final int ERR_NO_ACTIVE_SUBS = 41;
	/** Book is currently available to max simultaneously user borrowed, per subscription parameter */
	public static final int ERR_MAX_SIM_BORROWED = 45;

	// error when user sign in to Facebook but have no email set on FB (phone based)
	public static final int ERR_EXTACC_NO_EMAIL = 195; 
	
	// error when user sign in to Facebook while removing application or refusing hte permissions on FB
	public static final int ERR_FB_REFUSED_NO_PERM = 193;
	public static final int ERR_FB_REFUSED_UPDATE_DEL = 194;
	
	public static final int ERR_CONNECT_FB_FAIL = 191; 
	public static final int ERR_CONNECT_GP_FAIL = 192; 

	//Device no longer authorized with the server 
	public static final int ERR_DEVAUTH_DEV_DEAUTHORIZED = 141;
	//Max number of device authorized
	public static final int ERR_DEVAUTH_MAX_DEV = 142;
	
	//**************** Payment specific (USSD) errors
	
	//Mobile Subscription Generic Exception with no error code  
	public static final int VIP_GENERIC = 640;
	//Customer has no Active ON_OFFER, no Active POSTPAID Subscription
	public static final int ERR_VIP_NONVIP = 642;
	//Payment failed on Token Authorization with error not OK, GW_OTP_ERROR 
	public static final int VIP_NOT_OK  = 644;
	//Insufficient funds on Customer
	public static final int VIP_INSUFFICIENT_FUNDS = 645; 
	//Need to reactivate once again the same msisdn is in use, the type of msisdn was changed in the
	//meanwhile, if it was obtained by encryption for a TYPE and the type changed
	public static final int VIP_MSISDN_TYPE_CHANGED = 646; 
	//Last obtained OFFER_TYPE was F (Fraud)
	public static final int MSISDN_BAD_PROFILE = 603;
	
	public static final int USER_HAS_ACTIVE_RP_PROFILE = 570;
	
	//OTP provided was not recognised
	public static final int ERR_OTP_NOT_RECOGNISED = 613;
	//OTP provided was not recognised, retry possible
	public static final int ERR_OTP_NOT_RECOGNISED_RETRY = 614;
	
	public static final int MSISDN_FATAL_ERROR = 620;
	
	public static final int MSISDN_VALIDATION_ERROR = 621;
	
	public static final int MSISDN_PROFILE_PURCHASE_NOT_ALLOWED = 622;
	
}
