/*
 * A mutable holder that pairs a store product's SkuDetails with a type string and two currency
 * counts. Values are set and read through plain setters and getters, and nothing here checks them
 * or links them to each other.
 */
package com.cytalor.platform.bean;

import com.cytalor.android.trivialdrivesample.util.SkuDetails;

public class PayInfo {
	private int CurrencyNum;
	private int gCurrencyNum;
	private String type;
	private SkuDetails skuDetails;

	public int getCurrencyNum() {
		return CurrencyNum;
	}

	public void setCurrencyNum(int currencyNum) {
		CurrencyNum = currencyNum;
	}

	public int getGcurrencyNum() {
		return gCurrencyNum;
	}

	public void setGcurrencyNum(int gCurrencyNum) {
		this.gCurrencyNum = gCurrencyNum;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public SkuDetails getSkuDetails() {
		return skuDetails;
	}

	public void setSkuDetails(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}
}
