/*
 * Checks that a connectivity broadcast becomes a notifyNetworkType call for the game. change()
 * sets the shadow connectivity manager's active network, broadcasts CONNECTIVITY_ACTION, runs the
 * main looper and returns the messages logged under the helper tag. A connected network is passed
 * as its type, and a disconnected or missing one as -1. After the activity is destroyed, nothing
 * is passed.
 */
package com.bm.fierylandapk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkForwardingTest {
	private Context app;

	@Before
	public void setUp() {
		TestSupport.freshStart();
		app = RuntimeEnvironment.getApplication();
	}

	/** Makes the network change and returns what the engine was handed since the last call. */
	private List<String> change(NetworkInfo active) {
		// Clearing the log first means the result holds only what this change caused.
		ShadowLog.reset();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The receiver runs on the main looper, so the looper must be idled before the log is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> handed = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxHelper"))
			handed.add(item.msg);
		return handed;
	}

	private static NetworkInfo network(int type, NetworkInfo.State state) {
		// Subtype 0 and available true; the detailed state is CONNECTED only for a CONNECTED state
		// and DISCONNECTED otherwise.
		return ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state);
	}

	@Test
	public void aConnectivityChangeHandsTheNetworkTypeToTheRunningGame() {
		ActivityController<clientapp> game = Robolectric.buildActivity(clientapp.class).setup();
		assertEquals(List.of("notifyNetworkType " + ConnectivityManager.TYPE_WIFI),
				change(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED)));
		game.pause().stop().destroy();
	}

	@Test
	public void noConnectedNetworkIsMinusOneAndNothingGoesWithoutTheGame() {
		ActivityController<clientapp> game = Robolectric.buildActivity(clientapp.class).setup();
		assertEquals(List.of("notifyNetworkType " + ConnectivityManager.TYPE_MOBILE),
				change(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED)));
		// A wifi network that is present but disconnected counts as no network, -1, the same as a
		// null active network.
		assertEquals(List.of("notifyNetworkType -1"),
				change(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED)));
		assertEquals(List.of("notifyNetworkType -1"), change(null));
		game.pause().stop().destroy();

		// With the activity destroyed, the same broadcast produces no call, so the list is empty.
		assertEquals(List.of(), change(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED)));
	}
}
