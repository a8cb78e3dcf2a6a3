/*
 * Shows a web payment page in a full-screen WebView below a title bar, inside a pull-to-refresh
 * wrapper. onCreate builds the layout and reads an optional pay_id extra. With a pay_id, the
 * activity posts to the single-payment URL with that id, and without one it posts to the payment
 * list URL. Page-load callbacks from MyWebViewClient drive the refresh indicator, a JavaScript
 * bridge named CytalorPfJs gives the page access to BillingUtils, and billing results come back
 * through onActivityResult.
 */
package com.cytalor.platform.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.CytalorBaseActivity;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LanguageUtil.STRING_ID;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.MyWebViewClient;
import com.cytalor.platform.comm.MyWebViewClient.WebViewClientListener;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.js.BillingJavaScriptInterface;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.view.PullToRefreshWebView;
import com.cytalor.platform.view.PullToRefreshWebView.ReLoadListener;
import com.cytalor.platform.view.WebViewTitleBar;

@SuppressLint("NewApi")
public class BillingActivity extends CytalorBaseActivity implements
		WebViewClientListener, ReLoadListener {


	private WebView webView;
	private PullToRefreshWebView mPullRefreshWebView;
	/**
	 * True when a non-empty pay_id extra was passed, and it decides between the single-payment and
	 * payment-list URLs in both initView and relod.
	 */
	private boolean isSinglePay = false;
	/**
	 * Set when a result with request code 10001 arrives in onActivityResult.
	 */
	private boolean isBilling;
	private String pay_id;
	private RelativeLayout mainLayout;
	private WebViewTitleBar titleBar;

	/**
	 * Guards against registering the JavaScript bridge more than once on the same WebView.
	 */
	private boolean hasAddJS;
	private Context context;
	private BillingJavaScriptInterface js;
	private BillingUtils billingUtils;
	/**
	 * Entry URL for the current mode, built by Tools.Paramet, which checkUrl returns when history
	 * holds only data:text/html pages.
	 */
	private String mainUrl;
	private WebBackForwardList mWebBackForwardList;
	/**
	 * The form body posted to the entry URL, kept so relod can post the same body again when the
	 * entry page is refreshed.
	 */
	private String params;

	/**
	 * The title bar's back button closes the whole activity, whereas the hardware back key first
	 * steps back through WebView history.
	 */
	private android.view.View.OnClickListener backClick = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so this call
		// must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		MyWindowManager.getInstance(this)
				.invisibleNavigationbar();

		mainLayout = new RelativeLayout(this);
		LayoutParams mainParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(mainParams);

		titleBar = new WebViewTitleBar(this, backClick);
		RelativeLayout.LayoutParams titleBarLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Tools.dip2px(this, 60));
		// This id lets the WebView wrapper be placed below the title bar through the BELOW rule on
		// its layout params.
		titleBar.setId(Constants.WEBVIEW_TITLE_BAR_ID);
		mainLayout.addView(titleBar, titleBarLayoutParams);
		RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webViewLayoutParams.addRule(RelativeLayout.BELOW, Constants.WEBVIEW_TITLE_BAR_ID);
		mPullRefreshWebView = new PullToRefreshWebView(this, this);
		mPullRefreshWebView.setModeNone();
		mPullRefreshWebView.setPullToRefreshLabel(LanguageUtil.getString(
				context, STRING_ID.tb_pull_loading));
		mPullRefreshWebView.setLayoutParams(webViewLayoutParams);
		// The WebView inside the wrapper is the one configured and loaded in initView.
		webView = mPullRefreshWebView.getRefreshableView();

		mainLayout.addView(mPullRefreshWebView);
		mainLayout.setBackgroundColor(Color.WHITE);
		setContentView(mainLayout);

		// The pay_id must be read before initView, because isSinglePay decides which URL and body
		// initView posts.
		pay_id = getIntent().getStringExtra("pay_id");
		if (!TextUtils.isEmpty(pay_id)) {
			isSinglePay = true;
		}
		initView();
	}

	@Override
	protected void onResume() {
		// The navigation bar is hidden again on each resume as well as in onCreate.
		MyWindowManager.getInstance(this)
				.invisibleNavigationbar();

		// Re-applies the orientation saved in preferences if it differs from the current request;
		// e.g. if the saved value is landscape and portrait is now requested, landscape is
		// requested again.
		int currentOrientation = getRequestedOrientation();
		int cachedOrientation = PreferenceHelper.getScreenOrientation(this);
		if (currentOrientation != cachedOrientation) {
			this.setRequestedOrientation(cachedOrientation);
		}
		super.onResume();

	}

	private void initView() {
		// BillingUtils is created first because the JavaScript bridge below receives it.
		billingUtils = new BillingUtils(this);

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.getSettings().setJavaScriptEnabled(true);// 可用JS
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		// MyWebViewClient is given this activity as its listener, which is how the start, end and
		// error callbacks below get called.
		webView.setWebViewClient(new MyWebViewClient(this, this));
		if (!hasAddJS) {
			js = new BillingJavaScriptInterface(this, webView, mainUrl,
					billingUtils);
			// Page scripts reach the bridge through the global object CytalorPfJs.
			webView.addJavascriptInterface(js, "CytalorPfJs");
			hasAddJS = true;
		}

		if (!isSinglePay) {
			// The body is key=value pairs joined by &; e.g. with app id 12 and game server s it
			// reads os_type=android&app_id=12&back_url=s.
			params = "os_type=android&app_id=" + Tools.getAppId(context)
					+ "&back_url="
					+ CytalorGameSDK.getInstance().getGameServer(this);
			// postUrl sends the params as a POST body, and getBytes encodes them with the
			// platform's default charset.
			webView.postUrl(
					Tools.Paramet(UrlManager.getWebPaymentList(), context),
					params.getBytes());
			// The same Paramet-built URL is stored so that relod can compare the current page with
			// it exactly.
			mainUrl = Tools.Paramet(UrlManager.getWebPaymentList(),
					context);
		} else {
			
			// Same body as the list mode, with &pay_id=<id> added at the end.
			params = "os_type=android&app_id=" + Tools.getAppId(context)
					+ "&back_url="
					+ CytalorGameSDK.getInstance().getGameServer(this)
					+ "&pay_id=" + pay_id;
			webView.postUrl(
					Tools.Paramet(UrlManager.getWebSelectPay(), context),
					params.getBytes());
			mainUrl = Tools.Paramet(UrlManager.getWebSelectPay(), context);
			

		}
		LogHelp.i("params", params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10001 is handed to BillingUtils' IabHelper along with the returned intent,
		// while every request code still goes on to the superclass.
		if (requestCode == 10001) {
			isBilling = true;
			billingUtils.IabHelper().handleActivityResult(requestCode,
					resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void start(WebView view, String url, Bitmap favicon) {

		// Shows the refresh indicator while a page loads, and both end and error clear it, so a
		// failed load also stops it.
		mPullRefreshWebView.setRefreshing();

	}

	@Override
	public void end(WebView view, String url) {

		mPullRefreshWebView.onRefreshComplete();
	}

	@Override
	public void error(WebView view, int errorCode, String description,
			String failingUrl) {
		mPullRefreshWebView.onRefreshComplete();

	}

	@Override
	public void urlLoading(WebView view, String url) {

	}

	@Override
	public void relod() {
		// Stays empty when history is empty. An empty string contains no data:text/html and
		// matches no entry URL, so that case falls through to webView.reload().
		String indexUrl = "";
		mWebBackForwardList = webView.copyBackForwardList();

		if (mWebBackForwardList.getSize() > 0) {
			indexUrl = mWebBackForwardList
					.getItemAtIndex(mWebBackForwardList.getCurrentIndex())
					.getUrl();
		}

		if (!isSinglePay) {
			if (indexUrl.contains("data:text/html")) {

				indexUrl = checkUrl();
				if (indexUrl.equals(Tools.Paramet(
						UrlManager.getWebPaymentList(), context))) {
					webView.postUrl(
							Tools.Paramet(UrlManager.getWebPaymentList(),
									context), params.getBytes());

				} else {
					webView.loadUrl(indexUrl);
				}
			} else {
				if (indexUrl.equals(Tools.Paramet(
						UrlManager.getWebPaymentList(), context))) {
					webView.postUrl(
							Tools.Paramet(UrlManager.getWebPaymentList(),
									context), params.getBytes());
				} else {
					webView.reload();
				}
			}

		} else {

			if (indexUrl.contains("data:text/html")) {
				indexUrl = checkUrl();
				if (indexUrl
						.equals(Tools.Paramet(
								UrlManager.getWebSelectPay(), context))) {
					webView.postUrl(
							Tools.Paramet(UrlManager.getWebSelectPay(),
									context), params.getBytes());
				} else {
					webView.loadUrl(indexUrl);
				}
			} else {
				if (indexUrl
						.equals(Tools.Paramet(
								UrlManager.getWebSelectPay(), context))) {
					webView.postUrl(
							Tools.Paramet(UrlManager.getWebSelectPay(),
									context), params.getBytes());
				} else {
					webView.reload();
				}
			}

			
		}
	}

	/**
	 * Walks history from newest to oldest and returns the first URL that is not a data:text/html
	 * page; e.g. the history [list, detail, data:...] gives detail. With no such entry it returns
	 * mainUrl.
	 */
	private String checkUrl() {
		mWebBackForwardList = webView.copyBackForwardList();
		int size = mWebBackForwardList.getSize();
		if (size != 0) {
			for (int i = size - 1; i >= 0; i--) {
				if (!mWebBackForwardList.getItemAtIndex(i).getUrl()
						.contains("data:text/html")) {
					return mWebBackForwardList.getItemAtIndex(i).getUrl();
				}
			}
		}
		return mainUrl;
	}

	@Override
	public void complete() {
		mPullRefreshWebView.onRefreshComplete();
	}

	@Override
	public void onBackPressed() {
		// Back steps through WebView history first and leaves the activity only when there is
		// none, and any exception falls back to the default back behaviour.
		try {
			if (webView.canGoBack()) {

				webView.goBack();
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			super.onBackPressed();
		}

	}

	@Override
	protected void onDestroy() {
		// Views are detached and history and cache are cleared before destroy(), which has to be
		// the last call on the WebView. Passing true to clearCache also removes the cached disk
		// files.
		this.mainLayout.removeAllViews();
		webView.clearHistory();
		webView.clearCache(true);
		webView.removeAllViews();
		webView.destroy();
		super.onDestroy();
	}
}
