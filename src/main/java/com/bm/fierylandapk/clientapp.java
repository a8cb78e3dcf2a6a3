/*
 * Wires the platform SDK into the game activity's lifecycle. onCreate initializes the SDK before
 * building the notice and billing receivers and the billing helper, then starts login and sends a
 * tracking report. onResume and onPause each pair a navigation bar call with a broadcast to the
 * alarm receiver. onDestroy releases the objects made in onCreate. Activity results go to the
 * billing helper first, and the activity is both the notice and the billing listener, which only
 * log what they receive.
 */
package com.bm.fierylandapk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.BillingStatus;
import com.cytalor.platform.billing.ExitHandler;
import com.cytalor.platform.comm.BillingReceiver;
import com.cytalor.platform.comm.NoticeReceiver;
import com.cytalor.platform.listener.BillingResultListener;
import com.cytalor.platform.listener.NoticeListener;
import com.landavik.tracking.LandavikTracking;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's start: sets the platform SDK going, logs in and keeps the reminders and the
 * floating button in step with the game being in front. The engine takes no SDK results, so they
 * are logged.
 */
public class clientapp extends Cocos2dxActivity implements NoticeListener, BillingResultListener {
	public static final String TAG = "clientapp";

	private NoticeReceiver noticeReceiver;
	private BillingReceiver billingReceiver;
	private BillingUtils billingUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialized before anything else here touches it, and after super.onCreate so
		// the activity is set up first.
		CytalorGameSDK.getInstance().initialize(this, getString(R.string.platform_app_id),
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		noticeReceiver = new NoticeReceiver(this, this);
		billingReceiver = new BillingReceiver(this, this);
		billingUtils = new BillingUtils(this);
		CytalorGameSDK.getInstance().login(this);
		LandavikTracking.getInstance(this).reportAppDownloadGoal(getString(R.string.tracking_unique_id), 0);
	}

	public BillingUtils getBillingUtils() {
		return billingUtils;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper sees the result first; only when it returns false, meaning it did not
		// handle that request code, does the engine's activity receive it, so a purchase result is
		// not handed on twice.
		if (!billingUtils.IabHelper().handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CytalorGameSDK.getInstance().showNavigationbar(this);
		// Resume sends extra 1 and pause sends extra 2 to the same receiver, so the receiver hears
		// of each move of the game to and from the front.
		sendBroadcast(new Intent(this, Receivers.AlarmReceiver.class).putExtra("alarm_extra", 1));
	}

	@Override
	protected void onPause() {
		// Hidden before super.onPause, the mirror of onResume, which shows the bar only after
		// super.onResume.
		CytalorGameSDK.getInstance().invisibleNavigationbar(this);
		sendBroadcast(new Intent(this, Receivers.AlarmReceiver.class).putExtra("alarm_extra", 2));
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Each object made in onCreate is released here, before super.onDestroy.
		noticeReceiver.onDestory();
		billingReceiver.onDestory();
		billingUtils.onDestory();
		ExitHandler.getInstance().onDestory(this);
		super.onDestroy();
	}

	@Override
	public void noticeResult(int result) {
		Log.i(TAG, "notice " + result);
	}

	@Override
	public void billingResult(Purchase purchase, IabResult result) {
		// A null purchase logs only the result.
		Log.i(TAG, "billing " + result + (purchase == null ? "" : " " + purchase.getSku() + " "
				+ purchase.getmPrice() + " " + purchase.getmPrice_currency_code() + " " + purchase.getmDesc()));
	}

	@Override
	public void thirdPartyBillingResult(BillingStatus status, BillingResult result) {
		Log.i(TAG, "third party " + status.getStatusName() + (result == null ? "" : " " + result.product_id
				+ " " + result.price + " " + result.currency + " " + result.product_desc));
	}
}
