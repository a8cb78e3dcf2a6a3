/*
 * Shows a full-screen web page under a 60 dp title bar whose back button finishes the activity.
 * The page sits in a pull-to-refresh container whose inner web view serves as this activity's web
 * view, and the refresh indicator stops when a load ends or fails. The URL comes from the "url"
 * extra and is passed through Tools.Paramet, and the back key walks the web history before
 * leaving.
 */
package com.cytalor.platform;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.view.MainLayout;
import com.cytalor.platform.view.PullToRefreshWebView;
import com.cytalor.platform.view.WebViewTitleBar;

public class TabActivity extends BaseActivity {

	private WebView mWebView;
	private WebViewTitleBar titleBar;
	private PullToRefreshWebView mPullRefreshWebView;
	private String url;

	private View.OnClickListener backClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TabActivity.this.finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// There is no fallback URL here: an intent without the extra passes null to Tools.Paramet.
		url = this.getIntent().getStringExtra("url");
		
		loadUrl(Tools.Paramet(url, TabActivity.this));
		
	}
	
	@Override
	protected MainLayout initContentView() {
		MainLayout mainLayout = new MainLayout(this);
		
		titleBar = new WebViewTitleBar(this, backClick);
		RelativeLayout.LayoutParams titleBarLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Tools.dip2px(this, 60.0f));
		// The fixed id lets the web view be placed below the title bar with RelativeLayout.BELOW.
		titleBar.setId(Constants.WEBVIEW_TITLE_BAR_ID);
		mainLayout.addView(titleBar, titleBarLayoutParams);
		
		mPullRefreshWebView = new PullToRefreshWebView(this, this);

		RelativeLayout.LayoutParams mPullRefreshWebViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mPullRefreshWebViewParams.addRule(RelativeLayout.BELOW, Constants.WEBVIEW_TITLE_BAR_ID);
		// getWebView returns this inner view, and onBackPressed navigates its history.
		mWebView = mPullRefreshWebView.getRefreshableView();
		mPullRefreshWebView.setLayoutParams(mPullRefreshWebViewParams);

		mainLayout.addWorkFrame(mPullRefreshWebView);
		
		mainLayout.setBackgroundColor(Color.WHITE);
		
		return mainLayout;
	}

	@Override
	protected WebView getWebView() {
		return mWebView;
	}
	
	@Override
	public void end(WebView view, String url) {
		super.end(view, url);
		// Stopped on both end and error, so the refresh spinner clears whether the load succeeds
		// or fails.
		mPullRefreshWebView.onRefreshComplete();
	}

	@Override
	public void error(WebView view, int errorCode, String description, String failingUrl) {
		super.error(view, errorCode, description, failingUrl);
		mPullRefreshWebView.onRefreshComplete();
	}

	@Override
	public void onBackPressed() {
		// Steps back through page history first; if the web view throws, the default back behavior
		// runs instead.
		try {
			if(mWebView.canGoBack()){
				mWebView.goBack();
			}else{
				super.onBackPressed();
			}
		} catch (Exception e) {
			super.onBackPressed();
		}
	}
	
}
