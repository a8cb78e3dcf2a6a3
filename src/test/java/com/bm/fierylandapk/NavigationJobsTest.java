/*
 * Tests the floating navigation button and bar that NavService puts up after login. The tests
 * cover how the button follows the game's lifecycle, how it is dragged and docked, how a tap opens
 * the bar, what the bar's items and their dialogs start, and how logout behaves. Views added
 * through the window manager are read from ShadowWindowManagerImpl, and the game's place as the
 * top task is faked on the ActivityManager shadow. LoginJobsTest imports the bridge and webView
 * helpers from here.
 */
package com.bm.fierylandapk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.TabActivity;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.js.JavaScriptInterface;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.service.NavService;
import com.cytalor.platform.view.NavButtonView;
import com.cytalor.platform.view.NavigationItemView;
import com.cytalor.platform.view.NavigationView;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {
	private Application app;
	private ActivityController<clientapp> game;

	@Before
	public void setUp() {
		TestSupport.freshStart();
		app = RuntimeEnvironment.getApplication();
		// NavService shows the button only while the game is the top task, so each test starts
		// with the game on top.
		setTopTask(app, true);
	}

	@After
	public void tearDown() {
		if (game != null)
			game.pause().stop().destroy();
	}

	/**
	 * Replaces the ActivityManager's task list with a single task whose top activity is either the
	 * game or another package's activity.
	 */
	static void setTopTask(Context app, boolean ours) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = ours ? new ComponentName(app, clientapp.class) : new ComponentName("org.other", "org.other.Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	static void runNavService(Intent intent) {
		// Runs NavService's onHandleIntent synchronously on the test thread instead of on a worker
		// thread.
		Robolectric.buildIntentService(NavService.class, intent).create().handleIntent();
		TestSupport.idleFor(0);
	}

	/**
	 * Depth-first search of the view tree; returns the first WebView in child order, or null.
	 */
	static WebView webView(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}

	static JavaScriptInterface bridge(Activity a) {
		// "CytalorPfJs" is the name under which the page's script reaches the interface.
		return (JavaScriptInterface) shadowOf(webView(a.getWindow().getDecorView())).getJavascriptInterface("CytalorPfJs");
	}

	static List<View> windowViews(Context app) {
		// Views added straight to the window manager, such as the button and the bar, are in no
		// activity's hierarchy, so they are read here.
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews();
	}

	/** Starts the game, logs in on its login page and runs the NavService the login started. */
	private NavButtonView loginAndShowButton() {
		game = Robolectric.buildActivity(clientapp.class).setup();
		Intent loginPage = shadowOf(game.get()).getNextStartedActivity();
		bridge(Robolectric.buildActivity(PlatformMainActivity.class, loginPage).setup().get())
				.clickOnAndroidForLogin("{\"uid\":\"100001\",\"token\":\"tk\",\"type\":1,\"username\":\"ann\"}");
		// Skips queued service starts until the first NavService intent without the initialize
		// extra, the one queued after login.
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null && (!started.getComponent().getClassName()
				.equals(NavService.class.getName()) || started.hasExtra("initialize")))
			;
		runNavService(started);
		// The button is held by the MyWindowManager singleton; its icon arrives later, so the wait
		// is on its visibility.
		NavButtonView button = MyWindowManager.getInstance(app).getNavBtnView();
		assertNotNull(button);
		TestSupport.waitFor("the button's icon", () -> button.getVisibility() == View.VISIBLE);
		return button;
	}

	private static void touch(View v, int action, float rawX, float rawY) {
		// The raw coordinates come from obtain, and setLocation puts the touch at (5, 5) inside
		// the view. The drag tests show the button placed at the raw point minus that offset.
		MotionEvent e = MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
		e.setLocation(5, 5);
		v.dispatchTouchEvent(e);
	}

	private NavigationView openBar(NavButtonView button) {
		View image = button.getChildAt(0);
		// A down and an up only two and three pixels apart count as a tap, unlike the drags in the
		// first test.
		touch(image, MotionEvent.ACTION_DOWN, 20, 200);
		touch(image, MotionEvent.ACTION_UP, 22, 203);
		for (View v : windowViews(app))
			if (v instanceof NavigationView)
				return (NavigationView) v;
		throw new AssertionError("no navigation bar");
	}

	private static NavigationItemView item(NavigationView bar, int index) {
		// The bar's first child holds the item row as its child 1. Items sit at indices 1 to 5,
		// and getChildAt returns null past the end.
		ViewGroup row = (ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(1);
		return (NavigationItemView) row.getChildAt(index);
	}

	static void click(AlertDialog dialog, int which) {
		// Unlike LoginJobsTest.click, the button's title is not checked.
		dialog.getButton(which).performClick();
		TestSupport.idleFor(0);
	}

	private int pref(String key) {
		// -1 marks a position that was never saved.
		return PreferenceManager.getDefaultSharedPreferences(app).getInt(key, -1);
	}

	@Test
	public void loginShowsTheButtonThatFollowsTheGameAndDocksWhereReleased() {
		NavButtonView button = loginAndShowButton();
		assertNotNull("the navigation's icon", button.getChildAt(0).getBackground());

		// Pausing the game removes the button from the window, and resuming adds it back.
		game.pause();
		assertFalse(windowViews(app).contains(button));
		game.resume();
		assertTrue(windowViews(app).contains(button));
		assertEquals(View.VISIBLE, button.getVisibility());

		View image = button.getChildAt(0);
		int bar = button.getStatusBarHeight(app);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) button.getLayoutParams();
		// Worked drag: down at raw (20, 200) with the touch 5 px into the view, then a move to
		// (100, 300). This puts the button at x 100 - 5 = 95 and y 300 - 5 - status bar.
		touch(image, MotionEvent.ACTION_DOWN, 20, 200);
		touch(image, MotionEvent.ACTION_MOVE, 100, 300);
		assertEquals(95, lp.x);
		assertEquals(295 - bar, lp.y);
		touch(image, MotionEvent.ACTION_MOVE, 250, 320);
		// Released at raw x 250, the button docks to the right edge, with lp.x becoming the screen
		// width, and the saved y is 320 - 5 - status bar.
		touch(image, MotionEvent.ACTION_UP, 250, 320);
		int width = app.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width, lp.x);
		assertEquals(width, pref("tb_nav_x"));
		assertEquals(315 - bar, pref("tb_nav_y"));
		touch(image, MotionEvent.ACTION_DOWN, 250, 320);
		touch(image, MotionEvent.ACTION_MOVE, 60, 100);
		// Released at raw x 60, it docks to the left at 0 and saves y as 100 - 5 - status bar.
		touch(image, MotionEvent.ACTION_UP, 60, 100);
		assertEquals(0, lp.x);
		assertEquals(0, pref("tb_nav_x"));
		assertEquals(95 - bar, pref("tb_nav_y"));
		assertFalse("a drag is no tap", windowViews(app).stream().anyMatch(v -> v instanceof NavigationView));

		// Destroying the navigation removes the button from the window and clears
		// MyWindowManager's reference to it.
		CytalorGameSDK.getInstance().onDestoryNavigationbar(game.get());
		assertFalse(windowViews(app).contains(button));
		assertNull(MyWindowManager.getInstance(app).getNavBtnView());
	}

	@Test
	public void tapOpensTheBarInPositionOrderThatHidesAfterFiveSeconds() {
		NavButtonView button = loginAndShowButton();
		NavigationView bar = openBar(button);
		// While the bar is open, the button is taken off the window.
		assertFalse(windowViews(app).contains(button));
		String[] names = { "", "Gift", "Forum", "Help", "Service", "Logout" };
		for (int i = 1; i < 6; i++)
			assertEquals(names[i], ((TextView) item(bar, i).getChildAt(1)).getText().toString());
		assertNull(item(bar, 6));

		// The bar is still up after 4.9 s and gone after 5.9 s, with the button back and visible.
		TestSupport.idleFor(4900);
		assertTrue(windowViews(app).contains(bar));
		TestSupport.idleFor(1000);
		assertFalse(windowViews(app).contains(bar));
		assertTrue(windowViews(app).contains(button));
		assertEquals(View.VISIBLE, button.getVisibility());
	}

	@Test
	public void itemsOpenTheirScreensAndTheirDialogs() {
		NavigationView bar = openBar(loginAndShowButton());
		item(bar, 1).performClick();
		Intent gift = shadowOf(app).getNextStartedActivity();
		assertEquals(TabActivity.class.getName(), gift.getComponent().getClassName());
		assertEquals("http://mobile.gamesdk.example/info/gift", gift.getStringExtra("url"));
		// The gift page is started from the application context, so the intent carries
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((gift.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		item(bar, 3).performClick();
		Intent help = shadowOf(app).getNextStartedActivity();
		// Help opens in PlatformMainActivity rather than TabActivity.
		assertEquals(PlatformMainActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("http://mobile.gamesdk.example/info/help", help.getStringExtra("url"));

		item(bar, 4).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Open the service page?", shadowOf(dialog).getMessage().toString());
		// In the service item's dialog the negative button carries the service URL; the floating
		// button stays off the window afterwards.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("http://mobile.gamesdk.example/info/service",
				shadowOf(app).getNextStartedActivity().getStringExtra("url"));
		NavButtonView button = MyWindowManager.getInstance(app).getNavBtnView();
		assertFalse(windowViews(app).contains(button));
		item(bar, 4).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue("a button without a url brings the button back", windowViews(app).contains(button));
	}

	@Test
	public void logoutItemAsksAndTheLogoutPageLogsOut() {
		NavigationView bar = openBar(loginAndShowButton());
		item(bar, 5).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Logout?", shadowOf(confirm).getMessage().toString());
		// Confirming opens the logout page in a TabActivity, whose page reports the outcome
		// through the bridge.
		click(confirm, AlertDialog.BUTTON_POSITIVE);
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(TabActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://mobile.gamesdk.example/info/newLogout", page.getStringExtra("url"));

		TabActivity tab = Robolectric.buildActivity(TabActivity.class, page).setup().get();
		// A reported success logs out, empties the uid, closes the page, logs "notice 4" and
		// removes the button.
		bridge(tab).clickOnAndroidLogoutSuccess();
		TestSupport.idleFor(0);
		assertFalse(LoginUtil.getInstance().isLogin());
		assertEquals("", LoginUtil.getInstance().getUid(app));
		assertTrue(tab.isFinishing());
		assertTrue(ShadowLog.getLogsForTag("clientapp").stream().anyMatch(l -> l.msg.equals("notice 4")));
		assertNull(MyWindowManager.getInstance(app).getNavBtnView());
	}

	@Test
	public void declinedOrFailedLogoutKeepsTheAccount() {
		NavButtonView button = loginAndShowButton();
		NavigationView bar = openBar(button);
		item(bar, 5).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue("NO brings the button back", windowViews(app).contains(button));

		// LoginUtil.logout starts the same logout page directly, without the confirm dialog.
		LoginUtil.getInstance().logout(app);
		TabActivity tab = Robolectric.buildActivity(TabActivity.class, shadowOf(app).getNextStartedActivity()).setup()
				.get();
		// A reported failure closes the page but keeps the login and uid 100001.
		bridge(tab).clickOnAndroidLogoutFailed();
		TestSupport.idleFor(0);
		assertTrue(tab.isFinishing());
		assertTrue(LoginUtil.getInstance().isLogin());
		assertEquals("100001", LoginUtil.getInstance().getUid(app));
	}

	@Test
	public void navServiceShowsTheButtonOnlyForALoggedInUserInFrontAndFallsBackToTheCache() {
		Intent plain = new Intent(app, NavService.class);
		// Login state is set directly on LoginUtil, so NavService's conditions can be tried one at
		// a time.
		LoginUtil.getInstance().setLogin(true);
		runNavServiceOffline(plain);
		assertNull("unreachable and nothing cached", MyWindowManager.getInstance(app).getNavBtnView());
		// An intent with the initialize extra shows no button, even with the server up.
		runNavService(new Intent(plain).putExtra("initialize", true));
		assertNull("not at the start", MyWindowManager.getInstance(app).getNavBtnView());
		setTopTask(app, false);
		runNavService(plain);
		assertNull("not behind another app", MyWindowManager.getInstance(app).getNavBtnView());
		setTopTask(app, true);
		LoginUtil.getInstance().setLogin(false);
		runNavService(plain);
		// Neither NavService nor showNavigationbar shows the button while logged out.
		CytalorGameSDK.getInstance().showNavigationbar(app);
		assertNull("not logged out", MyWindowManager.getInstance(app).getNavBtnView());

		LoginUtil.getInstance().setLogin(true);
		// Offline again, but now logged in and on top: the button is built from the navigation
		// that the earlier online runs cached.
		runNavServiceOffline(plain);
		NavButtonView button = MyWindowManager.getInstance(app).getNavBtnView();
		assertNotNull("from the cached navigation", button);
		TestSupport.waitFor("the cached navigation's icon", () -> button.getVisibility() == View.VISIBLE);
	}

	private static void runNavServiceOffline(Intent intent) {
		// The server is restarted in finally, so a failing run can't leave it down for later
		// tests.
		TestSupport.server.stop();
		try {
			runNavService(intent);
		} finally {
			TestSupport.server.start(80);
		}
	}

	@Test
	public void itemDialogsFollowTheirButtonCount() throws Exception {
		// Each button has a title, a URL and a type; the types alternate 0, 2, 0, 2, 0 by index.
		String b = "{\"button_title\":\"B%d\",\"button_url\":\"/info/b%d\",\"type\":\"%d\"}";
		String[] buttons = new String[5];
		for (int i = 0; i < 5; i++)
			buttons[i] = String.format(b, i, i, i % 2 == 0 ? 0 : 2);
		dialogItem(buttons[0]).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Button count picks the layout as in the page bridge: one button is neutral; three are
		// negative, neutral and positive in order; five become a list titled "T: M".
		assertEquals("B0", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		dialogItem(buttons[0] + "," + buttons[1] + "," + buttons[2]).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("B0", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("B1", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("B2", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		dialogItem(String.join(",", buttons)).performClick();
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(5, list.getItems().length);
		assertEquals("T: M", list.getTitle().toString());
		// Item 3 is B3 with type 2, which opens its full URL in PlatformMainActivity.
		list.clickOnItem(3);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PlatformMainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("http://mobile.gamesdk.example/info/b3", started.getStringExtra("url"));

		shadowOf(app).checkActivities(true);
		dialogItem(String.format(b, 5, 5, 5)).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertNull("an unknown type opens nothing", shadowOf(app).getNextStartedActivity());

		// An empty button list opens no dialog, so the identity check finds the earlier dialog
		// still latest.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		dialogItem("").performClick();
		assertTrue("no buttons, no dialog", before == ShadowAlertDialog.getLatestAlertDialog());
	}

	private NavigationItemView dialogItem(String buttons) throws Exception {
		// Builds an item at position 2 whose dialog holds the given buttons, passing an empty
		// string and a no-op lambda as the view's other arguments.
		NavItemInfo info = new NavItemInfo(new JSONObject("{\"position\":2,\"name\":\"X\",\"type\":\"0\","
				+ "\"dialog\":{\"title\":\"T\",\"message\":\"M\",\"buttons\":[" + buttons + "]}}"));
		return new NavigationItemView(app, info, "", p -> {
		});
	}
}
