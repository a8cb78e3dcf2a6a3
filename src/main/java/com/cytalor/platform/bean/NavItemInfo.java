/*
 * Describes one navigation menu entry (position, name, page URL, picture URL, type and an optional
 * dialog) parsed from JSON. Entries compare by position, so a list of them can be sorted.
 */
package com.cytalor.platform.bean;

import org.json.JSONObject;

public class NavItemInfo implements Comparable<NavItemInfo>{
	public final static  String NAV_ITEM_TYPE_WEB = "0";
	public final static  String NAV_ITEM_TYPE_LOGOUT = "1";
	public final static  String NAV_ITEM_TYPE_SMALL_WEB = "2";
	private int position;
	private String name;
	private String web_url;
	private String pic_url;
	private String type;
	private NavDialogInfo dialog;
	
	public NavItemInfo(JSONObject jsn){
		try {
			// optInt returns 0 for a value that is not a number, and a missing key also leaves
			// position at 0, so such items sort as position 0.
			if (jsn.has("position")) {
				this.position = jsn.optInt("position");
			}
		} catch (Exception e) {

		}
		if (jsn.has("name")) {
			this.name = jsn.optString("name");
		}
		if (jsn.has("web_url")) {
			this.web_url = jsn.optString("web_url");
		}
		if (jsn.has("pic_url")) {
			this.pic_url = jsn.optString("pic_url");
		}
		if (jsn.has("type")) {
			this.type = jsn.optString("type");
		}
		if (jsn.has("dialog")) {
			this.dialog = new NavDialogInfo(jsn.optJSONObject("dialog"));
		}
	}
	
	public String getType(){
		return type;
	}
	
	public int getPosition() {
		return position;
	}

	public String getName() {
		return name;
	}

	public String getWebUrl() {
		return web_url;
	}

	public String getImageUrl() {
		return pic_url;
	}
	
	public NavDialogInfo getDialog() {
		return dialog;
	}

	@Override
	public int compareTo(NavItemInfo another) {

		// Sorts in ascending order of position; e.g. 1 compared with 3 gives -2, so the first item
		// comes earlier. This relies on any two positions having a difference that fits in an int.
		return this.position - another.position;
	}
	
}
