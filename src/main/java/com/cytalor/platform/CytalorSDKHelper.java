/*
 * Holds two static request builders that CytalorGameSDK calls. Each wraps an HttpTask whose
 * onBackground builds a parameter map and posts it with HttpTools.httpPost, and whose onResult
 * handles the JSON reply. The class is abstract and has only static members, so it is never
 * instantiated.
 */
package com.cytalor.platform;

import android.content.Context;

import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.HttpTask;
import com.cytalor.platform.http.HttpTools;

import java.util.HashMap;

import org.json.JSONObject;

abstract class CytalorSDKHelper {
	
	/**
	 * Reports one game event together with the user uid, a shared event uid, the app id and device
	 * details; server_id and client_ext are sent exactly as given.
	 */
	static void uploadEvent(final Context context, final String event_code, final String event_val, final String server_id, final String client_ext){
		
		new HttpTask(context, new HttpTask.OnTaskListener() {

			@Override
			public JSONObject onBackground() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("uid", LoginUtil.getInstance().getUid(context));
				map.put("event_uid", Tools.getEventUid(context));		//统一事件ID
				map.put("event_code", event_code); 	//事件标签
				map.put("event_val", event_val); 	 //事件值
				map.put("app_id",Tools.getAppId(context)); 
				map.put("server_id", server_id); 	 //游戏服ID
				
				map.put("device_id", Tools.getDeviceID(context));
				map.put("app_ver", Tools.getAppVersion(context));
				map.put("os_type", "android");
				map.put("model", Tools.getModel());
				map.put("os_ver", Tools.getOsVersion());
				
				map.put("client_ext", client_ext);
				return HttpTools.httpPost(context, UrlManager.getEventUpload(), map);
			}

			@Override
			public void onResult(JSONObject result) {
				// A null result skips this log; the optInt call below then throws and the empty
				// catch swallows it, so nothing more is logged.
				if(result != null){
					LogHelp.i(result.toString());
				}
				try {
					int statusCode = result.optInt("status");
					String msg = result.optString("message");
					// Only a status of 200 counts as success; a missing status reads as 0 and is
					// logged as a failure with the message.
					if(statusCode == 200){
						LogHelp.i("eventUpload: "+event_code+" success");
					}else{
						LogHelp.i("eventUpload: "+event_code+" faile: "+msg);
					}
				} catch (Exception e) {
					
				}
			}
		}).execute();
	}
	
	/**
	 * Posts to the play-init URL with only the parameters Tools.appendParams adds to an empty map;
	 * the reply is ignored.
	 */
	static void playInit(final Context context, final String game_server_id, final String role_id){
		
		new HttpTask(context, new HttpTask.OnTaskListener() {

			@Override
			public JSONObject onBackground() {
				HashMap<String, String> map = new HashMap<String, String>();
				map = Tools.appendParams(map, context);
				return HttpTools.httpPost(context, UrlManager.getPlayInit(), map);
			}

			@Override
			public void onResult(JSONObject result) {
				
			}
		}).execute();
		
	}
	
}
