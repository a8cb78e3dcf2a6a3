/*
 * Logs in again in the background using the username and password saved in preferences, posted
 * with the parameters Tools.appendParams adds to the silent-login URL. onPreExecute shows a
 * progress dialog only for an Activity context. doInBackground performs the HTTP post.
 * onPostExecute dismisses the dialog, then hands the response's data object to
 * LoginUtil.clientLogin or takes the failure path.
 */
package com.cytalor.platform.comm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.landavik.lib.async.PoolAsyncTask;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.http.HttpTools;

import java.util.HashMap;

import org.json.JSONObject;

public class SilenceLoginTask extends PoolAsyncTask<Void, Void, JSONObject> {
	private Context context;
	private ProgressDialog pd;

	public SilenceLoginTask(Context context) {
		this.context = context;
	}

	/**
	 * Opens PlatformMainActivity, then sends two broadcasts: the silent-login failure first, then
	 * the general login failure.
	 */
	private void onSilenceLoginFail() {
		Tools.intentActivity(context, PlatformMainActivity.class);
		Tools.sendStatusBroadcast(context, Constants.SILENCE_LOGIN_FAILED);
		Tools.sendStatusBroadcast(context, Constants.LOGIN_FAILED);
	}

	private void onSilenceLoginSuccess(JSONObject content) {
		LoginUtil.getInstance().clientLogin(context, content);
	}

	private void showLoading() {
		try {
			if (context instanceof Activity) {
				pd = new ProgressDialog(context);
				pd.setCanceledOnTouchOutside(false);
				pd.setMessage(LanguageUtil.getString(context,
						LanguageUtil.STRING_ID.tb_pull_loading));
				pd.show();
			}
		} catch (Exception e) {
		}
	}

	private void dismissLoading() {
		try {
			if (pd != null)
				pd.dismiss();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPreExecute() {
		showLoading();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", PreferenceHelper.getUsername(context));
		map.put("password", PreferenceHelper.getPassword(context));
		// The map returned by appendParams replaces the local one, and that returned map is what
		// gets posted.
		map = Tools.appendParams(map, context);
		return HttpTools.httpPost(context, UrlManager.getSilencLogin(), map);
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		dismissLoading();
		// A null response, a status other than 200 (for example 401), or a missing data object all
		// end in onSilenceLoginFail. An exception thrown inside clientLogin is also caught below
		// and treated as a failure.
		if (json == null) {
			onSilenceLoginFail();
		} else {
			try {
				if (json.getInt("status") == 200) {
					JSONObject content = json.getJSONObject("data");
					onSilenceLoginSuccess(content);
				} else {
					onSilenceLoginFail();
				}
			} catch (Exception e) {
				onSilenceLoginFail();
			}
		}
	}
}
