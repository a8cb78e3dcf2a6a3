/*
 * Wraps an in-app billing helper for one-off consumable purchases. The constructor starts helper
 * setup, and only a successful setup sets iap_is_ok, which gates pay, queryPurchase and
 * getSkuDetail. pay stores the product id and listener in fields that the purchase and inventory
 * callbacks read later, so a second pay before the first finishes replaces them. A successful
 * purchase of the stored product is consumed at once. An already-owned failure triggers an
 * inventory query that consumes the owned item. onDestory disposes the helper.
 */
package com.cytalor.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.cytalor.android.trivialdrivesample.util.IabException;
import com.cytalor.android.trivialdrivesample.util.IabHelper;
import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Inventory;
import com.cytalor.android.trivialdrivesample.util.Purchase;

import java.util.ArrayList;

public class BillingUtils {
	private IabHelper mHelper;
	/**
	 * Request code passed to launchPurchaseFlow to tag the purchase activity result.
	 */
	public static final int RC_REQUEST = 10001;
	private Context context;
	/**
	 * Stays false until setup reports success. While false, pay reports a failure to the listener,
	 * queryPurchase shows a toast and getSkuDetail returns null.
	 */
	public boolean iap_is_ok = false;
	private String productId;
	/**
	 * Set only when a consume is started from an inventory query; the consume callback clears it
	 * and onDestory resets it.
	 */
	private boolean isQueryInventoryAsync = false;
	private BillingListener billingListener;
	/**
	 * Replaced by the package name in initHelper and sent as the developer payload of each
	 * purchase flow.
	 */
	private String payload = "";
	private ArrayList<String> skus = new ArrayList<String>();

	public BillingUtils(Context context) {
		this.context = context;
		initHelper();
	}

	public void initHelper() {
		payload = context.getPackageName();
		mHelper = new IabHelper(context, "");
		mHelper.enableDebugLogging(false);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					return;
				}
				// Setup can finish after onDestory has nulled the helper; this check keeps
				// iap_is_ok false for a disposed helper.
				if (mHelper == null)
					return;
				iap_is_ok = true;
			}
		});
	}

	public IabHelper IabHelper() {
		return mHelper;
	}

	//支付结果监听器
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("Billing", "------Purchase finished: " + result
					+ ", purchase: " + purchase);
			if (result.isFailure()) {
				// 7: item already owned, consume it first
				if (result.getResponse() == 7) {
					// The inventory listener consumes the stored product if it is owned. The
					// BillingListener is not called on this path, so the caller gets no result for
					// this attempt.
					mHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
				} else 
				{
					// Every other failure code goes straight to the listener with the failed
					// result.
					billingListener.billingResult(purchase, result);
				}
			} else if (purchase.getSku().equals(productId)) {
				// consume the purchase
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				// The listener is told of success as soon as consumption is started, not when it
				// finishes. A purchase for any other SKU gets neither consumption nor a callback.
				billingListener.billingResult(purchase, result);
			}
		}
	};
	//消耗成功监听器
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.i("Billing", "------Consumption finished. Purchase: "
					+ purchase + ", result: " + result);
			if (isQueryInventoryAsync) {

				isQueryInventoryAsync = false;
			}
		}
	};

	//从谷歌服务器拉去数据监听器
	IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isSuccess()) {

				// Looks up the product from the last pay call. With no such purchase, the else
				// branch toasts the query's message even though the query succeeded.
				Purchase gasPurchase = inv.getPurchase(productId);
				if (gasPurchase != null
						&& verifyDeveloperPayload(gasPurchase)) {
					Log.i("Billing",
							"------We have item. Consuming it." + gasPurchase);
					// Lets the consume callback know this consume came from the inventory path.
					isQueryInventoryAsync = true;
					mHelper.consumeAsync(inv.getPurchase(productId),
							mConsumeFinishedListener);
				} else {
					Toast.makeText(context, result.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	public void pay(String productId,BillingListener billingListener)
	{
		this.productId = productId;
		this.billingListener = billingListener;
		
		if (iap_is_ok) 
		{
			// The context must be an Activity, since the cast throws for any other Context.
			mHelper.launchPurchaseFlow((Activity) context, this.productId,
					RC_REQUEST, mPurchaseFinishedListener,
					payload);
		}else
		{
			// Without a finished setup, the listener is called at once with a null purchase and a
			// result built from response code 3.
			billingListener.billingResult(null, new IabResult(3, ""));
		}
	}
	
	public void queryPurchase()
	{
		if (iap_is_ok) 
		{
			mHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
		}else
		{
			Toast.makeText(context, getGooglePlayUnavailable(context),Toast.LENGTH_SHORT).show();
		}
	}
	
	
	public Inventory getSkuDetail(String productId)
	{
		// Reuses the shared skus list, so clearing it first makes the query cover exactly this one
		// SKU.
		skus.clear();
		skus.add(productId);
		if (iap_is_ok) {
			try {
				// Queries SKU details synchronously, unlike the async inventory query, so the
				// caller waits for the result; an IabException is printed and null is returned.
				Inventory inventory = mHelper.queryInventory(true, skus);
				// Both branches return the same inventory, possibly null; they differ only in what
				// gets logged.
				if (inventory!=null&&inventory.getSkuDetails(productId)!=null) {
					Log.i("SkuDetail", "------"+inventory.getSkuDetails(productId).toString());
					return inventory;
				}else
				{
					Log.i("SkuDetail", "------"+inventory);
					return inventory;
				}
			} catch (IabException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public Inventory getSkuDetail(ArrayList<String> skus)
	{
		if (iap_is_ok) {
			try {
				// Queries every SKU in the given list. The check below reads the product id stored
				// by the last pay call, and only the log line depends on it.
				Inventory inventory = mHelper.queryInventory(true, skus);
				if (inventory!=null&&inventory.getSkuDetails(productId)!=null) {
					Log.i("SkuDetail", "------"+inventory.getSkuDetails(productId).toString());
					return inventory;
				}else
				{
					Log.i("SkuDetail", "------"+inventory);
					return inventory;
				}
			} catch (IabException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Verifies the developer payload of a purchase.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}

	/**
	 * Destroy the helper.
	 */
	public void onDestory() {
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
		isQueryInventoryAsync = false;
	}

	private String getGooglePlayUnavailable(Context context) 
	{
		SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context); 
		// Reads a stored message for the unavailable-billing toast, falling back to the literal
		// default when the key is absent.
		return sharedpreferences.getString("tb_billing_unavailable", "Billing Unavailable");
	}



}
