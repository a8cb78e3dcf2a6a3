/*
 * Parses one dialog button's title and callback from JSON, setting missing keys to empty strings,
 * and decides whether a button has a callback to run.
 */
package com.cytalor.platform.bean;

import android.text.TextUtils;

import org.json.JSONObject;

public class ButtonInfo {
	public String button_title;
	public String button_callback;
	
	public ButtonInfo(JSONObject jsn){
		try{
			if(jsn.has("button_title")){
				this.button_title = jsn.optString("button_title");
			}else{
				this.button_title = "";
			}
			
			if(jsn.has("button_callback")){
				this.button_callback = jsn.optString("button_callback");
			}else{
				this.button_callback = "";
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * A null button, an empty callback, or a callback spelled "null" in any letter case counts as
	 * having no callback; e.g. "Null" upper-cases to "NULL" and returns true.
	 */
	public static boolean isNoCallback(ButtonInfo button){
		if(button == null||TextUtils.isEmpty(button.button_callback)||"NULL".equals(button.button_callback.toUpperCase())){
			return true;
		}
		return false;
	}
}
