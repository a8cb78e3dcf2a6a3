/*
 * Reads and writes single settings in the app's default SharedPreferences, one key per setting,
 * each prefixed tb_. Every setter opens an editor, puts one value and calls commit, which writes
 * synchronously and returns true on success. Getters return a default when the key is absent: ""
 * for text, -1 for login type and web cache version, 0 for navigation coordinates, false for
 * debug, and portrait for orientation. The account setters and the username and password getters
 * are protected, so only this package and subclasses can reach them. The uid, token and login type
 * getters are public.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PreferenceHelper {
	/**
	 * -1 is also the getter's default, so writing -1, as LoginUtil does on logout, reads the same
	 * as never having logged in. A stored value of 2 makes LoginUtil report the device ID as the
	 * username.
	 */
	protected static boolean setLoginType(Context context, int type) {
		SharedPreferences.Editor localEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		localEditor.putInt("tb_login_type", type);
		return localEditor.commit();
	}

	public static int getLoginType(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"tb_login_type", -1);
	}

	/**
	 * Paired with tb_password; SilenceLoginTask reads both and posts them to log in again.
	 */
	protected static boolean setUsername(Context context, String username) {
		SharedPreferences.Editor localEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		localEditor.putString("tb_username", username);
		return localEditor.commit();
	}

	protected static String getUsername(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"tb_username", "");
	}

	protected static boolean setPassword(Context context, String password) {
		SharedPreferences.Editor localEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		localEditor.putString("tb_password", password);
		return localEditor.commit();
	}

	protected static String getPassword(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"tb_password", "");
	}

	/**
	 * LoginUtil keeps its own copy of the uid and reads this key only when that copy is empty.
	 */
	protected static boolean setUid(Context context, String uid) {
		SharedPreferences.Editor localEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		localEditor.putString("tb_uid", uid);
		return localEditor.commit();
	}

	public static String getUid(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_uid",
				"");
	}

	/**
	 * Read through LoginUtil.getToken only when its in-memory token is empty; LoginUtil writes ""
	 * here on logout.
	 */
	protected static boolean setToken(Context context, String token) {
		SharedPreferences.Editor localEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		localEditor.putString("tb_token", token);
		return localEditor.commit();
	}

	public static String getToken(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"tb_token", "");
	}

	/**
	 * The version code is kept as a string, and the getter returns "" when it was never set.
	 */
	public static boolean setVersionCode(Context context, String version) {
		SharedPreferences.Editor localEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		localEditor.putString("tb_versioncode", version);
		return localEditor.commit();
	}

	public static String getVersionCode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"tb_versioncode", "");
	}

	/**
	 * The two pay lists live under separate keys, tb_paylist and tb_googleplaypaylist, and both
	 * read as "" until written.
	 */
	protected static boolean setTBPayList(Context context, String paylist) {
		SharedPreferences.Editor localEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		localEditor.putString("tb_paylist", paylist);
		return localEditor.commit();
	}

	public static String getTBPayList(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"tb_paylist", "");
	}

	protected static boolean setGPPayList(Context context, String paylist) {
		SharedPreferences.Editor localEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		localEditor.putString("tb_googleplaypaylist", paylist);
		return localEditor.commit();
	}

	public static String getGPPayList(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"tb_googleplaypaylist", "");
	}

	/**
	 * LoginUtil writes "" here on both login and logout, which equals the getter's default, so a
	 * cleared value cannot be told apart from an unset one.
	 */
	public static boolean setNavJson(Context context, String navjson) {
		SharedPreferences.Editor localEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		localEditor.putString("tb_navjson", navjson);
		return localEditor.commit();
	}

	public static String getNavJson(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"tb_navjson", "");
	}

	/**
	 * Both coordinates default to 0, so an unsaved position reads back as the origin.
	 */
	public static boolean setNavX(Context context, int x) {
		SharedPreferences.Editor localEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		localEditor.putInt("tb_nav_x", x);
		return localEditor.commit();
	}

	public static int getNavX(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("tb_nav_x", 0);
	}

	public static boolean setNavY(Context context, int y) {
		SharedPreferences.Editor localEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		localEditor.putInt("tb_nav_y", y);
		return localEditor.commit();
	}

	public static int getNavY(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("tb_nav_y", 0);
	}

	public static boolean setGameServer(Context context, String gameserver) {
		SharedPreferences.Editor localEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		localEditor.putString("tb_gameserver", gameserver);
		return localEditor.commit();
	}

	public static String getGameServer(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("tb_gameserver", "");
	}

	/**
	 * The debug flag is stored as a boolean and read as false until set.
	 */
	public static boolean setEnableDebug(Context context, boolean enabledebug) {
		SharedPreferences.Editor localEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		localEditor.putBoolean("tb_enabledebug", enabledebug);
		return localEditor.commit();
	}

	public static boolean isEnableDebug(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("tb_enabledebug", false);
	}

	public static boolean setDebugHost(Context context, String host) {
		SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		localEditor.putString("tb_debughost", host);
		return localEditor.commit();
	}

	/**
	 * The built-in host is returned both when the key is missing and when "" was stored, so
	 * setDebugHost with an empty string restores the default.
	 */
	public static String getDebugHost(Context context) {
		String debugHost = PreferenceManager.getDefaultSharedPreferences(context).getString("tb_debughost", "mobile.sdkplatform.example");
		if (TextUtils.isEmpty(debugHost)) {
			debugHost = "mobile.sdkplatform.example";
		}
		return debugHost;
	}

	public static boolean setUserAgent(Context context, String userAgent) {
		SharedPreferences.Editor localEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		localEditor.putString("tb_user_agent", userAgent);
		return localEditor.commit();
	}

	public static String getUserAgent(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("tb_user_agent", "");
	}

	/**
	 * Stored as an int. With nothing saved, the getter returns Configuration.ORIENTATION_PORTRAIT.
	 */
	public static boolean setScreenOrientation(Context context,
			int screenOrientation) {
		return PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt("tb_screen_orientation", screenOrientation).commit();
	}

	public static int getScreenOrientation(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"tb_screen_orientation", Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * From here on, setters chain edit, put and commit in one expression; the effect is the same
	 * as the editor-variable form above.
	 */
	public static boolean setAppId(Context context, String appId) {
		return PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("tb_app_id", appId).commit();
	}

	public static String getAppId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("tb_app_id", "");
	}

	public static boolean setTitleFrame(Context context, String frame) {
		return PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("tb_frame", frame).commit();
	}

	public static String getTitleFrame(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("tb_frame", "");
	}

	public static boolean setWebViewCacheVersionCode(Context context, int version) {
		return PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt("tb_web_cache_version", version).commit();
	}

	/**
	 * With nothing saved this returns -1, so any stored non-negative version, including 0, is
	 * distinguishable from the unset state.
	 */
	public static int getWebViewCacheVersionCode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("tb_web_cache_version", -1);
	}
	
	/**
	 * The frame color string reads as "" until written.
	 */
	public static boolean setWebViewFrameColor(Context context, String color) {
		return PreferenceManager.getDefaultSharedPreferences(context).edit().putString("tb_web_frame_color", color).commit();
	}
	
	public static String getWebViewFrameColor(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_web_frame_color", "");
	}
	
	/**
	 * Server id and role id are kept as strings, and both default to "".
	 */
	public static boolean setGameServerId(Context context, String server_id){
		return PreferenceManager.getDefaultSharedPreferences(context).edit().putString("tb_server_id", server_id).commit();
	}
	
	public static String getGameServerId(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_server_id", "");
	}
	
	public static boolean setRoleId(Context context, String role_id){
		return PreferenceManager.getDefaultSharedPreferences(context).edit().putString("tb_role_id", role_id).commit();
	}
	
	public static String getRoleId(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_role_id", "");
	}
}
