package com.cytalor.platform.http;

import android.content.Context;
import android.text.TextUtils;

import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Blocking requests to the platform. The reply is parsed as a JSONObject; any failure gives null.
 * Callers run them off the UI thread.
 */
public class HttpTools {
	/**
	 * 15 * 1000 = 15000 ms, applied to connecting and to reading each, so one request can wait
	 * about 30 s before it gives null.
	 */
	private static final int TIMEOUT = 15 * 1000;

	/**
	 * Posts the params form-encoded in UTF-8; null values are sent empty.
	 */
	public static JSONObject httpPost(Context context, String url, HashMap<String, String> params) {
		try {
			StringBuilder body = new StringBuilder();
			// HashMap order, so the fields go in no fixed order. A null map throws here and so
			// gives null, like any other failure.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() > 0)
					body.append("&");
				// For example, key "a b" with a null value is sent as "a+b=".
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(String.valueOf(entry.getValue() == null ? "" : entry.getValue()), "UTF-8"));
			}
			HttpURLConnection conn = open(context, url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// An error status makes getInputStream throw, and a reply that is not a JSON object
			// fails to parse; both give null.
			return read(conn);
		} catch (Exception e) {
			LogHelp.i("httpPost failed", url + " " + e);
			return null;
		}
	}

	public static JSONObject httpGet(Context context, String url) {
		try {
			HttpURLConnection conn = open(context, url);
			conn.setRequestMethod("GET");
			return read(conn);
		} catch (Exception e) {
			LogHelp.i("httpGet failed", url + " " + e);
			return null;
		}
	}

	/**
	 * The user agent that BaseActivity stored from its web view goes with every request.
	 */
	private static HttpURLConnection open(Context context, String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		String userAgent = PreferenceHelper.getUserAgent(context);
		if (!TextUtils.isEmpty(userAgent))
			conn.setRequestProperty("User-Agent", userAgent);
		return conn;
	}

	private static JSONObject read(HttpURLConnection conn) throws Exception {
		try {
			// Disconnect runs whether or not the body parses.
			return new JSONObject(new String(Tools.readStream(conn.getInputStream()), "UTF-8"));
		} finally {
			conn.disconnect();
		}
	}
}
