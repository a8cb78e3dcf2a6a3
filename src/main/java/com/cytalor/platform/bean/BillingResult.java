/*
 * Holds one purchase result (product id, description, price, currency). It can be passed between
 * Android components as a Parcelable or built from JSON, and every field starts from a default, so
 * a result with missing keys still carries empty strings and a price of "0".
 */
package com.cytalor.platform.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BillingResult implements Parcelable {
	public String product_id = "";
	public String product_desc = "";
	public String price = "0";
	public String currency = "";

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in a fixed order that createFromParcel reads back in the same order,
		// so adding or reordering a field means changing both methods together.
		dest.writeString(product_id);
		dest.writeString(product_desc);
		dest.writeString(price);
		dest.writeString(currency);
	}

	public static final Parcelable.Creator<BillingResult> CREATOR = new Parcelable.Creator<BillingResult>() {
		@Override
		public BillingResult[] newArray(int size) {
			return new BillingResult[size];
		}

		@Override
		public BillingResult createFromParcel(Parcel source) {
			BillingResult ret = new BillingResult();
			ret.product_id = source.readString();
			ret.product_desc = source.readString();
			ret.price = source.readString();
			ret.currency = source.readString();
			return ret;
		}
	};
	
	/**
	 * Copies only the keys present in the JSON, and absent ones keep their defaults; e.g.
	 * {"price":"4.99"} gives price "4.99" with an empty id, description and currency. If a lookup
	 * throws, the fields set so far are kept.
	 */
	public static BillingResult fromJson(JSONObject jsn){
		BillingResult ret = new BillingResult();
		try{
			if(jsn.has("product_id")){
				ret.product_id = jsn.optString("product_id");
			}
			
			if(jsn.has("product_desc")){
				ret.product_desc = jsn.optString("product_desc");
			}
			
			if(jsn.has("price")){
				ret.price = jsn.optString("price");
			}
			
			if(jsn.has("currency")){
				ret.currency = jsn.optString("currency");
			}
		}catch(Exception e){
			
		}
		return ret;
	}
}
