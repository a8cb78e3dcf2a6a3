/*
 * Holds optional "up" and "down" strings read from JSON, and each getter returns null when its key
 * was absent.
 */
package com.cytalor.platform.bean;

import org.json.JSONObject;

public class Referesh {
	private String up;
	private String down;

	public Referesh(JSONObject jsn) {
		if (jsn.has("up")) {
			this.up = jsn.optString("up");
		}

		if (jsn.has("down")) {
			this.down = jsn.optString("down");
		}

	}

	public String getUp() {
		return up;
	}

	public String getDown() {
		return down;
	}
}
