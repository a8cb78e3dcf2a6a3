/*
 * Reads optional back, icon, font colour, background and title strings from a JSON object and
 * exposes each one through a getter.
 */
package com.cytalor.platform.bean;

import org.json.JSONObject;

public class Frame {
	private String back;
	private String icon ;
	private String font_color ;
	private String bg ;
	private String title;

	/**
	 * A key missing from the JSON leaves its field null, not empty, so callers need to null-check
	 * every getter's result.
	 */
	public Frame(JSONObject jsn) {

		if (jsn.has("back")) {
			this.back = jsn.optString("back");
		}

		if (jsn.has("icon")) {
			this.icon = jsn.optString("icon");
		}

		if (jsn.has("font_color")) {
			this.font_color = jsn.optString("font_color");
		}

		if (jsn.has("bg")) {
			this.bg = jsn.optString("bg");
		}
		
		if (jsn.has("title")) {
			this.title = jsn.optString("title");
		}

	}

	public String getBack() {
		return back;
	}
	
	public String getIcon() {
		return icon;
	}

	public String getFontColor() {
		return font_color;
	}

	public String getBg() {
		return bg;
	}
	
	public String getTitle() {
		return title;
	}
}
