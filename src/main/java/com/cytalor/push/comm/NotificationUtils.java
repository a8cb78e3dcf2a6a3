/*
 * A lazily created singleton starts one background request per call. doInBackground posts the
 * common parameters from Tools.appendParams to the notice endpoint. onPostExecute, back on the
 * main thread, checks for status 200 and a data.notices array before building a notification
 * handler for each object in the array. A failed request, another status or a missing array ends
 * quietly with no notification.
 */
package com.cytalor.push.comm;

import android.content.Context;

import com.cytalor.notifipush.CytalorNotificationPushHandler;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.HttpTools;
import com.landavik.lib.async.PoolAsyncTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the platform for the account's push notices and shows each one as a notification.
 */
public class NotificationUtils {
	private static NotificationUtils instance;

	private NotificationUtils() {
	}

	/**
	 * Synchronized, so two threads asking at once still share one instance.
	 */
	public static synchronized NotificationUtils getInstance() {
		if (instance == null)
			instance = new NotificationUtils();
		return instance;
	}

	public void startNotificationService(final Context context) {
		new PoolAsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				HashMap<String, String> map = Tools.appendParams(new HashMap<String, String>(), context);
				return HttpTools.httpPost(context, UrlManager.getFullUrl("/api/push/notice"), map);
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				if (result == null || result.optInt("status") != 200)
					return;
				JSONObject data = result.optJSONObject("data");
				JSONArray notices = data == null ? null : data.optJSONArray("notices");
				if (notices == null)
					return;
				// The layout holds the three views the handler looks up by name.
				int layoutId = context.getResources().getIdentifier("cytalor_notification", "layout",
						context.getPackageName());
				// Entries that are not objects are skipped; missing fields arrive from optString
				// as empty and from optBoolean as false.
				for (int i = 0; i < notices.length(); i++) {
					JSONObject n = notices.optJSONObject(i);
					if (n != null) {
						new CytalorNotificationPushHandler(context, n.optString("name"), n.optString("url"),
								n.optString("pic_url"), n.optBoolean("is_ad"), n.optBoolean("can_clean"),
								n.optString("title1"), n.optString("title2"), layoutId);
					}
				}
			}
		}.execute();
	}
}
