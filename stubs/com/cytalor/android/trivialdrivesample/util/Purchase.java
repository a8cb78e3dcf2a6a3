// Part of the stand-in for Google Play in-app billing (not the real library): one purchase, with
// the price, currency and description that the platform's server reports for it.
package com.cytalor.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class Purchase implements Serializable {
	private static final long serialVersionUID = 1L;
	private String mOrderId;
	private String mSku;
	private String mDeveloperPayload;
	private String mOriginalJson;
	private String mSignature = "";
	private String mPrice;
	private String mPrice_currency_code;
	private String mDesc;

	public Purchase() {
	}

	/**
	 * A purchase of sku as the store reports it: its JSON carries the order id, the package, the
	 * product, the time, the payload and a token.
	 */
	public Purchase(String packageName, String sku, String orderId, String developerPayload) {
		mOrderId = orderId;
		mSku = sku;
		mDeveloperPayload = developerPayload;
		try {
			mOriginalJson = new JSONObject().put("orderId", orderId).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", 0).put("developerPayload", developerPayload)
					.put("purchaseToken", orderId + "." + sku).toString();
		} catch (JSONException e) {
			mOriginalJson = "";
		}
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getmPrice() {
		return mPrice;
	}

	public void setmPrice(String price) {
		mPrice = price;
	}

	public String getmPrice_currency_code() {
		return mPrice_currency_code;
	}

	public void setmPrice_currency_code(String code) {
		mPrice_currency_code = code;
	}

	public String getmDesc() {
		return mDesc;
	}

	public void setmDesc(String desc) {
		mDesc = desc;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
