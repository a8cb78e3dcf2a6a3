package com.bm.fierylandapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The reminders. The app reads the real clock, so each test picks the local time of day by giving
 * the default time zone the offset that puts "now" at that hour and minute.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {
	private static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	private final TimeZone zone = TimeZone.getDefault();
	private Context app;
	private SharedPreferences prefs;
	private long today; // local midnight of the chosen day
	private ActivityController<clientapp> game;

	@Before
	public void setUp() {
		TestSupport.freshStart();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("theskylightPrefsFile", 0);
	}

	@After
	public void tearDown() {
		if (game != null)
			game.pause().stop().destroy();
		TimeZone.setDefault(zone);
	}

	private void clockAt(int hour, int minute) {
		long now = System.currentTimeMillis();
		long utcDay = now - now % DAY;
		int offset = (int) (utcDay + hour * HOUR + minute * MINUTE - now);
		TimeZone.setDefault(new SimpleTimeZone(offset, "test"));
		today = utcDay - offset;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private void broadcast(Integer extra) {
		Intent intent = new Intent("com.yeahworld.theskylight.AlarmReceiver");
		if (extra != null)
			intent.putExtra("alarm_extra", extra);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Map<Integer, ScheduledAlarm> byType() {
		Map<Integer, ScheduledAlarm> byType = new HashMap<>();
		for (ScheduledAlarm a : alarms().getScheduledAlarms())
			assertNull(byType.put(shadowOf(a.operation).getSavedIntent().getIntExtra("show_type", 0), a));
		return byType;
	}

	private Map<Integer, ScheduledAlarm> restart() {
		broadcast(1);
		broadcast(2);
		return byType();
	}

	/** The code zeroes minutes and seconds but keeps the clock's milliseconds. */
	private static void assertAt(long expected, ScheduledAlarm alarm) {
		long late = alarm.triggerAtTime - expected;
		assertTrue("alarm " + late + " ms off", late >= 0 && late < 1000);
	}

	@Test
	public void leavingTheGameSetsRemindersWhoseAlarmShowsItsTextUntilTheGameReturns() throws Exception {
		clockAt(8, 0);
		int manor = (int) ((today + 18 * HOUR) / 1000);
		prefs.edit().putInt("arena_times", 1).putInt("manor_cd1", manor).commit();
		game = Robolectric.buildActivity(clientapp.class).setup();
		game.pause();
		shadowOf(Looper.getMainLooper()).idle();

		Map<Integer, ScheduledAlarm> set = byType();
		assertEquals(5, set.size());
		assertAt(today + 15 * HOUR, set.get(1));
		assertAt(today + 19 * HOUR + 30 * MINUTE, set.get(2));
		assertAt(today + 9 * HOUR, set.get(3));
		assertEquals(manor * 1000L, set.get(4).triggerAtTime);
		assertAt(today + 12 * HOUR, set.get(5));
		assertEquals(DAY, set.get(1).interval);
		assertEquals(DAY, set.get(2).interval);
		assertEquals(0, set.get(3).interval);
		assertEquals(0, set.get(4).interval);
		assertEquals(DAY, set.get(5).interval);

		alarms().fireAlarm(set.get(2));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(0);
		assertEquals(app.getString(R.string.notification2), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(clientapp.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// The process restarts: the alarms stay set, but no reminder holds its pending intent.
		Field map = Receivers.AlarmReceiver.class.getDeclaredField("alarmMap");
		map.setAccessible(true);
		for (Object alarm : ((Map<?, ?>) map.get(null)).values())
			alarm.getClass().getField("intent").set(alarm, null);
		game.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).size());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void eachReminderMovesToTheNextDayOnceItsHourHasCome() {
		clockAt(8, 59);
		Map<Integer, ScheduledAlarm> set = restart();
		assertAt(today + 15 * HOUR, set.get(1));
		assertAt(today + 19 * HOUR + 30 * MINUTE, set.get(2));
		assertAt(today + 12 * HOUR, set.get(5));
		assertFalse("no arena times left", set.containsKey(3));
		prefs.edit().putInt("arena_times", 3).commit();
		assertAt(today + 9 * HOUR, restart().get(3));

		clockAt(9, 0);
		assertAt(today + DAY + 9 * HOUR, restart().get(3));
		clockAt(11, 59);
		assertAt(today + 12 * HOUR, restart().get(5));
		clockAt(12, 0);
		assertAt(today + DAY + 12 * HOUR, restart().get(5));
		clockAt(14, 59);
		assertAt(today + 15 * HOUR, restart().get(1));
		clockAt(15, 0);
		assertAt(today + DAY + 15 * HOUR, restart().get(1));
		clockAt(19, 29);
		assertAt(today + 19 * HOUR + 30 * MINUTE, restart().get(2));
		clockAt(19, 30);
		assertAt(today + DAY + 19 * HOUR + 30 * MINUTE, restart().get(2));
		clockAt(20, 10);
		set = restart();
		assertAt(today + DAY + 19 * HOUR + 30 * MINUTE, set.get(2));
		assertAt(today + DAY + 20 * HOUR, set.get(3));

		broadcast(null);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void theManorReminderWaitsForTheSoonestManorTimeStillAhead() {
		int now = (int) (System.currentTimeMillis() / 1000);
		prefs.edit().putInt("manor_cd1", now + 500).putInt("manor_cd2", 0).putInt("manor_cd3", now + 300).commit();
		assertEquals(now + 300, Receivers.AlarmReceiver.getManorMinTime(app));
		assertEquals((now + 300) * 1000L, restart().get(4).triggerAtTime);

		prefs.edit().putInt("manor_cd1", now + 700).putInt("manor_cd2", now - 60).commit();
		assertEquals(now - 60, Receivers.AlarmReceiver.getManorMinTime(app));
		assertFalse("soonest time has passed", restart().containsKey(4));

		prefs.edit().putInt("manor_cd1", 0).putInt("manor_cd2", 0).putInt("manor_cd3", 0).commit();
		assertEquals(0, Receivers.AlarmReceiver.getManorMinTime(app));
		assertFalse(restart().containsKey(4));
	}
}
