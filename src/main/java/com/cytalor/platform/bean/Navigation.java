/*
 * Parses the navigation menu configuration from JSON. It reads a version code and font colour
 * (empty when absent), optional holders for the icon and background pictures, and the list of menu
 * items. Items are built one at a time into NavItemInfo and then sorted in ascending order of
 * position, so getNavigation returns them in position order.
 */
package com.cytalor.platform.bean;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class Navigation {
	private String version_code;
	private String font_color;
	private NavigationIcon navigation_icon;
	private NavigationBg navigation_bg;
	private ArrayList<NavItemInfo> navigation = new ArrayList<NavItemInfo>();

	public Navigation(JSONObject jsn) {
		if(jsn.has("version_code")){
			version_code = jsn.optString("version_code");
		}else{
			version_code = "";
		}
		
		if(jsn.has("font_color")){
			font_color = jsn.optString("font_color");
		}else{
			font_color = "";
		}
		
		// navigation_icon and navigation_bg stay null when their keys are absent, so callers need
		// to check them before use.
		if (jsn.has("navigation_icon")) {
			JSONObject icon = jsn.optJSONObject("navigation_icon");
			navigation_icon = new NavigationIcon(icon);
		}
		
		if (jsn.has("navigation_bg")) {
			JSONObject bg = jsn.optJSONObject("navigation_bg");
			navigation_bg = new NavigationBg(bg);
		}
		
		// If any item throws while parsing, the loop stops and the sort is skipped, which leaves
		// the items added so far in JSON order.
		if(jsn.has("navigation")){
			try {
				JSONArray ja = jsn.optJSONArray("navigation");
				for (int i=0;i<ja.length();i++) {
					navigation.add(new NavItemInfo(ja.optJSONObject(i)));
				}
				
				// Collections.sort is stable, so items with equal positions keep their JSON order;
				// e.g. positions 2, 0, 2 become 0, 2, 2 with the two 2s in their original order.
				Collections.sort(navigation);
			} catch (Exception e) {

			}
		}
	}
	
	public String getVersionCode(){
		return version_code;
	}
	
	public String getFontColor(){
		return font_color;
	}
	
	public NavigationIcon getNavigationIcon(){
		return navigation_icon;
	}
	
	public NavigationBg getNavigationBg(){
		return navigation_bg;
	}

	public ArrayList<NavItemInfo> getNavigation() {
		return navigation;
	};

	/**
	 * Holds the menu icon's picture URL, set to an empty string when the key is missing.
	 */
	public static class NavigationIcon{
		private String pic_url;
		
		public NavigationIcon(JSONObject jsn){
			if(jsn.has("pic_url")){
				pic_url = jsn.optString("pic_url");
			}else{
				pic_url = "";
			}
		}
		
		public String getPicUrl(){
			return pic_url;
		}
	}
	
	/**
	 * Holds the menu background's picture URL, set to an empty string when the key is missing.
	 */
	public static class NavigationBg{
		private String pic_url;
		
		public NavigationBg(JSONObject jsn){
			if(jsn.has("pic_url")){
				pic_url = jsn.optString("pic_url");
			}else{
				pic_url = "";
			}
		}
		
		public String getPicUrl(){
			return pic_url;
		}
	}
}
