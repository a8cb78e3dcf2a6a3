/*
 * Builds the absolute http endpoint URLs for the SDK's web pages and APIs. Most getters join a
 * path to getMobileHost, which uses the host configured in CytalorGameSDK and falls back to
 * MOBILE_HOST when that is empty. getHost instead chooses between the fixed mobile and gray mobile
 * hosts depending on the SDK debug flag. getEventUpload always uses API_HOST.
 */
package com.cytalor.platform.comm;

import android.text.TextUtils;

import com.cytalor.platform.CytalorGameSDK;

public class UrlManager {

	public static final String API_HOST = "api.gamesdk.example";
	public static final String MOBILE_HOST = "mobile.gamesdk.example";
	public static final String GRAY_API_HOST = "gray.api.gamesdk.example";
	public static final String GRAY_MOBILE_HOST = "gray.mobile.gamesdk.example";
	public static final String TEST_API_HOST = "test.api.gamesdk.example";
	public static final String TEST_MOBILE_HOST = "dev.mobile.gamesdk.example";
	
	public static String getHost(){
		// Debug mode switches to the gray mobile host. The configured SDK host is not consulted
		// here.
		if(CytalorGameSDK.getInstance().isEnableDebug()){
			return  "http://" + GRAY_MOBILE_HOST;
		}
		return "http://" + MOBILE_HOST;
	}
	
	public static String getWebMain() {
		String host = getMobileHost();
		return "http://" + host + "/index/login";
	}
	
	public static String getWebHome(){
		String host = getMobileHost();
		return "http://" + host + "/";
	}
	
	public static String getWebAccountSetting() {
		String host = getMobileHost();
		return "http://" + host + "/info";
	}
	
	public static String getWebPaymentLog() {
		String host = getMobileHost();
		return "http://" + host + "/info/paymentLog";
	}

	public static String getWebPayList(){
		String host = getMobileHost();
		return "http://" + host + "/paylist";
	}

	public static String getHttpLogin() {

		String host = getMobileHost();
		return "http://" + host + "/api/login";
	}
	public static String getSilencLogin(){
		String host = getMobileHost();
		return "http://" + host + "/api/user/newLogin";
	}
	
	public static String getHttpPostPayment() {
		String host = getMobileHost();
		return "http://" + host + "/api/payment/newAndroid";
	}

	public static String getHttpBillingList() {
		String host = getMobileHost();
		// Ends with "app_id=", so the caller must append the app id value.
		return "http://" + host  + "/api/paylist/android?app_id=";

	}
	
	public static String getHttpGetNav() {
		String host = getMobileHost();
		return "http://" + host + "/api/navigation/index";
	}
	
	public static String getHttpLanguage() {
		String host = getMobileHost();
		return "http://" + host + "/api/navigation/language";
	}
	

	public static String getWebPaymentList(){
		String host = getMobileHost();
		return "http://" + host + "/androidpay";
	}
	
	public static String getWebSelectPay(){
		String host = getMobileHost();
		return "http://" + host + "/androidpay/selectPay";
	}

	public static String getPayType(){
		String host = getMobileHost();
		return "http://" + host + "/api/pay/reporterror";
	}
	public static String getLogout(){
		String host = getMobileHost();
		return "http://" + host + "/api/user/logout";
	}
	
	public static String getEventUpload(){
		// Uses the fixed API host, ignoring both the configured host and debug mode.
		String host = API_HOST;
		return "http://" + host + "/event/log?event_type=mobile";

	}
	
	public static String getNavNew(){
		String host = getMobileHost();
		// Ends with "?", so callers append query parameters directly.
		return "http://" + host + "/api/navigation/getNew?";
	}
	
	public static String getNewLogout(){
		String host = getMobileHost();
		return "http://" + host + "/info/newLogout";
	}
	
	public static String getGooglePayOrderId(){
		String host = getMobileHost();
		return "http://" + host + "/api/payment/initOrder";
	}
	
	public static String getPlayInit(){
		String host = getMobileHost();
		return "http://" + host + "/api/game/init";
	}
	
	public static String getFullUrl(String shortUrl){
		if(shortUrl != null && !shortUrl.startsWith("/")){
			shortUrl = "/" + shortUrl;
		}
		return "http://" + getMobileHost() + shortUrl;
	}
	
	// host configured in the SDK, falling back to the default mobile host
	private static String getMobileHost() {
		String mobileHost = CytalorGameSDK.getInstance().getHost();
		// Logs the host on every URL build.
		LogHelp.i("HOST: " + mobileHost);
		if (TextUtils.isEmpty(mobileHost))
			mobileHost = MOBILE_HOST;
		return mobileHost;
	}

}
