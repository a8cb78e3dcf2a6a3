/*
 * Drives BillingActivity, the web pay screen, through the game's pay call and its JavaScript
 * interface. PostingWebView shadows WebView and records the URL and body handed to postUrl, so the
 * page request can be checked without loading it. The interface registered as CytalorPfJs is taken
 * from that shadow and its callbacks are called directly. Each test starts with a set-up game
 * whose game server is GAME_SERVER and whose pay type is "1". Every screen opened is kept in
 * screens, so tearDown destroys it before the game. Results that reach the game are read back as
 * log lines under clientapp.TAG.
 */
package com.bm.fierylandapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.cytalor.android.trivialdrivesample.util.IabHelper;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.billing.BillingActivity;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.js.BillingJavaScriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** The third-party pay screen, from the game's pay call to the page's answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayScreenJobsTest.PostingWebView.class)
public class PayScreenJobsTest {
	/**
	 * The back URL that the pay page must carry; it is checked, decoded, inside the posted body.
	 */
	private static final String GAME_SERVER = "http://game.example/pay?role=7";

	/** Robolectric's web view, also keeping what postUrl was handed. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		String postedUrl;
		String postedBody;

		@Implementation
		protected void postUrl(String url, byte[] body) {
			postedUrl = url;
			// Kept as text so the tests can use startsWith, endsWith and Uri.decode on the form
			// body.
			postedBody = new String(body);
		}
	}

	private ActivityController<clientapp> game;
	private final List<ActivityController<BillingActivity>> screens = new ArrayList<>();

	@Before
	public void setUp() {
		TestSupport.freshStart();
		game = Robolectric.buildActivity(clientapp.class).setup();
		CytalorGameSDK.getInstance().setGameServer(game.get(), GAME_SERVER);
		// Pay type "1" makes pay() start BillingActivity, which openForPay relies on.
		LoginUtil.getInstance().setPayType("1");
	}

	@After
	public void tearDown() {
		for (ActivityController<BillingActivity> screen : screens)
			screen.pause().stop().destroy();
		game.pause().stop().destroy();
	}

	/**
	 * Builds and fully sets up a screen from the given intent, recording its controller for
	 * tearDown.
	 */
	private BillingActivity open(Intent intent) {
		ActivityController<BillingActivity> screen = Robolectric.buildActivity(BillingActivity.class, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	private BillingActivity openForPay(String sku) {
		CytalorGameSDK.getInstance().pay(game.get(), game.get().getBillingUtils(), sku);
		// pay() only records an activity start, so the recorded intent is taken from the game's
		// shadow and launched by hand.
		return open(shadowOf(game.get()).getNextStartedActivity());
	}

	private static PostingWebView page(BillingActivity screen) {
		// Finds the WebView in the screen's view tree with NavigationJobsTest.webView and returns
		// its PostingWebView shadow.
		return Shadow.extract(NavigationJobsTest.webView(screen.getWindow().getDecorView()));
	}

	private static BillingJavaScriptInterface js(BillingActivity screen) {
		return (BillingJavaScriptInterface) page(screen).getJavascriptInterface("CytalorPfJs");
	}

	private static List<String> gameLog() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(clientapp.TAG))
			lines.add(item.msg);
		return lines;
	}

	private static void idle() {
		TestSupport.idleFor(0);
	}

	@Test
	public void payScreenPostsTheSelectPayPageAndHandsThePagesResultsToTheGame() throws Exception {
		BillingActivity screen = openForPay("gold_60");
		PostingWebView page = page(screen);
		assertTrue(page.postedUrl, page.postedUrl.startsWith("http://mobile.gamesdk.example/androidpay/selectPay?token="));
		// The SKU is the last form field, so the body ends with pay_id=gold_60.
		assertTrue(page.postedBody, page.postedBody.endsWith("&pay_id=gold_60"));
		// back_url is URL-encoded in the body; decoding must show the game server with its query
		// intact.
		assertTrue(Uri.decode(page.postedBody).contains("back_url=" + GAME_SERVER));

		BillingJavaScriptInterface js = js(screen);
		String json = "{\"product_id\":\"gold_60\",\"price\":\"0.99\",\"currency\":\"USD\",\"product_desc\":\"60 Gold\"}";
		// Each callback logs one line of the form "third party STATUS product price currency
		// description", built from the JSON.
		js.clickOnAndroidForPaySuccess(json);
		js.clickOnAndroidForPayFail(json);
		js.clickOnAndroidForPayCancel(json);
		js.clickOnAndroidForPayWait(json);
		// A failure whose message is not JSON still reaches the game, with an empty result.
		js.clickOnAndroidForPayFail("declined");
		idle();
		// The non-JSON failure gives an empty product, currency and description and a price of 0,
		// hence the doubled spaces in "third party FAIL  0  ".
		assertEquals(List.of("third party SUCCESS gold_60 0.99 USD 60 Gold", "third party FAIL gold_60 0.99 USD 60 Gold",
				"third party CANCEL gold_60 0.99 USD 60 Gold", "third party WAIT gold_60 0.99 USD 60 Gold",
				"third party FAIL  0  "), gameLog());
		// No result closes this screen, unlike in the next test, where closing is switched on.
		assertFalse(screen.isFinishing());

		// Another app's broadcast with the billing action doesn't reach the game.
		PackageInfo other = new PackageInfo();
		other.packageName = "org.other.app";
		// Installs another package so that a context for it can be created and used to send the
		// billing action from outside the app.
		shadowOf(screen.getPackageManager()).installPackage(other);
		screen.createPackageContext("org.other.app", 0).sendBroadcast(new Intent(screen.getPackageName()
				+ ".cytalor.action.billing").putExtra("pay_type", "third_party").putExtra("biiling_status", 10001));
		idle();
		// Still five lines, so the foreign broadcast added nothing.
		assertEquals(5, gameLog().size());
	}

	@Test
	public void paymentListClosesAfterSuccessOrFailureWhenAskedTo() {
		// With closing switched on, only success and failure finish the screen, while wait and
		// cancel leave it open.
		CytalorGameSDK.getInstance().setPaymentFinishCloseView(true);
		// Opened directly without a SKU, the screen posts the payment-list URL and no pay_id
		// field.
		BillingActivity list = open(new Intent(game.get(), BillingActivity.class));
		PostingWebView page = page(list);
		assertTrue(page.postedUrl, page.postedUrl.startsWith("http://mobile.gamesdk.example/androidpay?token="));
		assertFalse(page.postedBody, page.postedBody.contains("pay_id"));

		js(list).clickOnAndroidForPayWait("{\"product_id\":\"gold_60\"}");
		js(list).clickOnAndroidForPayCancel("{\"product_id\":\"gold_60\"}");
		assertFalse(list.isFinishing());
		js(list).clickOnAndroidForPaySuccess("{\"product_id\":\"gold_60\"}");
		assertTrue(list.isFinishing());

		// A fresh screen shows that failure also closes it, since the first screen is already
		// finishing.
		BillingActivity again = open(new Intent(game.get(), BillingActivity.class));
		js(again).clickOnAndroidForPayFail("{}");
		assertTrue(again.isFinishing());
	}

	@Test
	public void googlePlayFromInsideThePayScreen() {
		BillingActivity screen = openForPay("gold_700");
		IabHelper.succeedNextPurchase("GPA.700");
		// This callback takes the store route: initOrder with the SKU, then one newAndroid post,
		// then the result logged to the game.
		js(screen).clickOnAndroidForPaymentInfo("gold_700");
		TestSupport.waitFor("Google Play result",
				() -> gameLog().contains("billing IabResult: response 0 gold_700 9.99 USD 700 Gold"));
		assertEquals("gold_700", TestSupport.server.requests("/api/payment/initOrder").get(0).get("pay_id"));
		assertEquals(1, TestSupport.server.requests("/api/payment/newAndroid").size());
		// The store result leaves the pay screen open.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void backStepsThroughThePageHistoryThenCloses() {
		BillingActivity screen = openForPay("gold_60");
		PostingWebView page = page(screen);
		// Toggling canGoBack on the shadow drives back handling: with history the screen calls
		// goBack once and stays open, and without history it finishes.
		page.setCanGoBack(true);
		screen.onBackPressed();
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(screen.isFinishing());
		page.setCanGoBack(false);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}
}
