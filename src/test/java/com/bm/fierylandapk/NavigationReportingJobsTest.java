/*
 * Checks the navigation job and the game's reporting calls against the test server. The navigation
 * service started by the game's launch fetches and stores the navigation, and then every image it
 * names is requested. Later refreshes send the stored version code; with the server stopped, the
 * floating navigation button is built from what was stored. Each test starts from
 * TestSupport.freshStart() with a set-up game activity. Game-play and event reports are checked by
 * the parameters the server received.
 */
package com.bm.fierylandapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.service.NavService;

import com.landavik.lib.imageloader.widget.BaseLazyLoadImageView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The navigation fetched on initialize, and the game's reports. */
@RunWith(RobolectricTestRunner.class)
public class NavigationReportingJobsTest {
	/**
	 * The seven image names awaited as requests to /images/<name>.png after the first run of the
	 * service.
	 */
	private static final String[] IMAGES = { "nav_icon", "nav_bg", "nav_help", "nav_logout", "nav_gift", "nav_forum",
			"nav_service" };
	private ActivityController<clientapp> game;
	/**
	 * Default shared preferences of the application, where the tests read keys such as tb_navjson,
	 * tb_versioncode and tb_server_id.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		TestSupport.freshStart();
		game = Robolectric.buildActivity(clientapp.class).setup();
	}

	@After
	public void tearDown() {
		// Restarts the server on port 80 in case a test stopped it, then tears the activity down.
		TestSupport.server.start(80);
		game.pause().stop().destroy();
	}

	@Test
	public void initializeStoresTheNavigationAndPrefetchesItsImages() throws Exception {
		runNavService();

		Map<String, String> sent = TestSupport.server.requests("/api/navigation/getNew").get(0);
		// The first request has an empty version_code because nothing is stored yet.
		assertEquals("", sent.get("version_code"));
		assertEquals("fieryland_android", sent.get("app_id"));
		JSONObject nav = new JSONObject(prefs.getString("tb_navjson", ""));
		assertEquals(6, nav.getJSONArray("navigation").length());
		assertEquals("Stub Platform", new JSONObject(prefs.getString("tb_frame", "")).getString("title"));
		assertEquals("#1E3A8A", prefs.getString("tb_web_frame_color", ""));
		assertEquals("7", prefs.getString("tb_versioncode", ""));
		// The image requests are awaited one by one rather than asserted at once, since they can
		// arrive after handleIntent returns.
		for (String image : IMAGES)
			TestSupport.waitFor(image, () -> !TestSupport.server.requests("/images/" + image + ".png").isEmpty());

		refresh();
		// The second run must send the version stored from the first answer, 7.
		assertEquals("7", TestSupport.server.requests("/api/navigation/getNew").get(1).get("version_code"));
	}

	@Test
	public void withTheServerGoneTheStoredNavigationIsShown() throws Exception {
		// Sets the login flag and makes clientapp the top task of the shadow activity manager, the
		// state in which a refresh is expected to show the navigation button.
		LoginUtil.getInstance().setLogin(true);
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(game.get(), clientapp.class);
		shadowOf((ActivityManager) game.get().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

		TestSupport.server.stop();
		refresh();
		// With the server down and nothing stored yet, a refresh builds no button.
		assertNull("nothing stored: nothing to show", MyWindowManager.getInstance(game.get()).getNavBtnView());

		TestSupport.server.start(80);
		refresh();
		assertNotNull(MyWindowManager.getInstance(game.get()).getNavBtnView());
		// Kept so the offline refresh below can be checked not to change the stored navigation.
		String stored = prefs.getString("tb_navjson", "");
		// Releases the button, so the next assertNotNull shows that the offline refresh built a
		// new one from storage.
		MyWindowManager.getInstance(game.get()).release();

		TestSupport.server.stop();
		refresh();
		assertNotNull(MyWindowManager.getInstance(game.get()).getNavBtnView());
		assertEquals(stored, prefs.getString("tb_navjson", ""));
	}

	@Test
	public void reportGamePlayKeepsServerAndRoleAndSendsThem() {
		CytalorGameSDK.getInstance().reportGamePlay(game.get(), "s7", "r42");

		TestSupport.waitFor("game init", () -> !TestSupport.server.requests("/api/game/init").isEmpty());
		Map<String, String> sent = TestSupport.server.requests("/api/game/init").get(0);
		assertEquals("s7", sent.get("server"));
		assertEquals("r42", sent.get("role"));
		assertEquals("fieryland_android", sent.get("app_id"));
		assertEquals("s7", prefs.getString("tb_server_id", ""));
		assertEquals("r42", prefs.getString("tb_role_id", ""));

		// Changes the stored server id directly: the getters keep answering s7 until the
		// singletons are reset, and only then is the stored s9 read.
		prefs.edit().putString("tb_server_id", "s9").commit();
		assertEquals("s7", CytalorGameSDK.getInstance().getGameServerId(game.get()));
		assertEquals("r42", CytalorGameSDK.getInstance().getRoleId(game.get()));
		TestSupport.resetSingletons();
		assertEquals("s9", CytalorGameSDK.getInstance().getGameServerId(game.get()));
	}

	@Test
	public void eventUploadPostsTheEventToTheEventLog() {
		// The arguments are event code, value, server id and client extension JSON, matching the
		// fields checked below; event_type comes out as mobile.
		CytalorGameSDK.getInstance().eventUpload(game.get(), "level_up", "5", "s7", "{\"k\":1}");

		TestSupport.waitFor("event", () -> !TestSupport.server.requests("/event/log").isEmpty());
		Map<String, String> sent = TestSupport.server.requests("/event/log").get(0);
		assertEquals("mobile", sent.get("event_type"));
		assertEquals("level_up", sent.get("event_code"));
		assertEquals("5", sent.get("event_val"));
		assertEquals("s7", sent.get("server_id"));
		assertEquals("{\"k\":1}", sent.get("client_ext"));
	}

	/** A plain navigation refresh, as after a login. */
	private static void refresh() {
		// Runs NavService synchronously with an empty intent, then TestSupport.idleFor(0) lets any
		// work the service posted run before the caller checks results.
		Robolectric.buildIntentService(NavService.class, new Intent()).create().handleIntent();
		TestSupport.idleFor(0);
	}

	/** Runs the navigation service as the game's start asked for it. */
	private void runNavService() throws Exception {
		// Takes the service intent recorded at the activity's launch; the test fails if that
		// service is not NavService.
		Intent init = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NavService.class.getName(), init.getComponent().getClassName());
		// Cleared first so that every image in IMAGES is requested again, even one that an earlier
		// test in the process loaded.
		clearImageCache();
		Robolectric.buildIntentService(NavService.class, init).create().handleIntent();
	}

	/** The image loader keeps a process-wide cache; an image cached by an earlier test is not asked for again. */
	private static void clearImageCache() throws Exception {
		// CACHE is a private static map reached by reflection, so get(null) reads it; the map is
		// cleared while its own monitor is held.
		Field cache = BaseLazyLoadImageView.class.getDeclaredField("CACHE");
		cache.setAccessible(true);
		synchronized (cache.get(null)) {
			((Map<?, ?>) cache.get(null)).clear();
		}
	}

}
