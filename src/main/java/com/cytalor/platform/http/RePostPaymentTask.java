/*
 * Replays a saved payment record against the payment server and removes its file once the server
 * accepts it. The constructor splits the record into fields, the background step posts them with
 * common parameters, and the result step reports success with tag 1 for status 200 or tag 0 for
 * status 201. Any other status, a parse error or a null response reports failure and keeps the
 * file for another attempt.
 */
package com.cytalor.platform.http;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;

import com.landavik.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class RePostPaymentTask extends PoolAsyncTask<Void, Void, JSONObject> {

	public RePostPaymentTask(Context context, OnPostListener onPostListener,
			String data, File file) {
		this.context = context;
		this.onPostListener = onPostListener;

		// At least six fields are required or the indexing throws; backUrl and orderId stay null
		// for records with only six or seven fields and are then put into the request map as null.
		String[] s = data.split("#=#");
		appid = s[0];
		uid = s[1];
		token = s[2];
		paymentInfo = s[3];
		skudetails = s[4];
		signture = s[5];
		if (s.length >= 7) {
			backUrl = s[6];
		}
		if (s.length >= 8) {
			orderId = s[7];
		}
		this.file = file;
		LogHelp.i("appid", appid);
		LogHelp.i("uid", uid);
		LogHelp.i("paymentInfo", paymentInfo);
		LogHelp.i("skudetails", skudetails);
		LogHelp.i("signture", signture);
		LogHelp.i("backUrl", backUrl);
	}

	private Context context;
	private OnPostListener onPostListener;
	private String appid;
	private String uid;
	private String token;
	private String paymentInfo;
	private String skudetails;
	private String signture;
	private String backUrl;
	private String orderId;

	private Dialog dialog;
	private File file;

	private final String separator = "*=*";

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		// 支付用户
		map.put("pay_uid", uid);
		map.put("PurchaseInfo", paymentInfo);
		map.put("signture", signture);
		map.put("back_url", backUrl);
		map.put("order_id", orderId);
		map = Tools.appendParams(map, context);
		return HttpTools
				.httpPost(context, UrlManager.getHttpPostPayment(), map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (dialog != null) {
			dialog.dismiss();
		}

		if (result != null) {
			try {
				// Only statuses 200 and 201 delete the record file; every other outcome leaves it
				// in place.
				if (result.getInt("status") == 200) {
					if (file != null) {
						file.delete();
					}
					onPostListener.onPostResult(true, 1);
				} else if (result.getInt("status") == 201) {
					if (file != null) {
						file.delete();
					}
					onPostListener.onPostResult(true, 0);
				} else {
					onPostListener.onPostResult(false, 0);
				}
			} catch (JSONException e) {
				onPostListener.onPostResult(false, 0);
				e.printStackTrace();
			}
		} else {
			// Unreachable: kept for the next try.
			onPostListener.onPostResult(false, 0);
		}
		super.onPostExecute(result);
	}

	public interface OnPostListener {
		public void onPostResult(boolean success, int tag);
	}
}
