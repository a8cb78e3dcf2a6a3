/*
 * IntentService that, on each start, posts the stored navigation version code plus common
 * parameters to the navigation config endpoint from its worker thread. The JSON response becomes a
 * Navigation, and a failed request, a non-200 status or a malformed body falls back to the last
 * cached navigation JSON. A changed version code is stored, and the result goes to a Handler on
 * the main thread. That Handler shows the floating button when isInMyApp reports true, the user is
 * logged in and the start was not an initialize start, and then it prefetches the navigation
 * images.
 */
package com.cytalor.platform.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.landavik.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.HttpTools;
import com.cytalor.platform.manager.MyWindowManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NavService extends IntentService {

	/**
	 * Message code matched in mHandler's switch.
	 */
	private static final int MSG_UPDATE_NAV = 10086;

	public NavService() {
		super("NAV_SERVICE");
	}

	/**
	 * Built with the no-argument Handler constructor during field initialization, so it is bound
	 * to the thread that constructs the service, the main thread. This keeps the window calls off
	 * the IntentService worker.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			LogHelp.i("NavService", "handleMessage");
			switch (msg.what) {
			case MSG_UPDATE_NAV:
				Navigation info = (Navigation) msg.obj;

				if (CytalorGameSDK.getInstance().isInMyApp(NavService.this)) {
					// arg1 is 0 unless the intent carried initialize=true.
					if (LoginUtil.getInstance().isLogin() && msg.arg1 == 0) {
						LogHelp.i("createTBicon");
						MyWindowManager.getInstance(getApplicationContext()).showTbButton(getApplicationContext(),
								info);
						LogHelp.i("NavService", "show nav");
					}
				}

				// Prefetch runs whether or not the button was shown.
				preDownloadImgs(info);

				break;

			default:
				break;
			}
		}

	};

	/**
	 * Starts with no initialize extra, so the handler treats it as a normal refresh.
	 */
	public static void refereshNavgationBar(Context context) {
		Intent intent = new Intent(context, NavService.class);
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, so the blocking HTTP call happens here.
		LogHelp.i("startDownloadPic");
		JSONObject data = fetchToolsBarConfig();
		Navigation info = parseToolsBarConfig(data);
		// The version is stored only when it differs, so the next request reports it.
		if (checkNavigationNew(info)) {
			PreferenceHelper.setVersionCode(this, info.getVersionCode());
		}

		// A missing extra defaults to false.
		boolean initialize = intent.getBooleanExtra("initialize", false);

		// info is null when both the network and the cache fail, and then no message is sent.
		if (info != null) {
			showNavBar(info, initialize);
		}
	}

	private void showNavBar(Navigation info, boolean initialize) {
		Message msg = mHandler.obtainMessage(MSG_UPDATE_NAV);
		msg.obj = info;
		msg.arg1 = initialize ? 1 : 0;
		msg.sendToTarget();
	}

	// 请求后台，获取工具板的配置内容，包括导航栏、webview背景颜色
	private JSONObject fetchToolsBarConfig() {
		HashMap<String, String> map = new HashMap<String, String>();
		// The stored version code is sent so the endpoint can compare it with the current
		// configuration.
		map.put("version_code", PreferenceHelper.getVersionCode(this));
		map = Tools.appendParams(map, this);
		return HttpTools.httpPost(this, UrlManager.getNavNew(), map);
	}

	// 解析配置信息，失败时从缓存中读取上一次保存的配置信息
	private Navigation parseToolsBarConfig(JSONObject json) {
		Navigation navigation;
		if (json == null) {
			// 网络请求失败则从缓存文件获取信息
			navigation = fromCached();
		} else {
			try {
				// A missing data, navigation or frame object throws at its first dereference, and
				// the catch turns that into a cache read. Preferences written before the throw
				// stay written.
				int status = json.optInt("status");
				if (status == 200) {
					JSONObject data = json.optJSONObject("data");

					String webFrameBack = data.optString("web_frame_color");
					PreferenceHelper.setWebViewFrameColor(this, webFrameBack);
					// 1 导航栏
					JSONObject navJson = data.optJSONObject("navigation");
					navigation = new Navigation(navJson);
					// Raw navigation JSON is cached so fromCached can rebuild it after a later
					// failure.
					PreferenceHelper.setNavJson(this, navJson.toString());
					// 2 标题信息
					JSONObject frameJson = data.optJSONObject("frame");
					PreferenceHelper.setTitleFrame(this, frameJson.toString());
				} else {
					navigation = fromCached();
				}
			} catch (Exception e) {
				navigation = fromCached();
			}
		}
		return navigation;
	}

	private Navigation fromCached() {
		String cached = PreferenceHelper.getNavJson(this);
		Navigation navigation;
		// Returns null for an empty or unparseable cache.
		if (TextUtils.isEmpty(cached)) {
			navigation = null;
		} else {
			try {
				JSONObject jsn = new JSONObject(cached);
				navigation = new Navigation(jsn);
			} catch (JSONException e) {
				e.printStackTrace();
				navigation = null;
			}
		}
		return navigation;
	}

	private boolean checkNavigationNew(Navigation info) {
		// True only for a non-null info whose version differs from the stored one.
		return info != null && !info.getVersionCode().equals(PreferenceHelper.getVersionCode(this));
	}

	@SuppressWarnings("deprecation")
	private void preDownloadImgs(Navigation info) {
		// Each throwaway image view exists only to trigger the loader's fetch. A null icon, a null
		// background and null items are skipped.
		if (info != null) {
			if (info.getNavigationIcon() != null) {
				BasicLazyLoadImageView v = new BasicLazyLoadImageView(this);
				v.requestDisplayURL(UrlManager.getFullUrl(info.getNavigationIcon().getPicUrl()));
			}
			if (info.getNavigationBg() != null) {
				BasicLazyLoadImageView v = new BasicLazyLoadImageView(this);
				v.requestDisplayURL(UrlManager.getFullUrl(info.getNavigationBg().getPicUrl()));
			}

			for (NavItemInfo item : info.getNavigation()) {
				if (item != null) {
					BasicLazyLoadImageView v = new BasicLazyLoadImageView(this);
					v.requestDisplayURL(UrlManager.getFullUrl(item.getImageUrl()));
				}
			}
		}
	}
}
