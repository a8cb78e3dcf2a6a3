/*
 * Holds a navigation dialog button's title, URL and type read from JSON, and each getter returns
 * null when its key was absent.
 */
package com.cytalor.platform.bean;

import org.json.JSONObject;

public class NavButtonInfo {
	private String button_title;
	private String button_url;
	private String type;

	public NavButtonInfo(JSONObject jsn) {
		if (jsn.has("button_title")) {
			this.button_title = jsn.optString("button_title");
		}
		
		if (jsn.has("button_url")) {
			this.button_url = jsn.optString("button_url");
		}
		
		if (jsn.has("type")) {
			this.type = jsn.optString("type");
		}
	}

	public String getButton_title() {
		return button_title;
	}

	public String getButton_url() {
		return button_url;
	}

	public String getType() {
		return type;
	}
}
