/*
 * Posts a custom-layout status bar notification showing a picture and two lines of text. The first
 * constructor downloads the picture from picurl in a background task. Only when a bitmap arrives
 * does it cancel this object's previous notification and post a new one under a random id. The
 * other two constructors post right away with a supplied or resource-decoded bitmap, leaving id at
 * 0, url empty and isAD false. setNotification builds the view, the tap intent and the
 * PendingIntent, then hands the result to the NotificationManager.
 */
package com.cytalor.notifipush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.landavik.lib.async.PoolAsyncTask;
import com.cytalor.push.iconpush.CytalorIconPushActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Random;

public class CytalorNotificationPushHandler {
	private String picurl;
	private String url;

	private Notification notification;
	private NotificationManager mNotificationManager;

	private Context context;
	private String name;
	/**
	 * Notification id and PendingIntent request code; it is 0 unless startPush has picked a random
	 * value.
	 */
	private int id;
	private PendingIntent pt;

	/**
	 * Layout for the RemoteViews; the second and third constructors look it up by the name
	 * cytalor_notification.
	 */
	private int layoutid = 0;

	private String title1, title2;

	private Bitmap bitmap;
	
	/**
	 * Chooses the tap action: true opens CytalorIconPushActivity with url, false opens this app's
	 * launcher activity.
	 */
	private boolean isAD;
	
	/**
	 * True makes the notification go away on tap, false makes it survive clear-all.
	 */
	private boolean canClean;
	public CytalorNotificationPushHandler(Context context, String name,
			String url, String picurl, boolean isAD,
			boolean canClean,String title1,String title2,
			int layoutid) 
	{
		this.context = context;
		this.name = name;
		this.url = url;
		this.picurl = picurl;
		this.isAD = isAD;
		this.canClean = canClean;
		this.title1 = title1;
		this.title2 = title2;
		this.layoutid = layoutid;
		
		// Nothing is shown until the download finishes with a bitmap, so a failed or undecodable
		// download leaves no notification.
		new downloadPic().execute();
	}
	
	
	public CytalorNotificationPushHandler(Context context, boolean canClean,String title1,
			String title2,
			Bitmap bitmap) 
	{
		this.context = context;
		this.canClean = canClean;
		this.title1 = title1;
		this.title2 = title2;
		this.bitmap = bitmap;
		// Resolved by name at runtime, so the layout must exist in this package or getIdentifier
		// yields 0.
		this.layoutid = context.getResources().getIdentifier("cytalor_notification", "layout", context.getPackageName());
		
		if (this.bitmap!=null) {
			// A null bitmap means no notification is posted.
			this.setNotification("",bitmap);
		}
		
	}
	
	
	
	public CytalorNotificationPushHandler(Context context, boolean canClean,String title1,
			String title2,
			int id) 
	{
		this.context = context;
		this.canClean = canClean;
		this.title1 = title1;
		this.title2 = title2;
		this.layoutid = context.getResources().getIdentifier("cytalor_notification", "layout", context.getPackageName());
		// Here id is a drawable resource id, not the notification id field, which stays 0. When
		// decoding yields null, nothing is posted.
		Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(), id);
		if (bitmap!=null) {
			this.setNotification("",bitmap);
		}
		
	}

	private void startPush() 
	{
		// Cancels under the old id before a new one is drawn. Before the first setNotification the
		// manager is still null and this does nothing.
		cleanNotification();
		// A random id in 0..999 gives each push its own slot and PendingIntent, though two pushes
		// can still draw the same value.
		id = new Random().nextInt(1000);

		setNotification(url, bitmap);
	}

	private void cleanNotification() 
	{
		if (mNotificationManager != null) {
			mNotificationManager.cancel(id);
		}

	}

	class downloadPic extends PoolAsyncTask<Void, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Void... params) {
			return downloadBitmap();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				// The field is set before startPush, which passes it on to setNotification.
				bitmap = result;
				startPush();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Opens a connection to picurl and decodes the body. A malformed URL or an I/O error is
	 * printed and gives null, as does a body BitmapFactory cannot decode.
	 */
	private Bitmap downloadBitmap() 
	{
		HttpURLConnection conn;
		Bitmap bitmap = null;
		try {

			URL uri = new URL(picurl);
			conn = (HttpURLConnection) uri.openConnection();

			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();

		}
		return bitmap;
	}

	public void setNotification(String url,Bitmap bitmap) 
	{

		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// Uses the app's own icon as the small icon, with empty ticker text and the current
			// time.
			notification = new Notification(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).applicationInfo.icon,
					"", System.currentTimeMillis());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Assignment overwrites flags rather than OR-ing, so exactly one of the two flags is set.
		if (canClean) {
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		}else
		{
			notification.flags = Notification.FLAG_NO_CLEAR;
		}
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				layoutid);
		// Views are looked up by name, so the layout must define cytalor_image, cytalor_tv_title
		// and cytalor_tv_title1. title1 fills the first text view and title2 the second.
		contentView.setImageViewBitmap(context.getResources().getIdentifier(
				"cytalor_image", "id", context.getPackageName()), bitmap);
		contentView.setTextViewText(context.getResources().getIdentifier(
				"cytalor_tv_title", "id", context.getPackageName()), title1);
		contentView.setTextViewText(context.getResources().getIdentifier(
				"cytalor_tv_title1", "id", context.getPackageName()), title2);
		notification.contentView = contentView;
		Intent notificationIntent;
		if (!isAD) {
			notificationIntent = new Intent();
			
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// find this app's launcher activity
			List<ResolveInfo> appList = context.getPackageManager()
					.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
			// If no launcher activity belongs to this package, index stays 0 and the first
			// launcher entry returned is used.
			int index=0;
			for (int i = 0; i <appList.size(); i++)
			{
				if (TextUtils.equals(context.getPackageName(), appList.get(i).activityInfo.packageName)) {
					index=i;
					break;
				}
			}
			ComponentName componentName = new ComponentName(appList.get(index).activityInfo.packageName,
					appList.get(index).activityInfo.name);
			notificationIntent.setComponent(componentName);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Together these bring the app's existing task to the front when there is one, as
			// tapping the launcher icon does.
			notificationIntent
			.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
					| Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else
		{
			notificationIntent= new Intent(context, CytalorIconPushActivity.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			// This is the url passed to setNotification: the download URL from the first
			// constructor, and an empty string from the others.
			notificationIntent.putExtra("url", url);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		
		// The request code is id, so with FLAG_UPDATE_CURRENT a later notification with the same
		// id replaces this one's intent extras.
		pt = PendingIntent.getActivity(context, id, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pt;
		// Posting under an id that is already shown updates that notification in place.
		mNotificationManager.notify(id, notification);
	}

}
