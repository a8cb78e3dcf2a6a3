/*
 * Callbacks for an HTTP request's start and finish, with its URL and outcome.
 */
package com.cytalor.platform.http;

import org.json.JSONObject;

public interface HttpStateListener {
	void onStart(String url);

	void onFinish(String url, boolean isOk, JSONObject result);
}
