/*
 * Starts the game activity once under Robolectric and checks what its startup leaves behind: the
 * app id in the default preferences, a NavService start flagged to initialize, and the login
 * screen opened from the game.
 */
package com.bm.fierylandapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.service.NavService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClientappStartTest {
	private ActivityController<clientapp> game;

	@Before
	public void setUp() {
		TestSupport.freshStart();
	}

	@After
	public void tearDown() {
		// Runs the rest of the lifecycle so the activity built in the test is destroyed before the
		// next test starts.
		game.pause().stop().destroy();
	}

	@Test
	public void startInitializesTheSdkAndOpensTheLoginScreen() {
		game = Robolectric.buildActivity(clientapp.class).setup();

		assertEquals("fieryland_android", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("tb_app_id", ""));
		// The service start is queued on the application's shadow, while the login screen is
		// queued on the game activity's own shadow.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NavService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("initialize", false));
		Intent login = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(PlatformMainActivity.class.getName(), login.getComponent().getClassName());
	}
}
