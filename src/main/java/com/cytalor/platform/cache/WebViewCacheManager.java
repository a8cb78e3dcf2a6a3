/*
 * Clears the WebView cache and the SDK's own cache folder when a fetched cache version is newer
 * than the one stored in preferences, then records the new version. For example, with 3 stored,
 * fetching 4 clears the caches and stores 4, while fetching 3 or 2 does nothing.
 */
package com.cytalor.platform.cache;

import android.content.Context;
import android.webkit.WebView;

import com.cytalor.platform.comm.PreferenceHelper;

import java.io.File;

public class WebViewCacheManager {

	private WebViewCacheManager() {
	}

	public static void clearCache(Context context) {
		WebView webView = new WebView(context);
		webView.clearCache(true);
		webView.clearHistory();
		String appCachePath = context.getCacheDir().getAbsolutePath() + "/cytalor/";
		final File cacheFileDir = new File(appCachePath);
		deleteFiles(cacheFileDir);
	}

	public static void updateCacheVersion(Context context, int version) {
		PreferenceHelper.setWebViewCacheVersionCode(context, version);
	}

	public static boolean checkVersionUpdate(Context context, int version) {
		int cacheVersion = PreferenceHelper.getWebViewCacheVersionCode(context);
		return version > cacheVersion;
	}

	public static void onCacheVersionFetched(Context context, int version) {
		if (checkVersionUpdate(context, version)) {
			clearCache(context);
			updateCacheVersion(context, version);
		}
	}

	/**
	 * Deletes depth first, so each directory is emptied before its own delete. The top directory
	 * itself is kept, and a failed listing (null) stops without error.
	 */
	private static void deleteFiles(File dir) {
		if (dir == null || !dir.exists()) {
			return;
		}
		if (!dir.isDirectory()) {
			dir.delete();
			return;
		}
		File[] childs = dir.listFiles();
		if (childs == null) {
			return;
		}
		for (File child : childs) {
			if (child.isDirectory()) {
				deleteFiles(child);
			}
			child.delete();
		}
	}
}
