/*
 * Checks that the game reports a download goal to the tracking pixel on the test server, and when
 * LandavikTracking sends or skips that report. A success is remembered in the "issuccess"
 * preference. The second test shows that this flag is set only when the server answered, and that
 * once set it blocks any further report.
 */
package com.bm.fierylandapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.landavik.tracking.LandavikTracking;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DownloadTrackingTest {
	private static final String PIXEL = "/tracking/pixel/sdkeventtracking.php";
	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		TestSupport.freshStart();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() {
		// The second test stops the server partway and overrides the AsyncTask executor, so both
		// are put back here for the tests that follow.
		TestSupport.server.start(80);
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void theGameReportsItsDownloadGoalToTheTrackingPixel() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		ActivityController<clientapp> game = Robolectric.buildActivity(clientapp.class).setup();
		// The report runs in the background, so the test waits for the preference it sets before
		// reading the server's requests.
		TestSupport.waitFor("the report's success", () -> prefs.getBoolean("issuccess", false));

		assertEquals(1, TestSupport.server.requests(PIXEL).size());
		Map<String, String> sent = TestSupport.server.requests(PIXEL).get(0);
		assertEquals("com.bm.fierylandapk", sent.get("appid"));
		assertEquals(app.getString(R.string.tracking_unique_id), sent.get("uniqid"));
		assertEquals("a1b2c3d4e5f60718", sent.get("androidid"));
		assertEquals("0", sent.get("sales"));
		game.pause().stop().destroy();
	}

	@Test
	public void onlyAnAnsweredReportStopsTheNextAndAnEmptyIdSendsNothing() {
		// The send task runs at once on the calling thread, so what it sent is known on return.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		LandavikTracking tracking = LandavikTracking.getInstance(app);

		tracking.reportAppDownloadGoal("", 5);
		assertEquals(0, TestSupport.server.requests(PIXEL).size());

		// With the server stopped the send fails and issuccess stays false, so the next call still
		// sends.
		TestSupport.server.stop();
		tracking.reportAppDownloadGoal("goal-7", 3);
		assertFalse(prefs.getBoolean("issuccess", false));

		TestSupport.server.start(80);
		// The space and ampersand come back whole in uniqid, so the id is escaped in the request.
		tracking.reportAppDownloadGoal("goal 7&x", 3);
		assertEquals(1, TestSupport.server.requests(PIXEL).size());
		assertEquals("goal 7&x", TestSupport.server.requests(PIXEL).get(0).get("uniqid"));
		assertEquals("3", TestSupport.server.requests(PIXEL).get(0).get("sales"));
		assertTrue(prefs.getBoolean("issuccess", false));

		// issuccess is now true, so this report sends nothing and the count stays at one.
		tracking.reportAppDownloadGoal("goal-8", 4);
		assertEquals(1, TestSupport.server.requests(PIXEL).size());
	}
}
