package com.cytalor.platform.comm;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the page events of a WebView to its screen.
 */
public class MyWebViewClient extends WebViewClient {
	private WebViewClientListener listener;

	/**
	 * The context is not kept.
	 */
	public MyWebViewClient(Context context, WebViewClientListener listener) {
		this.listener = listener;
	}

	/**
	 * Every page event is forwarded without a null check, so the listener must be given.
	 */
	public interface WebViewClientListener {
		void start(WebView view, String url, Bitmap favicon);

		void urlLoading(WebView view, String url);

		void end(WebView view, String url);

		void error(WebView view, int errorCode, String description, String failingUrl);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		listener.start(view, url, favicon);
	}

	/**
	 * The screen is told of the new URL, and the WebView goes on to load it itself.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		listener.urlLoading(view, url);
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		listener.end(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// super is not called; the listener alone decides what a failed page shows.
		listener.error(view, errorCode, description, failingUrl);
	}
}
