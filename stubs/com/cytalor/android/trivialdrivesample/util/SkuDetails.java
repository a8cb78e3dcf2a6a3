// Part of the stand-in for Google Play in-app billing (not the real library): what the store
// tells of one product.
package com.cytalor.android.trivialdrivesample.util;

public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mSku + " " + mPrice;
	}
}
