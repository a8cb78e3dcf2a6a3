/*
 * Builds an alert's title, message and button list from a JSON object, with missing title or
 * message set to empty strings. Buttons are parsed one at a time into ButtonInfo, and if the array
 * is missing or parsing throws, the loop stops and keeps the buttons added so far.
 */
package com.cytalor.platform.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertInfo {
	public String title;
	public String message;
	public ArrayList<ButtonInfo> buttons = new ArrayList<ButtonInfo>();
	
	public AlertInfo(JSONObject jsn){
		try{
			if(jsn.has("title")){
				this.title = jsn.optString("title");
			}else{
				this.title = "";
			}
			
			if(jsn.has("message")){
				this.message = jsn.optString("message");
			}else{
				this.message = "";
			}
		}catch(Exception e){
			
		}
		
		if(jsn.has("buttons")){
			try{
				JSONArray ja = jsn.optJSONArray("buttons");
				for(int i=0;i<ja.length();i++){
					this.buttons.add(new ButtonInfo(ja.optJSONObject(i)));
				}
			}catch(Exception e){
				
			}
		}
	}
}
