/*
 * Parses a navigation dialog's title, message and buttons from JSON, leaving the title and message
 * null when their keys are absent.
 */
package com.cytalor.platform.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavDialogInfo {
	private String title;
	private String message;
	private ArrayList<NavButtonInfo> buttons = new ArrayList<NavButtonInfo>();

	public NavDialogInfo(JSONObject jsn) {
		if (jsn.has("title")) {
			this.title = jsn.optString("title");
		}
		if (jsn.has("message")) {
			this.message = jsn.optString("message");
		}
		if (jsn.has("buttons")) {
			JSONArray ja = jsn.optJSONArray("buttons");
			// A "buttons" value that is not an array gives null here and leaves the list empty.
			// Each button is parsed in its own try block, so one bad entry is skipped without
			// dropping the others.
			if(ja!=null){
				for (int i = 0; i < ja.length(); i++) {
					try {
						this.buttons.add(new NavButtonInfo(ja.optJSONObject(i)));
					} catch (Exception e) {
	
					}
				}
			}
		}
	}

	/**
	 * Returns the list field itself, so a caller's changes alter this dialog's buttons.
	 */
	public ArrayList<NavButtonInfo> getButton() {
		return buttons;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}
}
