/*
 * Performs a guest login by posting a device-based hash to the login URL on a background thread.
 * On success it hands the returned data to LoginUtil; otherwise it shows a toast and broadcasts
 * LOGIN_FAILED.
 */
package com.cytalor.platform.comm;

import android.content.Context;

import com.landavik.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LanguageUtil.STRING_ID;
import com.cytalor.platform.http.HttpTools;

import java.util.HashMap;

import org.json.JSONObject;

public class GuestLoginTask extends PoolAsyncTask<Void, Void, JSONObject> {

	private Context context;

	public GuestLoginTask(Context context) {
		this.context = context;
	}

	private void onGuestLoginSuccess(JSONObject data) {
		LoginUtil.getInstance().clientLogin(context, data);
	}

	private void onGuestLoginFailed(String failedMsg) {
		Tools.toastStr(context, failedMsg);
		Tools.sendStatusBroadcast(context, Constants.LOGIN_FAILED);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("md5", Tools.getMD5Str(Tools.getDeviceID(context) + "|"
				+ Constants.MD5_KEY));
		// appendParams returns the map to use, so it is reassigned. uid and token are set after
		// it, so they stay empty even if the common params held them.
		map = Tools.appendParams(map, context);
		map.put("uid", "");
		map.put("token", "");
		return HttpTools.httpPost(context, UrlManager.getHttpLogin(), map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// A null response, a status other than 200, 500 or 505, or any JSON read error all give
		// the generic failure text. Only 500 and 505 show the server's messages.
		if (result == null) {
			onGuestLoginFailed(LanguageUtil.getString(context,
					STRING_ID.tb_login_fail));
		} else {
			try {
				int statusCode = result.getInt("status");
				if (statusCode == 200) {
					JSONObject data = result.getJSONObject("data");
					onGuestLoginSuccess(data);
				} else if (statusCode == 500 || statusCode == 505) {
					onGuestLoginFailed(result.getString("messages"));
				} else {
					onGuestLoginFailed(LanguageUtil.getString(context,
							STRING_ID.tb_login_fail));
				}
			} catch (Exception e) {
				onGuestLoginFailed(LanguageUtil.getString(context,
						STRING_ID.tb_login_fail));
			}
		}
	}
}
