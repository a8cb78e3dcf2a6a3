/*
 * Shows a web page in a centered, dialog-like window sized from the screen's shorter side, capped
 * at 500 dp. The URL comes from the "url" extra or defaults to UrlManager.getWebMain(), and
 * onNewIntent can load another. The web callbacks drive the layout: start hides the content,
 * urlLoading makes the window square, and end wraps the height to the content, zooms the page to
 * fit, shows it and rounds the corners. The back key is swallowed, outside touches do not close
 * it, and the activity finishes when this package's login-success broadcast arrives.
 */
package com.cytalor.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.drawable.DrawableCreater;
import com.cytalor.platform.view.MainLayout;

import java.lang.reflect.Field;

public class PlatformMainActivity extends BaseActivity {

	/**
	 * Dialog width in dp, set once in onCreate and converted to pixels wherever the window or web
	 * view is sized.
	 */
	private int width;
	private WebView mWebView;
	
	/**
	 * Registered in onCreate for the package-prefixed LOGIN_SUCCESS action only; receiving it
	 * closes this activity.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 接收广播，类型由filter注册时设置
			if (null != intent) {
				String action = intent.getAction();
				if (!TextUtils.isEmpty(action)) {
					if (action.equals(getPackageName()
							+ ".cytalor.action.LOGIN_SUCCESS")) {// 登录完成
						finish();
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must be set before initContentView runs, because that method sizes the web view
		// from it; computing it ahead of super.onCreate covers that.
		width = caculateWebViewWidth();
		super.onCreate(savedInstanceState);
		
		String url = this.getUrlFromIntent(this.getIntent());
		
		if(TextUtils.isEmpty(url)){
			loadUrl(Tools.Paramet(UrlManager.getWebMain(), PlatformMainActivity.this));
		}else{
			loadUrl(Tools.Paramet(url, PlatformMainActivity.this));
		}
		
		registerEventReceiver();
		
		// setFinishOnTouchOutside exists only from API 11, hence the version guard.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			try {
				setFinishOnTouchOutside(false);
			} catch (Exception e) {
			}
		}
		
		// Content stays hidden until end reports that the page has loaded.
		View main = this.getMainLayout();
		if(main != null){
			main.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		String url = this.getUrlFromIntent(intent);
		
		// An intent without a url extra leaves the current page in place.
		if(!TextUtils.isEmpty(url)){
			loadUrl(Tools.Paramet(url, PlatformMainActivity.this));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		WindowManager.LayoutParams attr = getWindow().getAttributes();
		// Width in pixels minus the status bar height in pixels, e.g. 360 dp at density 3 with a
		// 72 px bar gives 1008 px.
		attr.width = Tools.dip2px(this, width) - getStatusBarHeight();
		getWindow().setAttributes(attr);
		
		setCorner();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterEventReceiver();
	}
	
	private String getUrlFromIntent(Intent intent){
		return intent == null ? null : intent.getStringExtra("url");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the user cannot leave this page with the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 如果点击的是返回键
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected MainLayout initContentView() {
		
		int statusBarHeight = getStatusBarHeight();
		
		MainLayout mainLayout = new MainLayout(this);
		
		// The web view is a square whose side equals the window width, centered in the layout.
		RelativeLayout.LayoutParams mWebviewLayoutParams = new RelativeLayout.LayoutParams(Tools.dip2px(this, width) - statusBarHeight, Tools.dip2px(this, width) - statusBarHeight);
		mWebviewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		mWebView = new WebView(this);
		mWebView.setLayoutParams(mWebviewLayoutParams);
		mWebView.setBackgroundColor(Color.WHITE);
		
		mainLayout.addWorkFrame(mWebView);

		mainLayout.setBackgroundDrawable(DrawableCreater.createDialogBackground(this));
		// Adds 8 dp of padding on every side; scaleWebView subtracts the two horizontal 8s when it
		// computes the zoom.
		mainLayout.setPadding(Tools.dip2px(this, 8.0F), Tools.dip2px(this, 8.0F), Tools.dip2px(this, 8.0F), Tools.dip2px(this, 8.0F));
		
		return mainLayout;
		
	}

	@Override
	protected WebView getWebView() {
		return mWebView;
	}
	
	private void scaleWebView() {
		int htmlWidth = Constants.SMALL_HTML_DEFAULT_WIDTH;
		// Usable width in dp is width minus the status bar converted to dp minus both paddings,
		// divided by the page's design width; e.g. a width of 360 and a 24 dp bar give 320 over
		// SMALL_HTML_DEFAULT_WIDTH.
		float scale = (float)(width - Tools.px2dp(this, getStatusBarHeight()) - 8 - 8) / (float)htmlWidth;
		
		WebView webView = getWebView();
		// The zoom is applied by running a script in the page, so it needs a loaded document,
		// which is why end calls it.
		webView.loadUrl("javascript:document.body.style.zoom = " + String.valueOf(scale) + ";");
	}
	
	@Override
	public void start(WebView view, String url, Bitmap favicon) {
		super.start(view, url, favicon);
		getMainLayout().setVisibility(View.GONE);
	}
	
	@Override
	public void end(WebView view, String url) {
		super.end(view, url);
		
		WindowManager.LayoutParams attr = getWindow().getAttributes();
		attr.width = Tools.dip2px(this, width) - getStatusBarHeight();
		// After a load the height wraps the content instead of keeping the square set in
		// urlLoading.
		attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(attr);
		
		scaleWebView();
		
		LogHelp.i("load end url: " + url);
		
		getMainLayout().setVisibility(View.VISIBLE);
		
		setCorner();
		
	}
	
	@Override
	public void urlLoading(WebView view, String url) {
		WindowManager.LayoutParams attr = getWindow().getAttributes();
		attr.width = Tools.dip2px(this, width) - getStatusBarHeight();
		// While a new URL loads, the window is forced back to a square with the same side as the
		// web view.
		attr.height = Tools.dip2px(this, width) - getStatusBarHeight();
		getWindow().setAttributes(attr);
	}
	
	private int caculateWebViewWidth(){
		int ret = 500;
		
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		
		LogHelp.i("screenWidth: " + screenWidth);
		LogHelp.i("screenHeight: " + screenHeight);
		
		// Uses the shorter screen side so the result is the same in portrait and landscape; e.g.
		// 1080x1920 px at density 3 gives 360 dp, while an 800 dp side is capped to 500.
		int realWidthDp = Tools.px2dp(this, screenWidth > screenHeight ? screenHeight : screenWidth);
		
		LogHelp.i("real screen width in dp: "  + realWidthDp);
		
		ret = realWidthDp < ret ? realWidthDp : ret;
		
		return ret;
	}
	
	private int getStatusBarHeight(){
		
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the visible frame is taken as the status bar height in pixels.
		int statusBarHeight = frame.top;
		
		LogHelp.i("statusBarHeight window: " + statusBarHeight);
		
		// When that is 0, the id of the internal status_bar_height dimension is read by reflection
		// and resolved to pixels; any failure leaves the height at 0.
		if(statusBarHeight == 0){
			
			try {
				
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				
				Field field = c.getField("status_bar_height");
				int x = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = getResources().getDimensionPixelSize(x);
				LogHelp.i("statusBarHeight reflect: " + statusBarHeight);
				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			
		}
		
		return statusBarHeight;
	}
	
	private void setCorner(){
		GradientDrawable gd = new GradientDrawable();
		// Sets a transparent window background with 10 dp rounded corners, reapplied on resume and
		// after each load.
		gd.setCornerRadius(Tools.dip2px(this, 10.0F));
		gd.setColor(Color.TRANSPARENT);
		getWindow().setBackgroundDrawable(gd);
	}
	
	private void registerEventReceiver() {
		IntentFilter filter = new IntentFilter(getPackageName()
				+ ".cytalor.action.LOGIN_SUCCESS");// action类型
		registerReceiver(this.eventReceiver, filter);
	}
	
	private void unRegisterEventReceiver() {
		// Errors from unregistering, such as for a receiver that was never registered, are
		// ignored.
		try {
			unregisterReceiver(this.eventReceiver);
		} catch (Exception e) {
			
		}
	}
	
}
