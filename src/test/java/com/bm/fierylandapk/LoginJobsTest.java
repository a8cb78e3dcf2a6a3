/*
 * Drives login through the game's start and through the login screen's JavaScript bridge. Each
 * test checks what its path writes to the default preferences (tb_uid, tb_token, tb_login_type and
 * others), whether LoginUtil reports a login, and which numbered notices the game logs under the
 * tag "clientapp". Page calls are made directly on the bridge object the page's script would
 * reach, and their background work is awaited through TestSupport.waitFor on those notices. Silent
 * and guest login run against the test server, whose /api/login also issues the accounts that the
 * silent-login tests store beforehand.
 */
package com.bm.fierylandapk;

import static com.bm.fierylandapk.NavigationJobsTest.bridge;
import static com.bm.fierylandapk.NavigationJobsTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.TabActivity;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LanguageUtil.STRING_ID;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.js.JavaScriptInterface;
import com.cytalor.platform.service.NavService;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Login from the game's start: login screen and its page bridge, silent and guest login, texts. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	/**
	 * Stays null in tests that never build the game, which is why tearDown checks it.
	 */
	private ActivityController<clientapp> game;
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		TestSupport.freshStart();
	}

	@After
	public void tearDown() {
		// refusedOrUnreachableSilentLoginFallsBackToTheLoginScreen stops the server, so it is
		// started again for later tests.
		TestSupport.server.start(80);
		if (game != null)
			game.pause().stop().destroy();
	}

	@Test
	public void loginScreenPageLogsInAndCloses() {
		PlatformMainActivity screen = openLoginScreen();
		String url = shadowOf(webView(screen.getWindow().getDecorView())).getLastLoadedUrl();
		// Before any login the page is requested with an empty token and uid and type -1; the
		// device id comes last and is not checked. The URL doubles as the failure message.
		assertTrue(url, url.startsWith("http://mobile.gamesdk.example/index/login?token=&uid=&app_id=fieryland_android&type=-1&device_id="));

		// bridge() looks up the JavaScriptInterface the screen's WebView registered, so this is
		// the call the login page's script makes with its JSON result.
		bridge(screen).clickOnAndroidForLogin("{\"uid\":\"501\",\"token\":\"tk501\",\"type\":1,\"username\":\"ann\",\"password\":\"pw\"}");
		// Preferences and login state are read only after the game has logged "notice 0", since
		// the login finishes in the background.
		TestSupport.waitFor("notice 0", () -> logged("notice 0"));
		assertEquals("501", prefs.getString("tb_uid", ""));
		assertEquals("tk501", prefs.getString("tb_token", ""));
		assertEquals("ann", prefs.getString("tb_username", ""));
		assertTrue(LoginUtil.getInstance().isLogin());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pageBridgeAccountCalls() {
		PlatformMainActivity screen = openLoginScreen();
		JavaScriptInterface js = bridge(screen);

		js.clickOnAndroidForRegister("{\"uid\":\"601\",\"token\":\"tk601\",\"type\":1}");
		TestSupport.waitFor("notice 2", () -> logged("notice 2"));
		assertEquals("601", prefs.getString("tb_uid", ""));

		// A cached navigation is planted so the check below can show that a guest upgrade empties
		// tb_navjson.
		prefs.edit().putString("tb_navjson", "{\"version_code\":\"3\"}").commit();
		js.clickOnAndroidForGuestUpgraded("{\"uid\":\"602\",\"token\":\"tk602\",\"type\":1}");
		TestSupport.waitFor("notice 6", () -> logged("notice 6"));
		assertEquals("602", prefs.getString("tb_uid", ""));
		assertEquals("", prefs.getString("tb_navjson", ""));

		// Read back without waiting: the password change stores its fields before the call
		// returns.
		js.clickOnAndroidForChangePassword("{\"username\":\"carl2\",\"password\":\"secret\"}");
		assertEquals("carl2", prefs.getString("tb_username", ""));
		assertEquals("secret", prefs.getString("tb_password", ""));

		// Exiting the account clears tb_uid, sets tb_login_type to -1 and leaves nothing for a
		// silent login.
		js.clickOnAndroidForExitAccount();
		TestSupport.waitFor("notice 4", () -> logged("notice 4"));
		assertEquals("", prefs.getString("tb_uid", ""));
		assertEquals(-1, prefs.getInt("tb_login_type", 0));
		assertFalse(LoginUtil.getInstance().isLogin());
		assertFalse(CytalorGameSDK.getInstance().canSilentLogin(screen));
	}

	@Test
	public void pageExitAppShutsTheSdkAndEndsTheProcess() {
		PlatformMainActivity screen = openLoginScreen();
		CytalorGameSDK sdk = CytalorGameSDK.getInstance();
		bridge(screen).clickOnAndroidForExitApp();
		// After exiting the app, CytalorGameSDK.getInstance() returns a new object; ShadowProcess
		// records the kill instead of ending the test JVM.
		assertNotSame(sdk, CytalorGameSDK.getInstance());
		assertTrue(screen.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void pageBridgeAlertsMessagesAndViews() {
		PlatformMainActivity screen = openLoginScreen();
		JavaScriptInterface js = bridge(screen);
		ShadowWebView web = shadowOf(webView(screen.getWindow().getDecorView()));

		// With one button the dialog shows it as the neutral button, and a click loads
		// "javascript: " plus the callback name and "()" into the WebView.
		js.clickOnAndroidForAlertDialog("{\"title\":\"T\",\"message\":\"M\",\"buttons\":[{\"button_title\":\"Ok\",\"button_callback\":\"onOk\"}]}");
		AlertDialog one = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("M", shadowOf(one).getMessage().toString());
		click(one, AlertDialog.BUTTON_NEUTRAL, "Ok");
		assertEquals("javascript: onOk()", web.getLastLoadedUrl());

		// With two buttons the first becomes the negative button and the second the positive one.
		js.clickOnAndroidForAlertDialog("{\"title\":\"T\",\"message\":\"M\",\"buttons\":[{\"button_title\":\"No\",\"button_callback\":\"null\"},"
				+ "{\"button_title\":\"Yes\",\"button_callback\":\"onYes\"}]}");
		AlertDialog two = ShadowAlertDialog.getLatestAlertDialog();
		click(two, AlertDialog.BUTTON_NEGATIVE, "No");
		assertEquals("javascript: onOk()", web.getLastLoadedUrl()); // "null": no callback
		click(two, AlertDialog.BUTTON_POSITIVE, "Yes");
		assertEquals("javascript: onYes()", web.getLastLoadedUrl());

		// With three buttons the middle one takes the neutral slot, between negative and positive.
		js.clickOnAndroidForAlertDialog("{\"title\":\"T\",\"message\":\"M\",\"buttons\":[{\"button_title\":\"A\",\"button_callback\":\"a\"},"
				+ "{\"button_title\":\"B\",\"button_callback\":\"b\"},{\"button_title\":\"C\",\"button_callback\":\"c\"}]}");
		AlertDialog three = ShadowAlertDialog.getLatestAlertDialog();
		click(three, AlertDialog.BUTTON_NEUTRAL, "B");
		assertEquals("javascript: b()", web.getLastLoadedUrl());

		// Four or more buttons become a list whose title joins title and message as "T: M". A
		// button without a callback still takes a row, so item 3 is the fourth button, f4.
		js.clickOnAndroidForAlertDialog("{\"title\":\"T\",\"message\":\"M\",\"buttons\":[{\"button_title\":\"1\",\"button_callback\":\"f1\"},"
				+ "{\"button_title\":\"2\",\"button_callback\":\"f2\"},{\"button_title\":\"3\"},{\"button_title\":\"4\",\"button_callback\":\"f4\"}]}");
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("T: M", shadowOf(list).getTitle().toString());
		assertEquals(4, shadowOf(list).getItems().length);
		shadowOf(list).clickOnItem(3);
		TestSupport.idleFor(0);
		assertEquals("javascript: f4()", web.getLastLoadedUrl());

		// Error and success messages are shown as toasts with the text unchanged.
		js.clickOnAndroidForErrorMessage("wrong password");
		assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
		js.clickOnAndroidForSuccessMessage("saved");
		assertEquals("saved", ShadowToast.getTextOfLatestToast());

		// A new-webview request starts a TabActivity from the login screen, passing the URL in the
		// "url" extra.
		js.clickOnAndroidForNewWebview("http://mobile.gamesdk.example/info/help");
		Intent tab = shadowOf(screen).getNextStartedActivity();
		assertEquals(TabActivity.class.getName(), tab.getComponent().getClassName());
		assertEquals("http://mobile.gamesdk.example/info/help", tab.getStringExtra("url"));

		// Reload reaches the bridge's WebView once. The device id is the system ANDROID_ID, and
		// the app id is the one startup stores.
		js.clickOnAndroidForReloadWebPage();
		assertEquals(1, web.getReloadInvocations());
		assertEquals(Settings.Secure.getString(screen.getContentResolver(), Settings.Secure.ANDROID_ID), js.clickOnAndroidForGetDeviceId());
		assertEquals("fieryland_android", js.clickOnAndroidForGetAppId());
	}

	@Test
	public void storedAccountLogsInSilently() throws Exception {
		// A token the server issued is needed, because silent login sends uid and token to
		// /api/user/newLogin. A successful silent login opens no login screen.
		JSONObject account = issueAccount();
		storeAccount(account.getString("uid"), account.getString("token"));
		game = Robolectric.buildActivity(clientapp.class).setup();

		TestSupport.waitFor("notice 0", () -> logged("notice 0"));
		Map<String, String> sent = TestSupport.server.requests("/api/user/newLogin").get(0);
		assertEquals(account.getString("uid"), sent.get("uid"));
		assertEquals(account.getString("token"), sent.get("token"));
		assertTrue(LoginUtil.getInstance().isLogin());
		assertNull(shadowOf(game.get()).getNextStartedActivity());

		// The first queued service start carries initialize. The next one is run as a NavService,
		// which sends the uid to /api/navigation/getNew and caches the reply in tb_navjson.
		Intent init = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertTrue(init.getBooleanExtra("initialize", false));
		Intent nav = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(NavService.class, nav).create().handleIntent();
		assertEquals(account.getString("uid"), TestSupport.server.requests("/api/navigation/getNew").get(0).get("uid"));
		assertTrue(prefs.getString("tb_navjson", "").contains("Stub Platform"));
	}

	@Test
	public void refusedOrUnreachableSilentLoginFallsBackToTheLoginScreen() throws Exception {
		// The server refuses a real uid paired with a forged token: the game logs "notice 7" then
		// "notice 1" and opens the login screen.
		storeAccount(issueAccount().getString("uid"), "forged");
		game = Robolectric.buildActivity(clientapp.class).setup();
		TestSupport.waitFor("notice 1", () -> logged("notice 1"));
		assertStatusesThenLoginScreen();

		JSONObject account = issueAccount();
		storeAccount(account.getString("uid"), account.getString("token"));
		// The log is cleared so the notices of the first round can't satisfy the second wait.
		ShadowLog.clear();
		// With the server down, a stored valid account ends the same way and leaves the user
		// logged out.
		TestSupport.server.stop();
		CytalorGameSDK.getInstance().login(game.get());
		TestSupport.waitFor("notice 1", () -> logged("notice 1"));
		assertStatusesThenLoginScreen();
		assertFalse(LoginUtil.getInstance().isLogin());
	}

	@Test
	public void guestLoginStoresTheNewAccount() throws Exception {
		game = Robolectric.buildActivity(clientapp.class).setup();
		String deviceId = "device-0042";
		// The id is set after startup; guestLogin reads it when called, since the request carries
		// it.
		Settings.Secure.putString(game.get().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		CytalorGameSDK.getInstance().guestLogin(game.get());

		TestSupport.waitFor("notice 0", () -> logged("notice 0"));
		Map<String, String> sent = TestSupport.server.requests("/api/login").get(0);
		assertEquals(deviceId, sent.get("device_id"));
		// The md5 field is the MD5 of the device id joined to "|YOUR_MD5_KEY", written as 32
		// lowercase hex digits. %032x keeps leading zeros: without it, a digest starting with byte
		// 0x0a would print as only 31 digits.
		byte[] md5 = MessageDigest.getInstance("MD5").digest((deviceId + "|YOUR_MD5_KEY").getBytes(StandardCharsets.UTF_8));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), sent.get("md5"));
		assertFalse(prefs.getString("tb_uid", "").isEmpty());
		// A guest login is stored with tb_login_type 2, and the device id serves as the username.
		assertEquals(2, prefs.getInt("tb_login_type", -1));
		assertEquals(deviceId, LoginUtil.getInstance().getUserName(game.get()));
	}

	@Test
	public void refusedGuestLoginToastsItsMessage() {
		game = Robolectric.buildActivity(clientapp.class).setup();
		// The test server refuses this device id with the message "this device is blocked", which
		// is toasted; nothing is stored.
		Settings.Secure.putString(game.get().getContentResolver(), Settings.Secure.ANDROID_ID, "blocked-device-0001");
		CytalorGameSDK.getInstance().guestLogin(game.get());

		TestSupport.waitFor("notice 1", () -> logged("notice 1"));
		assertEquals("this device is blocked", ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs.getString("tb_uid", ""));
		assertFalse(LoginUtil.getInstance().isLogin());
	}

	@Test
	public void loginStoresTheServerTexts() {
		PlatformMainActivity screen = openLoginScreen();
		bridge(screen).clickOnAndroidForLogin("{\"uid\":\"701\",\"token\":\"tk701\",\"type\":1}");

		// After login the texts from /api/navigation/language replace the defaults; the wait ends
		// once the dialog message shows the server's text.
		TestSupport.waitFor("texts", () -> "[stub] One moment...".equals(LanguageUtil.getString(screen, STRING_ID.tb_dialog_message)));
		assertEquals("[stub] Loading, please wait", LanguageUtil.getString(screen, STRING_ID.tb_pull_loading));
		assertEquals("[stub] Retry", LanguageUtil.getString(screen, STRING_ID.tb_try_again));
		assertEquals("701", TestSupport.server.requests("/api/navigation/language").get(0).get("uid"));
	}

	@Test
	public void textsMissingFromTheServerFallBackToDefaults() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Before any texts are set, built-in defaults are returned.
		assertEquals("Please wait...", LanguageUtil.getString(context, STRING_ID.tb_dialog_message));
		// A null value, as for sys_ok, and a key the JSON lacks, as for login_fail, both fall back
		// to the default.
		LanguageUtil.setLanguageJson(context, new JSONObject("{\"dialog_message\":\"Wait\",\"sys_ok\":null}"));
		assertEquals("Wait", LanguageUtil.getString(context, STRING_ID.tb_dialog_message));
		assertEquals("OK", LanguageUtil.getString(context, STRING_ID.tb_ok));
		assertEquals("Login fail", LanguageUtil.getString(context, STRING_ID.tb_login_fail));
	}

	/**
	 * Builds the game, takes the login intent it started and builds that screen; the game is kept
	 * in the field so tearDown destroys it.
	 */
	private PlatformMainActivity openLoginScreen() {
		game = Robolectric.buildActivity(clientapp.class).setup();
		Intent login = shadowOf(game.get()).getNextStartedActivity();
		return Robolectric.buildActivity(PlatformMainActivity.class, login).setup().get();
	}

	/**
	 * Checks that the last two notices are "notice 7" then "notice 1", and that the game then
	 * started the login screen.
	 */
	private void assertStatusesThenLoginScreen() {
		List<String> notices = notices();
		assertEquals("notice 1", notices.get(notices.size() - 1));
		assertEquals("notice 7", notices.get(notices.size() - 2));
		Intent login = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(PlatformMainActivity.class.getName(), login.getComponent().getClassName());
	}

	private void storeAccount(String uid, String token) {
		// commit() writes synchronously, so the account is in place before the game is built and
		// reads it.
		prefs.edit().putString("tb_uid", uid).putString("tb_token", token).commit();
	}

	/** An account the server issued, as a guest login over HTTP would get it. */
	private static JSONObject issueAccount() throws Exception {
		// Posts a form body to /api/login over plain HttpURLConnection, where setDoOutput makes it
		// a POST, and returns the reply's data object holding uid and token.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://mobile.gamesdk.example/api/login").openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write("md5=x&device_id=test".getBytes(StandardCharsets.UTF_8));
		}
		String body = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new JSONObject(body).getJSONObject("data");
	}

	private static void click(AlertDialog dialog, int which, String title) {
		// The title is checked first, so a test fails if the buttons land in other slots.
		assertEquals(title, dialog.getButton(which).getText().toString());
		dialog.getButton(which).performClick();
		TestSupport.idleFor(0);
	}

	/**
	 * Collects, in log order, the messages under tag "clientapp" that begin with "notice ".
	 */
	private static List<String> notices() {
		List<String> list = new java.util.ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("clientapp"))
			if (item.msg.startsWith("notice "))
				list.add(item.msg);
		return list;
	}

	private static boolean logged(String msg) {
		return notices().contains(msg);
	}
}
