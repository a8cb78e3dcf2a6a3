/*
 * Generic pool task that hands both its work and its result handling to an OnTaskListener, so
 * callers supply a request as a pair of callbacks.
 */
package com.cytalor.platform.http;

import android.content.Context;

import com.landavik.lib.async.PoolAsyncTask;

import org.json.JSONObject;

public class HttpTask extends PoolAsyncTask<Void, Void, JSONObject> {

	public HttpTask(Context context, OnTaskListener onTaskListener) {
		this.onTaskListener = onTaskListener;
	}

	private OnTaskListener onTaskListener;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		// Neither step checks for a null listener, so one must be set before the task runs.
		return onTaskListener.onBackground();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		onTaskListener.onResult(result);
		super.onPostExecute(result);
	}

	public OnTaskListener getOnTaskListener() {
		return onTaskListener;
	}

	public void setOnTaskListener(OnTaskListener onTaskListener) {
		this.onTaskListener = onTaskListener;
	}

	public interface OnTaskListener {
		JSONObject onBackground();

		void onResult(JSONObject result);
	}

}
