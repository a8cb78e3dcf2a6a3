/*
 * Holds the string keys, broadcast action suffixes and integer codes shared by the SDK's senders
 * and receivers.
 */
package com.cytalor.platform.comm;

public class Constants {
	/**
	 * These suffixes start with a dot because callers append them to the package name, as
	 * BillingReceiver does for the billing action and permission.
	 */
	public static final String NOTICE_ACTION = ".cytalor.action.notice";
	public static final String BILLING_ACTION = ".cytalor.action.billing";
	public static final String BILLING_PERMISSION = ".cytalor.permission.billing";
	public static final String NAVSERVICE_ACTION = ".cytalor.action.navservice";
	public static final String ACTION_LOGIN_SUCCESS = ".cytalor.action.LOGIN_SUCCESS";
	
	public static final String SDK_VERSION = "3.0.3";
	public final static int SMALL_HTML_DEFAULT_WIDTH = 650;

	public static final int WEBVIEW_TITLE_BAR_ID = 20000;

	public static final int LOGIN_SUCCESS = 0;
	public static final int LOGIN_FAILED = 1;
	public static final int REGISTER_SUCCESS = 2;
	public static final int GAME_SERVER_NOT_EXIST = 3;
	public static final int EXIT_ACCOUNT = 4;
	public static final int LOGIN_CANCEL = 5;

	/**
	 * BillingReceiver.getStatus maps these four codes to BillingStatus and treats any other value,
	 * and a missing status extra, as cancel.
	 */
	public static final int BILLING_CANCEL = 10003;
	public static final int BILLING_FAIL = 10002;
	public static final int BILLING_SUCCESS = 10001;
	public static final int BILLING_WAIT = 10004;

	@Deprecated
    public static final int LOGINSUCCESS = 0;
	@Deprecated
    public static final int LOGINFAILED = 1;
	@Deprecated
    public static final int REGISTERSUCCESS = 2;
	@Deprecated
    public static final int GAMESERVERNOTEXIST = 3;
	@Deprecated
    public static final int EXITACCOUNT = 4;
	@Deprecated
    public static final int LOGINCANCEL = 5;

	/**
	 * The key text must match exactly between sender and receiver, so use the constant rather than
	 * retyping the string.
	 */
	public static final String KEY_BILLING_STATUS = "biiling_status";
	public static final String KEY_BILLING_RESULT = "billing_ret";
	public static final String KEY_PAY_TYPE = "pay_type";

	public static final String PAY_TYPE_GOOGLE = "google_pay";
	public static final String PAY_TYPE_THIRD_PARTY = "third_party";
	
	public static final int GUEST_UPGRADE = 6;
	public static final int SILENCE_LOGIN_FAILED = 7;
    
	/**
	 * GuestLoginTask hashes the device id joined to this key with "|" to build its md5 parameter.
	 */
	protected static final String MD5_KEY = "YOUR_MD5_KEY";
	
}
