/*
 * Downloads language strings and stores the pay section of the response through LanguageUtil. The
 * request carries only the common parameters from Tools.appendParams; a null response, a non-200
 * status or a missing data or pay object leaves the stored strings as they were.
 */
package com.cytalor.platform.http;

import android.content.Context;

import com.landavik.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateLanguageTask extends PoolAsyncTask<Void, Void, JSONObject> {
	private Context context;

	public UpdateLanguageTask(Context context) {
		this.context = context;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		map = Tools.appendParams(map, context);
		return HttpTools.httpPost(context, UrlManager.getHttpLanguage(), map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			if (result != null) {
				// getInt and getJSONObject throw JSONException on missing fields, which the catch
				// below prints instead of letting it escape.
				if (result.getInt("status") == 200) {
					JSONObject data = result.getJSONObject("data");

					LanguageUtil.setLanguageJson(context,
							data.getJSONObject("pay"));

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}
}
