/*
 * Lazy singleton that starts a one-time download report unless an earlier report already
 * succeeded.
 */
package com.landavik.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LandavikTracking {
	Context context;
	private static LandavikTracking instance;

	private LandavikTracking(Context context) {
		this.context = context;
	}

	public static LandavikTracking getInstance(Context context) {
		// The Context passed on first creation is kept; contexts passed to later calls are
		// ignored.
		if (instance == null)
			instance = new LandavikTracking(context);
		return instance;
	}

	/**
	 * 上报应用下载目标，上报成功后不再重复上报.
	 * @param uniqueId 应用的约定标识
	 * @param sales 随上报一起发送的数值
	 */
	public void reportAppDownloadGoal(String uniqueId, int sales) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// SendEventTask sets issuccess only after a 200 response, so a report that failed is sent
		// again on the next call.
		if (!settings.getBoolean("issuccess",false)) {
			new SendEventTask(this).execute(new AppEvent(this, uniqueId, sales));
		}
	}

}
