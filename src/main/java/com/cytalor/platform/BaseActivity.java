/*
 * Base activity for screens showing one WebView. Subclasses supply the WebView and the MainLayout
 * holding it. This class configures the WebView, answers page-load callbacks with a loading dialog
 * or an error dialog, and tears the WebView down on destroy. loadUrl records mainUrl, which is
 * both the URL given to the JavaScript bridge and the fallback when reloading from an error page.
 * The lifecycle overrides mostly log, but on resume they restore the saved screen orientation and
 * hide the navigation bar.
 */
package com.cytalor.platform;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.MyWebViewClient;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.js.JavaScriptInterface;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.view.MainLayout;
import com.cytalor.platform.view.PullToRefreshWebView;

@SuppressLint("InlinedApi")
public abstract class BaseActivity extends CytalorBaseActivity implements MyWebViewClient.WebViewClientListener, PullToRefreshWebView.ReLoadListener {
	protected abstract WebView getWebView();

	protected abstract MainLayout initContentView();

	private ProgressDialog loadingDialog;
	/**
	 * Snapshot of the WebView history, refreshed on each relod and checkUrl call.
	 */
	private WebBackForwardList mWebBackForwardList;
	private Context context;


	private MainLayout mainLayout;
	private String mainUrl;

    /**
     * Ensures the JavaScript bridge is registered once, from whichever of initView or start runs
     * first with the flag still false.
     */
    private boolean hasAddJS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// has been set.
		setWindowFeature();
		LogHelp.i(getClass().getSimpleName(), "onCreate");
		context = this;
		// initContentView has to create the view that getWebView returns, since initView uses it
		// right after.
		mainLayout = initContentView();
		setContentView(mainLayout);
		initView(getWebView());
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogHelp.i(getClass().getSimpleName(), "onStart");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogHelp.i(getClass().getSimpleName(), "onRestart");

	}

	protected void initView(WebView mWebView) {
		if (mWebView != null) {
			LogHelp.i("webviewInit");
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setHorizontalScrollBarEnabled(false);
			// JavaScript stays on for the bridge, while saving of passwords, form data and view
			// state is turned off.
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setSavePassword(false);
			mWebView.getSettings().setSaveFormData(false);
			mWebView.setSaveEnabled(false);
			mWebView.setWebViewClient(new MyWebViewClient(this, this));
			mWebView.setWebChromeClient(new WebChromeClient());
			if (!hasAddJS) {
				// Unless loadUrl already ran, mainUrl is still null when the bridge is built here.
				mWebView.addJavascriptInterface(new JavaScriptInterface(this, getWebView(), mainUrl), "CytalorPfJs");
				hasAddJS=true;
				LogHelp.i("add js");
			}

			// Copies the WebView's default user agent string into preferences.
			PreferenceHelper.setUserAgent(this, getUa(this));

		}
	}

	/**
	 * 启动webview缓存机制
	 * 
	 * @param mWebView
	 */
	private void enableWebviewCache(WebView mWebView) {
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		String appCachePath = getCacheDir().getAbsolutePath() + "/cytalor/";
		mWebView.getSettings().setAppCachePath(appCachePath);
		mWebView.getSettings().setAppCacheEnabled(true);
	}

	protected View getMainLayout() {
		return mainLayout;
	}

	/**
	 * Reads from the subclass's WebView rather than the given context, so that WebView must
	 * already exist.
	 */
	public String getUa(Context context) {
		return getWebView().getSettings().getUserAgentString();

	}

	protected void loadUrl(String url) {
		// mainUrl is stored even when offline, so checkUrl's fallback still has it.
		mainUrl = url;
		if (Tools.isNetworkAvailable(this)) {
			getWebView().loadUrl(url);
			LogHelp.i("loadUrl", url);
		} else {
			// When offline, a non-cancelable dialog appears whose only button finishes the
			// activity.
			showAlertDialog("Cytalor", LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_network_invalid),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();

						}
					}, "OK", false);
			LogHelp.i("load url network unavailable");
		}
	}

	@Override
	public void start(WebView view, String url, Bitmap favicon) {
		showLoading();
		// Registers the bridge here if initView has not, passing the mainUrl current at this
		// moment.
		if (!hasAddJS) {
			view.addJavascriptInterface(new JavaScriptInterface(this, getWebView(), mainUrl), "CytalorPfJs");
			hasAddJS=true;
		}
	}

	@Override
	public void urlLoading(WebView view, String url) {

	}

	@Override
	public void end(WebView view, String url) {

		dismissLoading();

	}

	@Override
	public void error(WebView view, int errorCode, String description, String failingUrl) {
		dismissLoading();
		// The dialog is cancelable, and its refresh button calls relod. The layout also switches
		// to its page-error view.
		showAlertDialog(LanguageUtil.getString(this, LanguageUtil.STRING_ID.tb_open_web_err_title),
				LanguageUtil.getString(this, LanguageUtil.STRING_ID.tb_open_web_err_info), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						relod();

					}
				}, LanguageUtil.getString(this, LanguageUtil.STRING_ID.tb_refresh), true);

		mainLayout.showPageError();
	}

	@Override
	public void relod() 
	{
        mWebBackForwardList = getWebView().copyBackForwardList();
		String indexUrl = "";
		// An empty history leaves indexUrl empty, which falls through to a plain reload.
		if (mWebBackForwardList.getSize() > 0) {
			indexUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()).getUrl();
		} 
		// A current entry holding a data:text/html page would just come back on reload, so the
		// last real URL found by checkUrl is loaded instead.
		if (indexUrl.contains("data:text/html")) 
		{
			getWebView().loadUrl(checkUrl());
		} else 
		{
			getWebView().reload();
		}
		
	}
	
	/**
	 * 网页加载失败的时候检查url, 跳过 data:text/html 这种错误页
	 */
	private String checkUrl() 
	{
        mWebBackForwardList = getWebView().copyBackForwardList();
		int size = mWebBackForwardList.getSize();
		if (size == 0)
			return mainUrl;
		String url;
		// Walks history from newest to oldest. For example, entries [a, b, data:text/html...] give
		// b, and a history of only data pages falls back to mainUrl.
		for (int i = size - 1; i >= 0; i--) {
			url = mWebBackForwardList.getItemAtIndex(i).getUrl();
			if (!url.contains("data:text/html")) {
				return url;
			}
		}
		return mainUrl;
	}

	@Override
	public void complete() {

	}

	@Override
	protected void onResume() {
		// Reapplies the orientation saved in preferences before super.onResume, requesting a
		// change only when it differs.
		int currentOrientation = getRequestedOrientation();
		int cachedOrientation = PreferenceHelper.getScreenOrientation(this);
		if (currentOrientation != cachedOrientation) {
			this.setRequestedOrientation(cachedOrientation);
		}
		MyWindowManager.getInstance(this).invisibleNavigationbar();
		super.onResume();
		LogHelp.i(getClass().getSimpleName(), "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the loading dialog so one left from an unfinished load does not linger.
		dismissLoading();
		LogHelp.i(getClass().getSimpleName(), "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogHelp.i(getClass().getSimpleName(), "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogHelp.i(getClass().getSimpleName(), "onDestroy");
		// Clears cache and history and empties the main layout, then destroys the WebView last,
		// since the earlier calls still use it.
		getWebView().clearCache(true);
		getWebView().clearHistory();
		mainLayout.removeAllViews();
		getWebView().destroy();
	}

	/**
	 * loading dialog
	 */

	@Override
	public void showLoading() {
		// A new dialog is made only when none is showing, so repeated start callbacks do not stack
		// dialogs. A touch outside the dialog does not close it.
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setMessage(LanguageUtil.getString(this, LanguageUtil.STRING_ID.tb_pull_loading));
			loadingDialog.show();
		}
	}

	@Override
	public void dismissLoading() {
		// Does nothing before the first showLoading.
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}


	public void showAlertDialog(String title, String msg, DialogInterface.OnClickListener confirmClick, String btnString,
			boolean cancelAble) {
		// Shows a single neutral button; cancelAble decides whether the back key can close the
		// dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
				.setNeutralButton(btnString, confirmClick).setCancelable(cancelAble).show();
	}

	protected void setWindowFeature() {
		// Hides the title bar. Overrides may request other features, as long as they still run
		// before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
