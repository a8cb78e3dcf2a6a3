package com.cytalor.platform.view;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.cytalor.platform.comm.LanguageUtil;

/**
 * Root layout of the web activities. It holds the web frame, whose web view shows the error text
 * as a data:text/html page when a page fails to load: the next load replaces it, and
 * BaseActivity's reload skips it to return to the last real page.
 */
public class MainLayout extends RelativeLayout {

	private Context context;

	/**
	 * The frame's web view: the frame itself, or the refreshable view of a PullToRefreshWebView.
	 */
	private WebView webView;

	public MainLayout(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Adds the web frame with the layout params the caller has already set on it.
	 */
	public void addWorkFrame(View frame) {
		// Any frame that is not a PullToRefreshWebView must be a WebView itself. showPageError
		// needs this to have run first.
		webView = frame instanceof PullToRefreshWebView ? ((PullToRefreshWebView) frame).getRefreshableView()
				: (WebView) frame;
		addView(frame);
	}

	/**
	 * Loads the error text into the frame's web view. The layout itself is made visible too,
	 * because PlatformMainActivity hides it while a page loads and would otherwise show nothing.
	 */
	public void showPageError() {
		// Read each time, so a language received after this layout was built is used. The text is
		// URL-encoded, as loadData takes it.
		webView.loadData(Uri.encode(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_web_error)),
				"text/html; charset=UTF-8", null);
		setVisibility(View.VISIBLE);
	}
}
