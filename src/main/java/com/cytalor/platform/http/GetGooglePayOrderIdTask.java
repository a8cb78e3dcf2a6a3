/*
 * Asks the server for an order id tied to a payment id and return URL, then reports the outcome
 * through OnGooglePayOrderIdGet. The background step posts the two values plus the common
 * parameters from Tools.appendParams; the result step reduces every failure path to success false
 * with an empty id.
 */
package com.cytalor.platform.http;

import android.content.Context;
import android.text.TextUtils;

import com.landavik.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.util.HashMap;

import org.json.JSONObject;

public class GetGooglePayOrderIdTask extends
		PoolAsyncTask<Void, Void, JSONObject> {

	public GetGooglePayOrderIdTask(String pay_id, String back_url,
			Context context, OnGooglePayOrderIdGet callback) {
		this.payId = pay_id;
		this.backUrl = back_url;
		this.context = context;
		this.callback = callback;

	}

	private String payId;
	private String backUrl;

	private Context context;

	private OnGooglePayOrderIdGet callback;

	public interface OnGooglePayOrderIdGet {
		public void onGetOrderId(boolean success, String orderId);
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pay_id", payId);
		map.put("back_url", backUrl);
		map = Tools.appendParams(map, context);
		return HttpTools.httpPost(context, UrlManager.getGooglePayOrderId(),
				map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {

		if (result == null) {
			LogHelp.i("result null");
			onGetOrderId(false, "");
		} else {
			// optInt yields 0 when status is missing or not numeric, so such responses count as
			// failures.
			if (result.optInt("status") != 200) {
				LogHelp.i("statusCode not 200");
				onGetOrderId(false, "");
			} else {
				// optJSONObject returns null when data is absent, making the next line throw; the
				// catch turns that into a failure report.
				try {
					JSONObject dataObj = result.optJSONObject("data");
					String orderId = dataObj.optString("orderId");
					if (!TextUtils.isEmpty(orderId)) {
						onGetOrderId(true, orderId);
					} else {
						LogHelp.i("orderId empty");
						onGetOrderId(false, "");
					}

				} catch (Exception e) {
					e.printStackTrace();
					LogHelp.i("got exception");
					onGetOrderId(false, "");
				}
			}
		}
	}

	/**
	 * A null callback means the result is dropped without notice.
	 */
	private void onGetOrderId(boolean success, String order_id) {
		if (callback != null) {
			callback.onGetOrderId(success, order_id);
		}
	}

}
