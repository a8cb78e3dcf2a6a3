/*
 * Sends one download report as an HTTP GET on a background thread and records success in the
 * default shared preferences.
 */
package com.landavik.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class SendEventTask extends AsyncTask<AppEvent, Void, Void> {

	final LandavikTracking tracking;

	SendEventTask(LandavikTracking tracking) {
		this.tracking = tracking;
	}

	@Override
	protected Void doInBackground(AppEvent... events) {
		// A missing event or an empty unique id ends the task without a request. Only events[0] is
		// used.
		if (events == null || events.length <= 0
				|| TextUtils.isEmpty(events[0].uniqueId))
			return null;
		try {
			Context context = tracking.context;
			final String appID = context.getPackageName();
			final String uniqueID = events[0].uniqueId;
			final int sales = events[0].sales;
			String phone_id = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The query carries the package name, the URL-encoded unique id, the device's
			// ANDROID_ID and the sales value. Only the unique id is encoded.
			String path="http://seth.avazutracking.net/tracking/pixel/sdkeventtracking.php?" +
					"appid="+appID+"&uniqid="+URLEncoder.encode(uniqueID, "UTF-8")+"&androidid="+phone_id+"&sales="+sales;
			HttpGet get=new HttpGet(path);
			HttpClient client=new DefaultHttpClient();
			HttpResponse response=client.execute(get);
			// Only status 200 sets the flag that stops further reports. Any other status leaves
			// the flag unset, so a later reportAppDownloadGoal sends again.
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				System.out.println("---------success");
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("issuccess",true);
				editor.commit();
			}
			// Shuts down the connection manager after any response, since each task makes its own
			// client.
			client.getConnectionManager().shutdown();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
