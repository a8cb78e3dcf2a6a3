/*
 * Receives billing result broadcasts for this app and forwards them to a BillingResultListener,
 * choosing the listener method by the pay-type extra. Registration happens in the constructor, so
 * each instance is live at once and must later be unregistered with onDestory. Google results pass
 * the serialized Purchase and IabResult straight through. Third-party results turn the int status
 * into a BillingStatus first.
 */
package com.cytalor.platform.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.BillingStatus;
import com.cytalor.platform.listener.BillingResultListener;

/***
 * 订购结果广播接收器<br/>
 * 不要忘记在游戏的Activity的onDestroy方法中调用{@link #onDestory()}注销订购结果广播接收器<br/>
 * Only senders holding the signature permission package name + {@link Constants#BILLING_PERMISSION},
 * which the game's manifest declares, reach it.
 * <p>
 * eg：
 * 
 * <pre>
 * &#064;Override
 * public void onDestroy() {
 * 	this.receiver.onDestory();
 * 	super.onDestroy();
 * }
 * </pre>
 * 
 * 
 */
public class BillingReceiver extends BroadcastReceiver {

	private Context context;
	private BillingResultListener billingResultListener;

	public BillingReceiver(Context context,
			BillingResultListener billingResultListener) {
		this.context = context;
		this.billingResultListener = billingResultListener;
		RegisterReceiver();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String payType = intent.getStringExtra(Constants.KEY_PAY_TYPE);
		// Intents whose pay type matches neither constant are ignored.
		if (Constants.PAY_TYPE_GOOGLE.equals(payType)) {
			Purchase info = (Purchase) intent.getSerializableExtra("purchase");
			IabResult result = (IabResult) intent
					.getSerializableExtra("IabResult");
			billingResultListener.billingResult(info, result);
		} else if (Constants.PAY_TYPE_THIRD_PARTY.equals(payType)) {
			// A missing status extra is read as BILLING_CANCEL.
			int status = intent.getIntExtra(Constants.KEY_BILLING_STATUS,
					Constants.BILLING_CANCEL);
			BillingResult ret = intent
					.getParcelableExtra(Constants.KEY_BILLING_RESULT);
			billingResultListener.thirdPartyBillingResult(getStatus(status), ret);
		}
	}

	public void onDestory() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so the
		// exception from a second call is ignored here.
		try {
			context.unregisterReceiver(this);
		} catch (Exception e) {
		}
	}

	private void RegisterReceiver() {
		IntentFilter filter = new IntentFilter();
		// Prefixing the package name makes the action, and the permission below, specific to the
		// host app. The permission argument lets only broadcasters holding it deliver.
		filter.addAction(context.getPackageName() + Constants.BILLING_ACTION);
		context.registerReceiver(this, filter, context.getPackageName() + Constants.BILLING_PERMISSION, null);
	}

	private BillingStatus getStatus(int status) {
		BillingStatus billingStatus;
		switch (status) {
		case Constants.BILLING_SUCCESS:
			billingStatus= BillingStatus.SUCCESS;
			break;
		case Constants.BILLING_FAIL:
			billingStatus = BillingStatus.FAIL;
			break;
		case Constants.BILLING_CANCEL:
			billingStatus = BillingStatus.CANCEL;
			break;
		case Constants.BILLING_WAIT:
			billingStatus = BillingStatus.WAIT;
			break;
		// Unknown codes map to CANCEL. For example, 10004 gives WAIT but 0 gives CANCEL.
		default:
			billingStatus = BillingStatus.CANCEL;
			break;
		}
		return billingStatus;
	}
}
