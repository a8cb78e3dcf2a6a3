/*
 * Holds the signed-in account for the process as a lazily created singleton, keeping uid, token
 * and username in memory and mirroring them into PreferenceHelper so the getters can fall back to
 * stored values after the instance is recreated. A login response flows through clientLogin into
 * onUserInfoIn, which resets navigation state and restarts NavService. It then calls setJson to
 * store the fields and mark the session logged in, before starting billing, language and
 * notification setup. clientLogout reverses this: it blanks the stored account, releases the
 * window manager, broadcasts EXIT_ACCOUNT, stops NavService and discards the singleton.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cytalor.platform.TabActivity;
import com.cytalor.platform.billing.CheckBillingHandler;
import com.cytalor.platform.http.UpdateLanguageTask;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.service.NavService;
import com.cytalor.push.comm.NotificationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtil {
	/**
	 * Cleared by onDestory, so the next getInstance call builds a fresh object with default state.
	 */
	private static LoginUtil instance = null;
	private String uid;
	private String token;
	private String username;
	private boolean isLogin;
	/**
	 * -1 means no login type; setJson reloads it from preferences, whose default is also -1.
	 */
	private int loginType;
	/**
	 * Starts as "0"; setJson replaces it with the response's use_3rd value, which is again "0"
	 * when absent.
	 */
	private String payType;

	private LoginUtil() {
		isLogin = false;
		loginType = -1;
		payType = "0";
	}

	/**
	 * The outer null test skips locking once the instance exists. The inner test stops two threads
	 * that both saw null from each creating an instance.
	 */
	public static LoginUtil getInstance() {
		if (instance == null)
			synchronized (LoginUtil.class) {
				if (instance == null)
					instance = new LoginUtil();
			}
		return instance;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int type) {
		loginType = type;
	}

	public void setPassWord(Context context, String password) {
		PreferenceHelper.setPassword(context, password);
	}

	public void setUserName(Context context, String username) {
		this.username = username;
		PreferenceHelper.setUsername(context, username);
	}

	/**
	 * An empty or null field falls back to the stored uid, which is "" if none was ever saved.
	 */
	public String getUid(Context context) {
		if (!TextUtils.isEmpty(uid)) {
			return uid;
		} else {
			return PreferenceHelper.getUid(context);
		}
	}

	private void setUid(String uid, Context context) {
		this.uid = uid;
		PreferenceHelper.setUid(context, uid);
	}

	/**
	 * A stored login type of 2 overrides everything: the device ID is returned even when a
	 * username is held in memory.
	 */
	public String getUserName(Context context) {
		if (PreferenceHelper.getLoginType(context) == 2) {
			return Tools.getDeviceID(context);
		} else if (!TextUtils.isEmpty(username)) {
			return username;
		} else {
			return PreferenceHelper.getUsername(context);
		}
	}

	public String getToken(Context context) {
		if (!TextUtils.isEmpty(token)) {
			return token;
		} else {
			return PreferenceHelper.getToken(context);
		}
	}

	private void setToken(String token, Context context) {
		this.token = token;
		PreferenceHelper.setToken(context, token);
	}

	public void setJson(JSONObject json, Context context) {
		try {

			// An absent or JSON-null uid or token is stored as "", so a response without them
			// clears the previous values.
			String uid = json.isNull("uid") ? "" : json.getString("uid");
			setUid(uid, context);
			String token = json.isNull("token") ? "" : json
					.getString("token");
			setToken(token, context);
			String use_3rd = json.isNull("use_3rd") ? "0" : json
					.getString("use_3rd");
			setPayType(use_3rd);

			if (!json.isNull("username")) {
				setUserName(context, json.getString("username"));
				setPassWord(context, json.isNull("password") ? "" : json
						.getString("password"));
			}

			// This can run after the username branch; when both keys are present, device_id
			// becomes the username and the password is blanked.
			if (!json.isNull("device_id")) {
				String device_id = json.getString("device_id");
				setUserName(context, device_id);
				setPassWord(context, "");
			}

			// type is written only when present; otherwise loginType below keeps whatever type was
			// stored before.
			if (!json.isNull("type")) {
				PreferenceHelper.setLoginType(context, json.getInt("type"));
			}
			loginType = PreferenceHelper.getLoginType(context);
			setLogin(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	/**
	 * Nulling the singleton drops the in-memory uid, token and username; code still holding the
	 * old reference sees isLogin false.
	 */
	public void onDestory() {
		isLogin = false;
		instance = null;
	}

	public void clientLogin(Context context, JSONObject json) {
		onUserInfoIn(context, json);
		Tools.sendStatusBroadcast(context, Constants.LOGIN_SUCCESS);
	}

	public void onUserInfoIn(Context context, JSONObject json) {
		// The cached navigation JSON is cleared and the window manager released before NavService
		// starts, so the service does not see the previous account's data.
		PreferenceHelper.setNavJson(context, "");
		MyWindowManager.getInstance(context).release();
		Intent navServiceIntent = new Intent(context, NavService.class);
		context.startService(navServiceIntent);
		LoginUtil.getInstance().setJson(json, context);
		// This repeats setJson's own call so the session is marked logged in even if setJson
		// stopped at a JSONException.
		LoginUtil.getInstance().setLogin(true);
		CheckBillingHandler.getInstance(context).checkFileDir();
		new UpdateLanguageTask(context).execute();
		NotificationUtils.getInstance().startNotificationService(context);
	}

	public void clientLogout(Context context) {
		// Stored values are blanked before EXIT_ACCOUNT is broadcast. Any exception from
		// stopService is ignored so that onDestory still runs.
		cleanAccount(context);
		MyWindowManager.getInstance(context).release();
		Tools.sendStatusBroadcast(context, Constants.EXIT_ACCOUNT);
		try {
			Intent navServiceIntent = new Intent(context, NavService.class);
			context.stopService(navServiceIntent);
		} catch (Exception e) {
		}
		onDestory();
	}

	/**
	 * Resets the keys setJson fills, plus the navigation JSON; the in-memory fields are left for
	 * onDestory to drop along with the instance.
	 */
	private void cleanAccount(Context context) {
		PreferenceHelper.setUsername(context, "");
		PreferenceHelper.setPassword(context, "");
		PreferenceHelper.setLoginType(context, -1);
		PreferenceHelper.setUid(context, "");
		PreferenceHelper.setToken(context, "");
		PreferenceHelper.setNavJson(context, "");
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	/**
	 * Clears nothing itself; it only opens TabActivity with the logout URL from UrlManager.
	 */
	public void logout(Context context) {
		Intent intent = new Intent(context, TabActivity.class);
		intent.putExtra("url", UrlManager.getNewLogout());
		// The navigation bar calls this with the application context, which needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
