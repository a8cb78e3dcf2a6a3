/*
 * Fetches the payment type for an order and stores the server's use_3rd value in the LoginUtil
 * singleton. The request is a GET whose query string starts from the common parameters built by
 * Tools.Paramet, with the order id, transaction id and URL-encoded error message appended after
 * them.
 */
package com.cytalor.platform.http;

import android.annotation.SuppressLint;
import android.content.Context;

import com.landavik.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.net.URLEncoder;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class GetPayTypeTask extends PoolAsyncTask<Void, Void, JSONObject> {

	public GetPayTypeTask(Context context, String mOrderId,
			String mTransactionId, String mMsg) {
		this.context = context;
		this.mOrderId = mOrderId;
		this.mTransactionId = mTransactionId;
		this.mMsg = mMsg;
	}

	private Context context;
	private String mOrderId;
	private String mTransactionId;
	private String mMsg;
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		String url = Tools.Paramet(UrlManager.getPayType(), context);
		url+="&order_id="+mOrderId+"&transaction_id="+mTransactionId+"&err_msg="+ URLEncoder.encode(mMsg);
		return HttpTools.httpGet(context, url);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			if (result != null) {
				// getInt and getJSONObject throw on a missing or mistyped field; the catch below
				// absorbs that and leaves the stored pay type unchanged.
				int code = result.getInt("status");
				if (code == 200) {
					JSONObject data = result.getJSONObject("data");
					if (!data.isNull("use_3rd")) {
						LoginUtil.getInstance().setPayType(data.getString("use_3rd"));
					}
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}	
		super.onPostExecute(result);
	}
	
	
}
