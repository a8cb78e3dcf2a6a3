/*
 * Shows a 38 dp floating button, placed through WindowManager, whose icon is loaded from the
 * Navigation's icon URL and then used as its background. Touches on the inner image drag the
 * button, snap it to the left or right screen edge on release and save the position in
 * preferences. A short tap instead opens the navigation bar through MyWindowManager, or asks
 * NavService for a refresh when Tools.checkFile rejects the navigation files. The background turns
 * fully opaque on touch, and a Handler message posted 2 or 5 seconds later dims it again.
 * setParams must supply the window layout params before any drag.
 */
package com.cytalor.platform.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.landavik.lib.imageloader.widget.BaseLazyLoadImageView;
import com.landavik.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.service.NavService;

import java.lang.reflect.Field;

@SuppressLint("NewApi")
public class NavButtonView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {
	/**
	 * 记录当前按钮是否在屏幕至右
	 */
	private boolean isInRight = true;
	/**
	 * 上下文
	 */
	private Context context;
	/**
	 * 按钮图片
	 */
	private BasicLazyLoadImageView btn_show;
	/**
	 * 按钮背景
	 */
	private Drawable btn_bg;

	/**
	 * 说明文件
	 */
	private Navigation info;
	/**
	 * 获取WindowManager
	 */
	private WindowManager windowManager;
	/**
	 * 布局参数.
	 */
	private WindowManager.LayoutParams mParams;
	/**
	 * 记录当前手指位置在屏幕上的横坐标值
	 */
	private float xInScreen;
	/**
	 * 记录当前手指位置在屏幕上的纵坐标值
	 */
	private float yInScreen;
	/**
	 * 记录手指按下时在屏幕上的横坐标的值
	 */
	private float xDownInScreen;
	/**
	 * 记录手指按下时在屏幕上的纵坐标的值
	 */
	private float yDownInScreen;
	/**
	 * 记录手指按下时在小悬浮窗的View上的横坐标的值
	 */
	private float xInView;
	/**
	 * 记录手指按下时在小悬浮窗的View上的纵坐标的值
	 */
	private float yInView;

	/**
	 * Inflation constructor: info stays null, so initView adds no child and windowManager is never
	 * obtained.
	 */
	public NavButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public NavButtonView(Context context, Navigation info) {
		super(context);
		this.context = context;
		this.info = info;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		initView();
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		if (null != info) {
			controlInit();
			if (btn_bg != null) {
				// If the icon drawable is already present here, it is dimmed after 5 seconds;
				// otherwise the version code preference is reset through PreferenceHelper.
				handler.postDelayed(run, 5000);
			} else {
				PreferenceHelper.setVersionCode(context, "");
			}
		}
	}

	/**
	 * 控件初始化
	 */
	private void controlInit() {
		btn_show = new BasicLazyLoadImageView(context);
		LayoutParams l = new LayoutParams(Tools.dip2px(getContext(), 38),
				Tools.dip2px(getContext(), 38));
		btn_show.setLayoutParams(l);
		// Clicks are heard on this container and touches on the image; onTouch consumes every
		// touch and calls performClick on this container for taps.
		this.setOnClickListener(this);
		btn_show.setOnTouchListener(this);
		// Stays hidden until the icon load callback below makes it visible.
		this.setVisibility(View.GONE);

		Navigation.NavigationIcon navgationIcon = info.getNavigationIcon();
		if (navgationIcon != null) {

			// The loaded icon becomes the background at alpha 120 of 255, roughly half opaque; the
			// button is made visible even when the drawable is null.
			btn_show.setImageLoadCompleteCallback(new BaseLazyLoadImageView.ImageLoadCompleteCallback() {

				@Override
				public boolean loadComplete(BaseLazyLoadImageView v, Drawable drawable) {
					btn_bg = drawable;
					setButtonBackground();
					if (btn_bg != null) {
						LogHelp.i("tb_button_back_load_complete drawable: " + btn_bg.toString());
						btn_bg.setAlpha(120);
					} else {
						LogHelp.i("back drawable is null");
					}
					setVisibility(View.VISIBLE);
					return true;
				}

			});

			btn_show.requestDisplayURL(UrlManager.getFullUrl(navgationIcon.getPicUrl()));
		}

		addView(btn_show);
	}

	@SuppressWarnings("deprecation")
	public void setButtonBackground() {
		try {
			// Before API 16 View.setBackground does not exist, so the older call puts the
			// background on this container instead of on the image; any exception is ignored.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				setBackgroundDrawable(btn_bg);
			} else {
				btn_show.setBackground(btn_bg);
			}
		} catch (Exception e) {

		}
	}

	public void ControlDestory() {
		removeAllViews();
	}

	public void ResourceDestory() {
		// Cancels a pending dim and clears the drawable's callback so it no longer points at a
		// view.
		handler.removeCallbacks(run);
		if (btn_bg != null) {
			try {
				btn_bg.setCallback(null);
			} catch (Exception e) {
			}
		}
	}

	public int getViewWidth() {
		// Same 38 dp size as the image child, converted to pixels.
		return Tools.dip2px(getContext(), 38);
	}

	public int getViewHeight() {
		return Tools.dip2px(getContext(), 38);
	}

	/**
	 * 更新小悬浮窗在屏幕中的位置。
	 */
	private void updateViewPosition() {
		// Moves only while MyWindowManager holds a button view; mParams must already have been set
		// by setParams.
		if(MyWindowManager.getInstance(context).getNavBtnView() != null){
		// Subtracting the finger's offset inside the view keeps the grabbed point under the
		// finger: raw (300, 500) with a 50 px status bar and a touch at (10, 12) in the view gives
		// x = 290, y = 438.
		mParams.x = (int) (xInScreen - xInView);
		mParams.y = (int) (yInScreen - yInView);
		windowManager.updateViewLayout(this, mParams);
		}
	}

	public void setParams(WindowManager.LayoutParams params) {
		mParams = params;
	}

	@Override
	public void onClick(View v) {
		// Opens the bar when Tools.checkFile accepts the navigation files, else asks NavService to
		// fetch them again.
		if (Tools.checkFile(getContext(), info)) {
			LogHelp.i("nav file exist");
			MyWindowManager.getInstance(context).showNavigationBar(context, info);
		} else {
			LogHelp.i("downloadNavigationItemPic");
			NavService.refereshNavgationBar(context);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 comes from run and restores the dimmed alpha after a touch made the
			// background opaque.
			if (msg.what == 1) {
				setButtonBackground();
				if (btn_bg != null)
					btn_bg.setAlpha(120);
			}
		}
	};

	public void setNavBtnViewBackground() {
		if (btn_bg != null) {
			setButtonBackground();
			// Only acts once an icon exists, scheduling the dim 5 seconds later.
			handler.postDelayed(run, 5000);
		}
	}

	Runnable run = new Runnable() {

		@Override
		public void run() {
			handler.sendEmptyMessage(1);
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch event shows the background fully opaque until run dims it again.
		if (null != btn_bg)

			btn_bg.setAlpha(255);
		setButtonBackground();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 手指按下时记录必要数据,纵坐标的值都需要减去状态栏高度
			xInView = event.getX();
			yInView = event.getY();
			xDownInScreen = event.getRawX();
			// Raw y is taken below the status bar, the same basis later written into mParams.y.
			yDownInScreen = event.getRawY() - getStatusBarHeight(context);
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight(context);
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging starts only after the finger moves more than 10 px on either axis from the
			// down point, so jitter during a tap does not move the window.
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight(context);
			// 手指移动的时候更新小悬浮窗的位置
			if (Math.abs(xDownInScreen - xInScreen) > 10 || Math.abs(yDownInScreen - yInScreen) > 10)
				updateViewPosition();
			break;
		case MotionEvent.ACTION_UP:
			// 手指离开屏幕时贴边；若按下与抬起的位置相差不足10像素，则视为触发了单击事件。
			if (xInScreen > MyWindowManager.getInstance(context).screenWidth / 2) {
				// In landscape the larger display dimension is used as x, so the button goes to
				// the long edge even when the metrics report portrait sizes.
				int screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;
				int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
				if(MyWindowManager.isLandscape(context)){
					if (screenHeight > screenWidth){
						updateViewToRight(screenHeight);
					}
					else{
						updateViewToRight(screenWidth);
					}
				}else{
					updateViewToRight(screenWidth);
				}
			} else {
				// Left half snaps to x = 0.
				updateViewToLeft(0);
			}
			// A tap needs both axes under 10 px; a move of exactly 10 px neither drags nor counts
			// as a tap.
			if (Math.abs(xDownInScreen - xInScreen) < 10 && Math.abs(yDownInScreen - yInScreen) < 10) {
				performClick();
			}
			// Restarts the dim timer so it fires 2 seconds after the latest release.
			handler.removeCallbacks(run);
			handler.postDelayed(run, 2000);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 将小悬浮窗靠左移，并进行相关的数据存储
	 */
	private void updateViewToLeft(int x) {
		if(MyWindowManager.getInstance(context).getNavBtnView() != null){
		mParams.x = x;
		mParams.y = (int) (yInScreen - yInView);
		windowManager.updateViewLayout(this, mParams);
		isInRight = false;
		PreferenceHelper.setNavX(context, mParams.x);
		PreferenceHelper.setNavY(context, mParams.y);
		}
	}

	/**
	 * 将小悬浮窗靠右移，并进行相关的数据存储
	 */
	private void updateViewToRight(int x) {
		if(MyWindowManager.getInstance(context).getNavBtnView() != null){
		mParams.x = x;
		mParams.y = (int) (yInScreen - yInView);
		windowManager.updateViewLayout(this, mParams);
		isInRight = true;
		PreferenceHelper.setNavX(context, mParams.x);
		PreferenceHelper.setNavY(context, mParams.y);
		}
	}

	public int getStatusBarHeight(Context context) {
		int statusBarHeight = 0;
		if (statusBarHeight == 0) {
			try {
				// Looks up the status bar dimension id in the platform's internal R class by
				// reflection on every call; any failure returns 0, leaving touch y values
				// unadjusted.
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(o);
				statusBarHeight = context.getResources().getDimensionPixelSize(x);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Before the default handling, reports the current side to MyWindowManager and tears down
		// any open navigation bar.
		MyWindowManager.getInstance(context).updateNavBtnView(isInRight);
		MyWindowManager.getInstance(context).destoryNavigationBar();
		super.onConfigurationChanged(newConfig);
	};
}
