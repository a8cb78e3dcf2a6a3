// Stand-in for the Google Play in-app billing helper (not the real library): Google Play billing
// is not rebuilt here. Setup succeeds, the store answers unpaid (a purchase flow finishes with a
// failure result and no purchase) and the inventory owns nothing, until a test's own call makes
// the next purchase succeed or lists a product's details.
package com.cytalor.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/** What the store holds for every helper: owned purchases and listed products. */
	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();
	private static final Map<String, SkuDetails> sListed = new HashMap<String, SkuDetails>();
	/** The order id the next purchase succeeds with; null answers unpaid. */
	private static String sNextOrderId;

	private final Context mContext;
	private boolean mDisposed;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
	}

	/**
	 * Test call: the next purchase flow succeeds with this order id.
	 */
	public static synchronized void succeedNextPurchase(String orderId) {
		sNextOrderId = orderId;
	}

	/**
	 * Test call: the store lists this product's details.
	 */
	public static synchronized void addSkuDetails(String sku, SkuDetails details) {
		sListed.put(sku, details);
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		Purchase purchase = null;
		synchronized (IabHelper.class) {
			if (sOwned.containsKey(sku)) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned");
			} else if (sNextOrderId == null) {
				result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid");
			} else {
				purchase = new Purchase(mContext.getPackageName(), sku, sNextOrderId, extraData);
				sNextOrderId = null;
				sOwned.put(sku, purchase);
				result = new IabResult(0, "Success");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
	}

	/**
	 * The flow finishes inside launchPurchaseFlow, so no activity result is left for it.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		if (mDisposed)
			throw new IabException(new IabResult(6, "IabHelper was disposed of"));
		Inventory inv = new Inventory();
		synchronized (IabHelper.class) {
			inv.mPurchaseMap.putAll(sOwned);
			if (querySkuDetails && moreSkus != null) {
				for (String sku : moreSkus) {
					if (sListed.containsKey(sku))
						inv.mSkuMap.put(sku, sListed.get(sku));
				}
			}
		}
		return inv;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		IabResult result = new IabResult(0, "Inventory refresh successful.");
		Inventory inv;
		try {
			inv = queryInventory(false, null);
		} catch (IabException e) {
			inv = null;
			result = e.getResult();
		}
		listener.onQueryInventoryFinished(result, inv);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		synchronized (IabHelper.class) {
			sOwned.remove(purchase.getSku());
		}
		listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
	}

	public void dispose() {
		mDisposed = true;
	}
}
