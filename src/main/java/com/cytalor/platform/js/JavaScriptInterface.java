/*
 * Exposes native actions to the page's JavaScript: login and registration results, logout,
 * password change, toasts, history navigation, dialogs, sharing, title bar changes and loading
 * indicators. JavaScript bridge calls arrive off the UI thread, so nearly every handler posts its
 * work through runOnUiThread; only the device-id and app-id getters return directly. Login,
 * registration and guest upgrade all pass through onUserLoginSuccess, which stores the user info
 * and finishes the activity before the status broadcast is sent. Subclasses reach the activity,
 * WebView and source URL through the protected getters and may override the loading hooks.
 */
package com.cytalor.platform.js;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.cytalor.platform.TabActivity;
import com.cytalor.platform.CytalorBaseActivity;
import com.cytalor.platform.bean.AlertInfo;
import com.cytalor.platform.bean.Frame;
import com.cytalor.platform.billing.ExitHandler;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.dialog.DialogCreater;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.view.WebViewTitleBar;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {

	private WebView mWebview;
	/**
	 * Fallback returned by checkUrl when every history entry is an inline data page.
	 */
	private String mSourceUrl;

	private CytalorBaseActivity mActivity;

	public JavaScriptInterface(final CytalorBaseActivity activity, WebView webview, String url) {
		LogHelp.i("initJavascriptInterface");
		mActivity = activity;
		mWebview = webview;
		mSourceUrl = url;
	}

	@JavascriptInterface
	public void clickOnAndroidForLogin(final String content) {
		LogHelp.i("clickOnAndroidForLogin", content);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				onUserLoginSuccess(content);
				// Login sends both the status broadcast and a package-scoped action named after
				// the app's package; registration sends only the status broadcast.
				Tools.sendStatusBroadcast(mActivity, Constants.LOGIN_SUCCESS);
				Intent i = new Intent(mActivity.getPackageName()
						+ ".cytalor.action.LOGIN_SUCCESS");
				mActivity.sendBroadcast(i);
			}
		});
	}

	/**
	 * @param content JSON user info of the registered account
	 */
	@JavascriptInterface
	public void clickOnAndroidForRegister(final String content) {
		LogHelp.i("clickOnAndroidForRegister", content);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				onUserLoginSuccess(content);
				Tools.sendStatusBroadcast(mActivity, Constants.REGISTER_SUCCESS);
			}
		});
	}

	/**
	 * Exit Account
	 */
	@JavascriptInterface
	public void clickOnAndroidForExitAccount() {
		LogHelp.i("clickOnAndroidForExitAccount");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LoginUtil.getInstance().clientLogout(mActivity);
				// History is cleared before finishing so the signed-out pages cannot be reached by
				// going back.
				mWebview.clearHistory();
				mActivity.finish();
			}
		});
	}

	/**
	 * Change Password
	 */
	@JavascriptInterface
	public void clickOnAndroidForChangePassword(final String content) {
		LogHelp.i("clickOnAndroidForChangePassword");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(content);
					// Reads username before password, so if only the password key is missing the
					// username has already been saved when the exception is caught.
					LoginUtil.getInstance().setUserName(mActivity,
							json.getString("username"));
					LoginUtil.getInstance().setPassWord(mActivity,
							json.getString("password"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Show Some Message for User
	 * 
	 * @param message
	 */
	@JavascriptInterface
	public void clickOnAndroidForErrorMessage(final String message) {
		LogHelp.i("clickOnAndroidForMessage", message);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Tools.toastStr(mActivity, message);
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForSuccessMessage(final String message) {
		LogHelp.i("clickOnAndroidForSuccessMessage", message);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Tools.toastStr(mActivity, message);
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForCloseView() {
		LogHelp.i("clickOnAndroidForCloseView");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mActivity.finish();
			}
		});
	}

	/**
	 * Goes back in the webview unless the current page is one of the root pages.
	 */
	@JavascriptInterface
	public void clickOnAndroidForBackWebPage() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A back step is taken only when history exists and the current page is not one of
				// the three root pages.
				if (mWebview.canGoBack()) {
					WebBackForwardList mWebBackForwardList = mWebview
							.copyBackForwardList();

					// Starts empty so the contains and equals checks below never meet null when
					// the list has no entries.
					String indexUrl = "";
					if (mWebBackForwardList.getSize() > 0) {
						indexUrl = mWebBackForwardList.getItemAtIndex(
								mWebBackForwardList.getCurrentIndex()).getUrl();
					}

					// Inline HTML entries have no meaningful URL, so the newest real URL in the
					// history is compared instead.
					if (indexUrl.contains("data:text/html")) {
						indexUrl = checkUrl();
					}
					// Each root URL is built through Tools.Paramet before comparing; if the
					// current page equals any of them, nothing happens.
					if (!indexUrl.equals(Tools.Paramet(
							UrlManager.getWebHome(), mActivity))
							&& !indexUrl
									.equals(Tools.Paramet(
											UrlManager.getWebAccountSetting(),
											mActivity))
							&& !indexUrl.equals(Tools.Paramet(
									UrlManager.getWebPaymentLog(), mActivity))) {
						LogHelp.i("clickOnAndroidForBackWebPage");
						mWebview.goBack();
					}
				}
			}
		});
	}

	/**
	 * Exit-app request from the page: the SDK is shut down, the screen finished and the app's
	 * process ended.
	 */
	@JavascriptInterface
	public void clickOnAndroidForExitApp() {
		LogHelp.i("clickOnAndroidForExitApp");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Teardown runs first, then finish; killing the process last ends the app at once,
				// so nothing after it runs.
				ExitHandler.getInstance().onDestory(mActivity);
				mActivity.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	/**
	 * Get device id
	 * 
	 * @return String device id
	 */
	@JavascriptInterface
	public String clickOnAndroidForGetDeviceId() {
		LogHelp.i("clickOnAndroidForGetDeviceId");
		// Returned synchronously on the bridge thread, so the page receives the id as the call's
		// return value.
		return Tools.getDeviceID(mActivity);
	}

	/**
	 * reload
	 */
	@JavascriptInterface
	public void clickOnAndroidForReloadWebPage() {
		LogHelp.i("clickOnAndroidForReloadWebPage");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mWebview.reload();
			}
		});

	}

	/**
	 * open browser
	 */
	@JavascriptInterface
	public void clickOnAndroidForCallBrowser(final String content) {
		LogHelp.i("clickOnAndroidForCallBrowser");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The string from the page is used as-is as the view target for any app that
				// handles it.
				Uri uri = Uri.parse(content);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				mActivity.startActivity(it);
			}
		});
	}

	/**
	 * Get app Id
	 * 
	 * @return String app Id
	 */
	@JavascriptInterface
	public String clickOnAndroidForGetAppId() {
		LogHelp.i("clickOnAndroidForGetAppId");
		return Tools.getAppId(mActivity);
	}

	@JavascriptInterface
	public void clickOnAndroidForAlertDialog(final String content) {
		LogHelp.i("clickOnAndroidForAlertDialog: content: " + content);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showAlertFromJs(content);
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForNewWebview(final String url) {
		LogHelp.i("clickOnAndroidForNewWebview");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent goInternalWebView = new Intent(mActivity,
						TabActivity.class);
				// TabActivity reads the target address from the "url" extra.
				goInternalWebView.putExtra("url", url);
				mActivity.startActivity(goInternalWebView);
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForGuestUpgraded(final String content) {
		LogHelp.i("clickOnAndroidForGuestUpgraded: " + content);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Saved nav JSON and the floating window are cleared before the upgraded account
				// is stored as a fresh login.
				clearNavInfoAfterUpgrade();

				onUserLoginSuccess(content);
				Tools.sendStatusBroadcast(mActivity, Constants.GUEST_UPGRADE);
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForSetTitle(final String title) {
		LogHelp.i("clickOnAndroidForSetTitle");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The title bar is looked up by a fixed id; on screens without it the call does
				// nothing, and bad JSON is silently ignored.
				WebViewTitleBar bar = (WebViewTitleBar) mActivity
						.findViewById(Constants.WEBVIEW_TITLE_BAR_ID);
				if (bar != null) {
					try {
						JSONObject jsn = new JSONObject(title);
						Frame f = new Frame(jsn);
						bar.setFrameOutside(f);
					} catch (Exception e) {

					}
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForClearTitle() {
		LogHelp.i("clickOnAndroidForClearTitle");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				WebViewTitleBar bar = (WebViewTitleBar) mActivity
						.findViewById(Constants.WEBVIEW_TITLE_BAR_ID);
				if (bar != null) {
					bar.clearOutsideFrame();
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForShowLoading() {
		LogHelp.i("clickOnAndroidForShowLoading");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showLoading();
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForDismissLoading() {
		LogHelp.i("clickOnAndroidForDismissLoading");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismisLoading();
			}
		});
	}
	
	@JavascriptInterface
	public void clickOnAndroidLogoutSuccess() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Same steps as clickOnAndroidForExitAccount; a failed logout below only closes
				// the screen.
				LoginUtil.getInstance().clientLogout(mActivity);
				mWebview.clearHistory();
				mActivity.finish();
			}
		});
	}
	
	@JavascriptInterface
	public void clickOnAndroidLogoutFailed() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mActivity.finish();
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidShareSms(final String content) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The smsto scheme with an sms_body extra targets SMS apps. The handler check
				// avoids starting an intent that nothing can receive; otherwise the user gets an
				// alert.
				Uri uri = Uri.parse("smsto:"); 
		        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);  
		        intent.putExtra("sms_body", content);
		        if (checkIntentHasHandler(intent)) {
		        	mActivity.startActivity(intent);  
		        } else {
		        	showAlert(LanguageUtil.getString(mActivity, LanguageUtil.STRING_ID.tb_do_not_support_sms),
		        			LanguageUtil.getString(mActivity, LanguageUtil.STRING_ID.tb_failed_share),
		        			LanguageUtil.getString(mActivity,
									LanguageUtil.STRING_ID.tb_ok),
		        			null);
		        }			
			}
		});
	}
	
	@JavascriptInterface
	public void clickOnAndroidShareMail(final String content) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The mailto scheme restricts the send to mail apps, and the body goes in
				// EXTRA_TEXT.
				Uri uri = Uri.parse("mailto:"); 
		        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);  
		        intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
		        if (checkIntentHasHandler(intent)) {
		        	mActivity.startActivity(intent);
		        } else {
		        	showAlert(LanguageUtil.getString(mActivity, LanguageUtil.STRING_ID.tb_do_not_support_email),
		        			LanguageUtil.getString(mActivity, LanguageUtil.STRING_ID.tb_failed_share),
		        			LanguageUtil.getString(mActivity,
									LanguageUtil.STRING_ID.tb_ok),
		        			null);
		        }
			}
		});
	}
	
	/**
	 * A single neutral button; with a null listener it only dismisses the dialog.
	 */
	private void showAlert(String msg, String title, String btn, DialogInterface.OnClickListener click) {
		new AlertDialog.Builder(mActivity)
				.setTitle(title).setMessage(msg)
				.setNeutralButton(btn, click).show();
	}
	
	private boolean checkIntentHasHandler(Intent intent){
		PackageManager pm = mActivity.getPackageManager();
		// Flags of 0 list every matching activity; an empty or null list means sharing is
		// unsupported.
		List<ResolveInfo> resolves = pm.queryIntentActivities(intent, 0);
		if (resolves != null && resolves.size() > 0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 解析从JS 传过来的JSON 数据
	 * 
	 * @param content
	 */
	public void showAlertFromJs(String content) {
		// Any parse or dialog-creation error is swallowed, so a bad payload shows nothing.
		try {
			JSONObject jsn = new JSONObject(content);
			AlertInfo ai = new AlertInfo(jsn);
			Dialog d = DialogCreater.createAlertFromJs(mActivity, mWebview, ai);
			d.show();
		} catch (Exception e) {

		}
	}

	/**
	 * check url, excepte data:text/html
	 * 
	 * @return String Url
	 */
	private String checkUrl() {
		// Scans from the newest entry back. For example, with history [home, data page, data page]
		// it returns home, and if every entry is a data page it returns mSourceUrl.
		WebBackForwardList mWebBackForwardList = mWebview
				.copyBackForwardList();
		int size = mWebBackForwardList.getSize();
		if (size != 0) {
			for (int i = size - 1; i >= 0; i--) {
				if (!mWebBackForwardList.getItemAtIndex(i).getUrl()
						.contains("data:text/html")) {
					return mWebBackForwardList.getItemAtIndex(i).getUrl();
				}
			}
		}
		return mSourceUrl;
	}

	private void onUserLoginSuccess(String userInfo) {
		JSONObject userData;
		try {
			// If the JSON is bad, the user info is not stored but the activity still finishes
			// below.
			userData = new JSONObject(userInfo);
			LoginUtil.getInstance().onUserInfoIn(mActivity, userData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mActivity.finish();
	}

	private void clearNavInfoAfterUpgrade() {
		PreferenceHelper.setNavJson(mActivity, "");
		MyWindowManager.getInstance(mActivity).release();
	}

	protected CytalorBaseActivity getActivity() {
		return mActivity;
	}

	protected WebView getWebview() {
		return mWebview;	
	}
	
	protected String getSourceUrl() {
		return mSourceUrl;		
	}

	protected void dismisLoading() {
		// Both loading hooks delegate to the activity; subclasses may override them.
		getActivity().dismissLoading();
	}

	protected void showLoading() {
		getActivity().showLoading();
	}
}
