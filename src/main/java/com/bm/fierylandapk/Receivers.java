/*
 * Schedules, shows and cancels the game's five local reminder notifications, and forwards network
 * changes to the Cocos2d-x layer. AlarmReceiver's one static map links each reminder type to its
 * text resource and its pending intent. startPush works out a fire time for each type and sets an
 * alarm whose broadcast returns to onReceive with alarm_extra 3. onReceive then calls
 * showNotification for that type. stopPush cancels every alarm and the shown notification.
 * ConnectionReceiver reports the active network type, or -1 when offline, but only while the
 * Cocos2dxActivity instance exists.
 */
package com.bm.fierylandapk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class Receivers {
	static public class AlarmReceiver extends BroadcastReceiver {
		/**
		 * One reminder type: the text resource shown for it and the pending intent of its alarm,
		 * which stays null until startPush or stopPush sets it.
		 */
		private static class Alarm {
			public PendingIntent intent = null;
			public int period = 0;
			public int resId = 0;
			public Alarm(int period, int resId) {
				this.period = period;
				this.resId = resId;
			}
		}
		/**
		 * Keyed by reminder type (1 to 5). The key is also the request code of the type's
		 * PendingIntent, which lets stopPush find an alarm again. Intents kept here last only as
		 * long as the process does.
		 */
		static private HashMap<Integer, Alarm> alarmMap = new HashMap<Integer, Alarm>();
		static {
			alarmMap.put(1, new Alarm(0, R.string.notification1));
			alarmMap.put(2, new Alarm(0, R.string.notification2));
			alarmMap.put(3, new Alarm(0, R.string.notification3));
			alarmMap.put(4, new Alarm(0, R.string.notification4));
			alarmMap.put(5, new Alarm(0, R.string.notification5));
		}
		/**
		 * Green LED that blinks 300 ms on and 1000 ms off while the notification is shown.
		 */
		private static final int LED_COLOR = 0xff00ff00;
		private static final int LED_ON_MS = 300;
		private static final int LED_OFF_MS = 1000;

		public static final String TAG = "theskylight.AlarmReceiver";
		public static final String SHOW_TYPE = "show_type";
		/**
		 * The manifest's action for the alarms. stopPush finds an alarm by an intent with the same
		 * action and request code.
		 */
		private static final String ALARM_ACTION = "com.yeahworld.theskylight.AlarmReceiver";
		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without alarm_extra counts as 1, so it cancels all reminders.
			int type = intent.getIntExtra("alarm_extra", 1);
			switch (type) {
			case 1:
				stopPush(context);
				break;
			case 2:
				startPush(context);
				break;
			case 3:
				showNotification(context, intent.getIntExtra(SHOW_TYPE, 0));
				break;
			default:
				break;
			}			
		}
		public static void startPush(Context context) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Each pass uses a fresh Calendar set to the current time, so changes made for one
			// type never carry over to the next.
			for (Map.Entry<Integer, Alarm> entry : alarmMap.entrySet()) {
				PendingIntent intent = null;
				long triggerAtMillis = 0;
				int showType = entry.getKey();
				Alarm alarm = entry.getValue();
				Calendar calendar = Calendar.getInstance();
				final long currentTime = System.currentTimeMillis();
				calendar.setTimeInMillis(currentTime);
				Intent notificationIntent = new Intent(ALARM_ACTION).putExtra(SHOW_TYPE, showType);
				// When the alarm fires, this broadcast comes back to onReceive as case 3 and shows
				// the reminder of this type.
				notificationIntent.putExtra("alarm_extra", 3);
				switch (showType) {
				case 1:
					// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code,
					// so calling startPush again replaces the old alarm rather than adding a
					// second one.
					intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					// Daily at 15:00. From 15:00 on it starts tomorrow: at 16:10 the first alarm
					// is tomorrow at 15:00, and at 10:00 it is today at 15:00.
					if (calendar.get(Calendar.HOUR_OF_DAY) >= 15)
						calendar.add(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.HOUR_OF_DAY, 15);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					triggerAtMillis = calendar.getTimeInMillis();
					break;
				case 2:
					intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					// Daily at 19:30. At 19:45 or 20:00 the first alarm is tomorrow, and at 19:10
					// it is today.
					if (calendar.get(Calendar.HOUR_OF_DAY) > 19 ||
							(calendar.get(Calendar.MINUTE) >= 30 && calendar.get(Calendar.HOUR_OF_DAY) == 19))
						calendar.add(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.HOUR_OF_DAY, 19);
					calendar.set(Calendar.MINUTE, 30);
					calendar.set(Calendar.SECOND, 0);
					triggerAtMillis = calendar.getTimeInMillis();
					break;
				case 3:
					// One-shot alarm. From 9:00 on it is moved to the next day and keeps the
					// current hour, so 14:25 gives tomorrow 14:00. Before 9:00 it is set for 9:00
					// today only when arena_times is above 0. Otherwise intent stays null and no
					// alarm is set.
					if (calendar.get(Calendar.HOUR_OF_DAY) >= 9) {
						calendar.add(Calendar.DAY_OF_MONTH, 1);
					} else {
						if (getIntegerForKey(context, "arena_times", 0) > 0) {
							calendar.set(Calendar.HOUR_OF_DAY, 9);
						} else
							break;
					}
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					triggerAtMillis = calendar.getTimeInMillis();
					break;
				case 4:
					// The stored manor value is read as epoch seconds and turned into
					// milliseconds. A zero or past value leaves intent null, so no alarm is set.
					triggerAtMillis = ((long)getManorMinTime(context)) * 1000;
					if (triggerAtMillis > currentTime)
						intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					break;
				case 5:
					intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					// Daily at 12:00, starting tomorrow when it is already 12:00 or later.
					if (calendar.get(Calendar.HOUR_OF_DAY) >= 12)
						calendar.add(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.HOUR_OF_DAY, 12);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					triggerAtMillis = calendar.getTimeInMillis();
					break;
				default:
					break;
				}
				if (intent != null) {
					alarm.intent = intent;
					// Types 1, 2 and 5 repeat once a day. Types 3 and 4 fire only once and need
					// another startPush to be set again.
					if (showType == 1 || showType == 2 || showType == 5)
						am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, AlarmManager.INTERVAL_DAY, intent);
					else
						am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent);
				}
			}
		}
		/**
		 * Removes the shown reminder (id 0) and cancels the alarm of each reminder type, also one
		 * set before the process restarted.
		 */
		public static void stopPush(Context context) {
			//Notification
			NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Every reminder uses notification id 0, so this one call removes whichever reminder
			// is shown.
			if (notifyMgr != null)
				notifyMgr.cancel(0);

			//Alarm
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			if (am != null) {
				for (Map.Entry<Integer, Alarm> entry : alarmMap.entrySet()) {
					Alarm alarm = entry.getValue();
					// After a restart the map holds no intents, so the alarm set earlier is found by
					// its request code.
					if (alarm.intent == null)
						alarm.intent = PendingIntent.getBroadcast(context, entry.getKey(),
								new Intent(ALARM_ACTION), PendingIntent.FLAG_NO_CREATE);
					// A null intent here means no alarm of this type is pending, and nothing is
					// cancelled.
					if (alarm.intent != null) {
						am.cancel(alarm.intent);
						alarm.intent = null;
					}
				}
			}
		}
		private static void showNotification(Context context, int showType) {
			// An unknown type finds no entry, and nothing is shown.
			Alarm alarm = alarmMap.get(showType);
			if (alarm != null) {
				CharSequence text = context.getString(alarm.resId);
				// Tapping the notification opens clientapp.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
						new Intent(context, clientapp.class), 0);
				Notification notification = new Notification(R.drawable.ic_launcher,
						text, System.currentTimeMillis());
				notification.ledARGB = LED_COLOR;
				notification.ledOnMS = LED_ON_MS; 
				notification.ledOffMS = LED_OFF_MS;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.setLatestEventInfo(context, context.getString(R.string.app_name),
						text, contentIntent);
				NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notifyMgr != null)
					notifyMgr.notify(0, notification);
			}
		}
		public static int getIntegerForKey(Context context, String key, int defaultValue) {
			// Both lookups read the app's private preferences file, which holds the arena_times
			// and manor_cd values used above.
			SharedPreferences settings = context.getSharedPreferences("theskylightPrefsFile", Context.MODE_PRIVATE);
			return settings.getInt(key, defaultValue);
		}
		public static String getStringForKey(Context context, String key, String defaultValue) {
			SharedPreferences settings = context.getSharedPreferences("theskylightPrefsFile", Context.MODE_PRIVATE);
			return settings.getString(key, defaultValue);
		}
		/**
		 * Returns the smallest nonzero value of manor_cd1 to manor_cd3, or 0 when all are zero.
		 * Example: 500, 0, 300 gives 300.
		 */
		public static int getManorMinTime(Context context) {
			int min = getIntegerForKey(context, "manor_cd1", 0);
			// Checks manor_cd2 and manor_cd3 against the value of manor_cd1. A zero value is
			// skipped, and min takes the first nonzero value it meets.
			for (int i = 2; i <= 3; ++i) {
				int time = getIntegerForKey(context, "manor_cd" + i, 0);
				if (time != 0 && (min == 0 || time < min))
					min = time;
			}
			return min;
		}
	};

	static public class ConnectionReceiver extends BroadcastReceiver {
        public static final String TAG = "theskylight.ConnectionReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no active network, which counts the
            // same as not connected.
            NetworkInfo ni = mgr.getActiveNetworkInfo();
            Log.d(TAG, String.format("network change %s Activity %s",
                    Boolean.toString(ni == null), Boolean.toString(Cocos2dxActivity.getInstance() != null)));
            // The update goes to the engine only while the Cocos2dxActivity instance exists;
            // otherwise the change is only logged.
            if (Cocos2dxActivity.getInstance() != null) {
                if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                    Cocos2dxHelper.notifyNetworkType(ni.getType());
                } else {
                    // -1 stands for "no connected network", in place of a ConnectivityManager type
                    // constant.
                    Cocos2dxHelper.notifyNetworkType(-1);
                }
            }
        }
    }
}
