package com.bm.fierylandapk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cytalor.platform.billing.CheckBillingHandler;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.push.comm.NotificationUtils;
import com.landavik.tracking.LandavikTracking;
import com.cytalor.platform.CytalorGameSDK;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import platformserver.PlatformServer;

/**
 * Shared by the tests: the platform server stand-in on port 80 (the host names point here through
 * src/test/hosts), waiting for work that crosses threads, and singletons reset between tests.
 */
public final class TestSupport {
	public static final PlatformServer server = new PlatformServer(new File("stubs/platformserver/data"));

	private TestSupport() {
	}

	/**
	 * Runs the main looper until cond holds, giving background tasks time to finish.
	 */
	public static void waitFor(String what, Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (cond.call())
					return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	/** Lets posted and delayed main-thread work run, as time passes. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Each test starts with no SDK singletons, the server listening and no requests recorded.
	 */
	public static void freshStart() {
		resetSingletons();
		server.start(80);
		server.clear();
	}

	/**
	 * The SDK's singletons outlive a test's application; each test starts with none.
	 */
	public static void resetSingletons() {
		for (Class<?> c : new Class<?>[] { CytalorGameSDK.class, LoginUtil.class, MyWindowManager.class,
				CheckBillingHandler.class, LandavikTracking.class, NotificationUtils.class }) {
			try {
				Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}
}
