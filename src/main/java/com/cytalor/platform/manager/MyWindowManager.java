/*
 * Lazily created process-wide singleton that places two floating overlay views through the system
 * WindowManager: a small button and a full-width navigation bar. It also shows confirm, alert and
 * progress dialogs at the same phone window type. The button and the bar exclude each other.
 * Showing the bar first removes the button, and the button is shown only while the bar is not both
 * attached and visible. Each view keeps its own LayoutParams, built on first creation and
 * discarded by its destroy method. The button's params keep its x between shows, and a positive x
 * snaps back to the current right edge. release tears everything down and clears the singleton, so
 * the next getInstance builds a fresh one.
 */
package com.cytalor.platform.manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.view.NavButtonView;
import com.cytalor.platform.view.NavigationView;

import java.lang.reflect.Field;

/**
 * @Description 窗口管理类
 */
public class MyWindowManager {

	/**
	 * Shared instance, created and cleared under the same class lock.
	 */
	private static MyWindowManager instance;
	/**
	 * Taken from the application context so it does not depend on the caller's lifetime.
	 */
	private WindowManager windowManager;

	private WindowManager.LayoutParams tbParams;

	private WindowManager.LayoutParams navViewParams;

	private NavButtonView tbIcon;

	private ProgressDialog pd;

	private NavigationView navView;

	/**
	 * Display size captured once at construction and never refreshed, which is why
	 * createNavItemView picks the larger or smaller value by orientation.
	 */
	public int screenWidth = 0;
	public int screenHeight = 0;

	private MyWindowManager(Context context) {
		windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	/**
	 * Double-checked lazy creation; a context passed after the first successful call is ignored.
	 */
	public static MyWindowManager getInstance(Context context) {
		if (instance == null) {
			synchronized (MyWindowManager.class) {
				if (instance == null) {
					instance = new MyWindowManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Docks the button at the left edge (x 0) or at the current display width, e.g. x 1080 on a
	 * 1080-px-wide display. It does nothing until createTBIcon has built both tbIcon and tbParams.
	 */
	public void updateNavBtnView(boolean isInRight) {
		if (tbIcon != null) {
			if (isInRight) {
				tbParams.x = tbIcon.getContext().getResources().getDisplayMetrics().widthPixels;
			} else {
				tbParams.x = 0;
			}
			windowManager.updateViewLayout(tbIcon, tbParams);
		}
	}

	public NavButtonView getNavBtnView() {
		return tbIcon;
	}

	public void setVisibleTBIcon() {
		if (tbIcon != null) {
			tbIcon.setVisibility(View.VISIBLE);
			tbIcon.setNavBtnViewBackground();

			// A positive x means docked right. It is reset to the current width, so after rotating
			// from 1920 to 1080 px wide the button sits at 1080 rather than 1920.
			int x = tbParams.x;
			if (x > 0) {
				tbParams.x = tbIcon.getContext().getResources().getDisplayMetrics().widthPixels;
			}

			// addView is for a detached view and updateViewLayout for an attached one, so the
			// parent check picks between them.
			if (tbIcon.getParent() == null) {
				windowManager.addView(tbIcon, tbParams);
			} else {
				windowManager.updateViewLayout(tbIcon, tbParams);
			}
		}
	}

	public void showTbButton(Context context, Navigation info) {
		// The button is shown only while the navigation bar is absent, detached or not visible.
		if (navView == null || navView.getParent() == null || navView.getVisibility() != View.VISIBLE) {
			if (tbIcon == null) {
				// First show builds the button and its params; later shows reuse them and keep the
				// stored position.
				createTBIcon(context, info);
			} else {
				int x = tbParams.x;
				if (x > 0) {
					tbParams.x = tbIcon.getContext().getResources().getDisplayMetrics().widthPixels;
				}
			}

			if (tbIcon.getParent() == null) {
				windowManager.addView(tbIcon, tbParams);
			} else {
				windowManager.updateViewLayout(tbIcon, tbParams);
			}
			tbIcon.setVisibility(View.VISIBLE);
		}
	}

	public void showNavigationBar(Context context, Navigation info) {
		// Removes the button first so the two overlays never appear together.
		dismisTbButton();
		if (navView == null) {
			createNavItemView(context, info);
		}
		navView.setVisibility(View.VISIBLE);
		if (navView.getParent() == null) {
			// Width is reset on every attach because the orientation may have changed since the
			// params were built.
			navViewParams.width = context.getResources().getDisplayMetrics().widthPixels;
			windowManager.addView(navView, navViewParams);
		}
		navView.scrollOut();
	}

	public void showConfirmDialog(Context context, String msg, String yes, String no,
			DialogInterface.OnClickListener yesClick, DialogInterface.OnClickListener noClick) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Cytalor").setMessage(msg)
				.setNegativeButton(no, noClick).setPositiveButton(yes, yesClick).create();
		// The window type is set before show(), since it must be in place before the window is
		// added.
		dialog.getWindow().setType(LayoutParams.TYPE_PHONE);
		dialog.show();
	}

	public void showLoadingView(Context context, String msg) {
		// Each call replaces pd without dismissing the earlier dialog, so only the latest one can
		// later be dismissed.
		pd = new ProgressDialog(context);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage(msg);
		pd.getWindow().setType(LayoutParams.TYPE_PHONE);

		pd.show();
	}

	public void showAlertDialog(Context context, String msg, String title) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).create();
		dialog.getWindow().setType(LayoutParams.TYPE_PHONE);
		dialog.show();
	}

	public void dismisTbButton() {
		try {
			// removeView throws when the view is null or not attached. The exception is swallowed,
			// and setVisibility is then skipped.
			windowManager.removeView(tbIcon);
			tbIcon.setVisibility(View.GONE);
		} catch (Exception e) {
		}
	}

	public void dismissNavigationBar() {
		try {
			windowManager.removeView(navView);
			navView.setVisibility(View.GONE);
		} catch (Exception e) {
		}
	}

	public void dismissLoadingView() {
		LogHelp.i("dismissLoadingView");
		// pd is kept after dismissal, so repeated calls dismiss the same dialog again.
		if (pd != null) {
			LogHelp.i("dismissLoadingView ProgressDialog is not null");
			pd.dismiss();
		}
	}

	private void createTBIcon(Context context, Navigation info) {

		// When info is null no button is created and tbIcon keeps its previous value.
		if (info != null) {
			tbIcon = new NavButtonView(context, info);

			// Existing params are reused, so a rebuilt button keeps its last position.
			if (tbParams == null) {
				tbParams = new WindowManager.LayoutParams();
				tbParams.type = LayoutParams.TYPE_PHONE;
				tbParams.format = PixelFormat.TRANSLUCENT;
				tbParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
				tbParams.gravity = Gravity.LEFT | Gravity.TOP;
				tbParams.width = tbIcon.getViewWidth();
				tbParams.height = tbIcon.getViewHeight();
				tbParams.x = 0;
				// Starts one third down the screen, minus the status bar; e.g. a 1920-px height
				// with a 72-px bar gives 640 - 72 = 568.
				tbParams.y = screenHeight / 3 - getStatusBarHeight(context);
			}

			tbIcon.setParams(tbParams);
		}

	}

	private void createNavItemView(Context context, Navigation info) {
		if (navView == null) {
			navView = new NavigationView(context, info);
			if (navViewParams == null) {
				navViewParams = new WindowManager.LayoutParams();
				navViewParams.type = LayoutParams.TYPE_PHONE;
				navViewParams.format = PixelFormat.TRANSLUCENT;
				navViewParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
				navViewParams.gravity = Gravity.LEFT | Gravity.TOP;
				// Width comes from orientation, not from the stored fields. For a captured
				// 1080x1920, landscape gives 1920 and portrait gives 1080.
				if (isLandscape(context)) {
					navViewParams.width = screenWidth > screenHeight ? screenWidth : screenHeight;
				} else {
					navViewParams.width = screenWidth < screenHeight ? screenWidth : screenHeight;
				}

				navViewParams.height = navView.getViewHeight();
				navViewParams.x = 0;
				navViewParams.y = 0;
			}
		}
	}

	/**
	 * 完全隐藏
	 */
	public void invisibleNavigationbar() {
		dismisTbButton();
		dismissNavigationBar();
	}

	/**
	 * 销毁NavButtonView资源
	 */
	public void destoryTbButton() {
		dismisTbButton();
		if (tbIcon != null) {
			tbIcon.ResourceDestory();
			tbIcon = null;
			// Clearing the params makes the next createTBIcon rebuild them, resetting the button
			// to the left edge at one third height.
			tbParams = null;
		}
	}

	/**
	 * 销毁NavigationView资源
	 */
	public void destoryNavigationBar() {
		dismissNavigationBar();
		if (navView != null) {
			navView.ResourceDestory();
			navView = null;
			// Clearing navView lets showNavigationBar build a new bar and new params on its next
			// call.
			navViewParams = null;
		}
	}

	public void destoryAllViews() {
		destoryTbButton();
		destoryNavigationBar();
	}

	public void release() {
		synchronized (MyWindowManager.class) {
			// Teardown errors are swallowed so the singleton is cleared even when a view fails to
			// detach.
			try {
				destoryAllViews();
			} catch (Exception e) {
			}
			instance = null;
		}
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getStatusBarHeight(Context context) {
		int statusBarHeight = 0;
		if (statusBarHeight == 0) {
			try {
				// The framework's internal status_bar_height dimension id is read by reflection;
				// any failure leaves the result at 0.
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

}
