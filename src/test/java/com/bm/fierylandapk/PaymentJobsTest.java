/*
 * Exercises the store purchase route against the test server. The cases are: pay() with no game
 * server, an unpaid purchase reported to /api/pay/reporterror, a paid one consumed and posted to
 * /api/payment/newAndroid, the try-again dialog when no order id comes back, and purchases saved
 * under tbg_payment when the post cannot reach the server. CheckBillingHandler's retry of saved
 * files is observed through its private handler and runnable. tearDown restarts the server because
 * several tests stop it. One test replaces game partway through, so tearDown destroys whichever
 * activity is current.
 */
package com.bm.fierylandapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.cytalor.android.trivialdrivesample.util.IabHelper;
import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Inventory;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.android.trivialdrivesample.util.SkuDetails;
import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.billing.BillingActivity;
import com.cytalor.platform.billing.GoogleWalletPay;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;

import android.os.Handler;

import com.cytalor.platform.billing.CheckBillingHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The Google Play route, saved purchases and BillingUtils' inventory calls. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
	/**
	 * A game server with two query parameters; every post must carry it back unchanged as back_url
	 * once decoded.
	 */
	private static final String GAME_SERVER = "http://game.example/pay?role=7&srv=2";
	private ActivityController<clientapp> game;

	@Before
	public void setUp() {
		TestSupport.freshStart();
		game = Robolectric.buildActivity(clientapp.class).setup();
	}

	@After
	public void tearDown() {
		TestSupport.server.start(80);
		if (game != null)
			game.pause().stop().destroy();
	}

	private clientapp app() {
		return game.get();
	}

	private void pay(String sku) {
		CytalorGameSDK.getInstance().pay(app(), app().getBillingUtils(), sku);
	}

	private boolean logged(String line) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(clientapp.TAG))
			if (item.msg.equals(line))
				return true;
		return false;
	}

	private void waitForLog(String line) {
		TestSupport.waitFor(line, () -> logged(line));
	}

	private List<Map<String, String>> posts() {
		return TestSupport.server.requests("/api/payment/newAndroid");
	}

	private File[] saved() {
		// Saved purchases live in tbg_payment, beside the files directory. listFiles returns null
		// when that folder does not exist, and this is turned into an empty array so callers can
		// simply check length.
		File[] files = new File(app().getFilesDir().getParent(), "tbg_payment").listFiles();
		return files == null ? new File[0] : files;
	}

	/** True once CheckBillingHandler has its next try of the saved purchases scheduled. */
	private boolean retryScheduled() throws Exception {
		CheckBillingHandler checker = CheckBillingHandler.getInstance(app());
		Field handler = CheckBillingHandler.class.getDeclaredField("mHandler");
		Field r = CheckBillingHandler.class.getDeclaredField("r");
		handler.setAccessible(true);
		r.setAccessible(true);
		// Scheduled means mHandler still has a queued post of the runnable r; a run already taken
		// off the queue does not count.
		return ((Handler) handler.get(checker)).hasCallbacks((Runnable) r.get(checker));
	}

	private void waitForRetry() {
		TestSupport.waitFor("retry scheduled", this::retryScheduled);
	}

	private String newOrderId(String sku) {
		// A one-element array lets the lambda hand the order id back, and waitFor polls until the
		// callback has filled it.
		String[] id = new String[1];
		Tools.getGooglePayOrderId(sku, CytalorGameSDK.getInstance().getGameServer(app()), app(),
				(ok, orderId) -> id[0] = orderId);
		TestSupport.waitFor("order id", () -> id[0] != null);
		return id[0];
	}

	private void guestLogin() {
		CytalorGameSDK.getInstance().guestLogin(app());
		TestSupport.waitFor("guest login", () -> LoginUtil.getInstance().isLogin());
	}

	@Test
	public void payWithoutGameServerTellsTheGameStatus3() {
		// No game server is set, so pay stops with notice 3 before any order is requested.
		pay("gold_60");
		TestSupport.waitFor("notice", () -> logged("notice 3"));
		assertTrue(TestSupport.server.requests("/api/payment/initOrder").isEmpty());
	}

	@Test
	public void unpaidGooglePlayPurchaseIsReportedAndSwitchesLaterPaysToThePayScreen() {
		CytalorGameSDK.getInstance().setGameServer(app(), GAME_SERVER);
		pay("gold_60");
		// With no purchase primed, the purchase comes back unpaid; it is reported with its ORD
		// order id, and the answer to the report sets pay type "1".
		waitForLog("billing IabResult: Purchase not paid (response 1)");
		TestSupport.waitFor("pay type from reporterror", () -> "1".equals(LoginUtil.getInstance().getPayType()));
		String orderId = TestSupport.server.requests("/api/pay/reporterror").get(0).get("order_id");
		assertTrue(orderId, orderId.startsWith("ORD"));
		assertEquals("gold_60", TestSupport.server.requests("/api/payment/initOrder").get(0).get("pay_id"));
		assertTrue(posts().isEmpty());

		// With pay type "1", the next pay opens BillingActivity with the SKU as pay_id.
		pay("gold_330");
		Intent screen = shadowOf(app()).getNextStartedActivity();
		assertEquals(BillingActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals("gold_330", screen.getStringExtra("pay_id"));
	}

	@Test
	public void paidGooglePlayPurchaseIsConsumedPostedAndCreditedWithTheServersPrice() {
		CytalorGameSDK.getInstance().setGameServer(app(), GAME_SERVER);
		IabHelper.succeedNextPurchase("GPA.330");
		pay("gold_330");
		// The logged price and description, 4.99 USD and 330 Gold, are the server's values for the
		// SKU.
		waitForLog("billing IabResult: response 0 gold_330 4.99 USD 330 Gold");
		Map<String, String> post = posts().get(0);
		assertTrue(TestSupport.server.requests("/api/pay/reporterror").isEmpty());
		assertTrue(post.get("PurchaseInfo").contains("\"orderId\":\"GPA.330\""));
		assertEquals(GAME_SERVER, Uri.decode(post.get("back_url")));
		assertTrue(post.get("order_id").startsWith("ORD"));
		// The purchase was consumed, so the inventory no longer owns it, and nothing was saved for
		// retry.
		assertNull(ownedNow("gold_330"));
		assertEquals(0, saved().length);
	}

	@Test
	public void noOrderIdOffersTryAgainWhichRunsThePayAgain() throws Exception {
		CytalorGameSDK.getInstance().setGameServer(app(), GAME_SERVER);
		TestSupport.server.stop();
		pay("gold_60");
		// ProgressDialog is excluded because it is also an AlertDialog and can be the latest one
		// shown while the order is tried.
		TestSupport.waitFor("try-again dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Failed to initiate the order, do you want to try again?", shadowOf(dialog).getMessage().toString());

		// The server is restarted before the positive button runs pay again; only that second
		// initOrder reaches the server, hence one request.
		TestSupport.server.start(80);
		IabHelper.succeedNextPurchase("GPA.60");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForLog("billing IabResult: response 0 gold_60 0.99 USD 60 Gold");
		assertEquals(1, TestSupport.server.requests("/api/payment/initOrder").size());
	}

	@Test
	public void unreachablePostIsSavedAndRepostedAtTheNextLogin() throws Exception {
		CytalorGameSDK.getInstance().setGameServer(app(), GAME_SERVER);
		guestLogin();
		String uid = LoginUtil.getInstance().getUid(app());
		// The order id is fetched while the server is up; GoogleWalletPay is then built directly,
		// so that only the post after the purchase fails.
		String orderId = newOrderId("gold_60");
		TestSupport.server.stop();
		IabHelper.succeedNextPurchase("GPA.saved");
		new GoogleWalletPay(app(), app().getBillingUtils(), "gold_60", orderId);
		// This is the result logged to the game when the post is made with the server stopped.
		waitForLog("billing IabResult: response 119");
		waitForRetry();
		assertEquals(1, saved().length);
		// The saved file holds eight fields joined by #=#, and the eighth, index 7, is the order
		// id.
		String[] fields = new String(Files.readAllBytes(saved()[0].toPath()), "UTF-8").split("#=#");
		assertEquals(8, fields.length);
		assertEquals(orderId, fields[7]);

		// The game is closed and started again; its stored account logs in silently.
		game.pause().stop().destroy();
		// A new activity after freshStart plays the restart; the saved file must then be posted
		// with the saved uid and back_url, and deleted.
		TestSupport.freshStart();
		game = Robolectric.buildActivity(clientapp.class).setup();
		TestSupport.waitFor("saved purchase accepted", () -> saved().length == 0);
		Map<String, String> post = posts().get(0);
		assertEquals(orderId, post.get("order_id"));
		assertEquals(uid, post.get("pay_uid"));
		assertTrue(post.get("PurchaseInfo").contains("\"orderId\":\"GPA.saved\""));
		assertEquals(GAME_SERVER, Uri.decode(post.get("back_url")));
	}

	@Test
	public void savedPurchaseIsRetriedEvery30sUntilAcceptedWith200Or201() throws Exception {
		CytalorGameSDK.getInstance().setGameServer(app(), GAME_SERVER);
		guestLogin();
		String orderId = newOrderId("gold_60");

		// Unreachable: the post and the repost after it fail; 30 s later it goes through (200).
		TestSupport.server.stop();
		IabHelper.succeedNextPurchase("GPA.1");
		new GoogleWalletPay(app(), app().getBillingUtils(), "gold_60", orderId);
		waitForLog("billing IabResult: response 119");
		waitForRetry();
		TestSupport.server.start(80);
		// The file is still there after 29 s, so this call did not post it at once; the repost
		// comes with the pending 30 s retry.
		CheckBillingHandler.getInstance(app()).checkFileDir(); // as a login does; the pending retry goes on alone
		TestSupport.idleFor(29000);
		assertEquals(1, saved().length);
		TestSupport.idleFor(1000);
		TestSupport.waitFor("repost accepted", () -> saved().length == 0);
		// One post reached the server, because the tries made while it was stopped never arrived.
		assertEquals(1, posts().size());

		// The same order again: the server has it already (201), and the file goes too.
		TestSupport.server.stop();
		IabHelper.succeedNextPurchase("GPA.2");
		new GoogleWalletPay(app(), app().getBillingUtils(), "gold_60", orderId);
		waitForRetry();
		assertEquals(1, saved().length);
		TestSupport.server.start(80);
		TestSupport.idleFor(30000);
		TestSupport.waitFor("repost of a credited order", () -> saved().length == 0);
		// Two accepted posts in all, one for each purchase whose post reached the server.
		assertEquals(2, posts().size());

		// Refused: the game is told the server's status, the file stays and is posted again later.
		ShadowLog.reset();
		IabHelper.succeedNextPurchase("GPA.3");
		new GoogleWalletPay(app(), app().getBillingUtils(), "gold_60", "ORD-unknown");
		waitForLog("billing IabResult: unknown order_id: ORD-unknown (response 500)");
		waitForRetry();
		// Two posts of the refused order reached the server before the retry was scheduled,
		// raising the count from two to four.
		assertEquals(4, posts().size());
		TestSupport.idleFor(30000);
		// Each 30 s retry posts the order again and is refused, so the count rises by one and the
		// file stays.
		TestSupport.waitFor("second repost", () -> posts().size() == 5);
		waitForRetry();
		assertEquals(1, saved().length);
		assertFalse(logged("billing IabResult: response 0"));
	}

	private Purchase ownedNow(String sku) {
		try {
			// Queries the store inventory without SKU details and returns the owned purchase of
			// the SKU, or null; exceptions are rethrown as AssertionError so the method can be
			// used inside assertions.
			return app().getBillingUtils().IabHelper().queryInventory(false, null).getPurchase(sku);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void billingUtilsAnswersFromTheStoresInventory() {
		BillingUtils utils = app().getBillingUtils();
		// Details are registered for gold_700 only, so asking for gold_60 gives an inventory
		// without its details.
		IabHelper.addSkuDetails("gold_700", new SkuDetails("gold_700", "$9.99"));
		assertEquals("SkuDetails:gold_700 $9.99", utils.getSkuDetail("gold_700").getSkuDetails("gold_700").toString());
		Inventory none = utils.getSkuDetail("gold_60");
		assertNull(none.getSkuDetails("gold_60"));

		// A purchase left unconsumed (owned): paying for it again consumes it first.
		IabResult[] told = new IabResult[1];
		leaveOwned("gold_60");
		// The owned purchase is consumed before the new flow; the callback has not been called
		// when this is checked, so told stays null.
		utils.pay("gold_60", (p, r) -> told[0] = r);
		assertNull(ownedNow("gold_60"));
		assertNull(told[0]);
		// queryPurchase consumes what is owned of the product being paid for.
		leaveOwned("gold_60");
		utils.queryPurchase();
		assertNull(ownedNow("gold_60"));
	}

	private void leaveOwned(String sku) {
		IabHelper.succeedNextPurchase("GPA.left");
		// Completes a purchase without consuming it, so the SKU stays owned.
		app().getBillingUtils().IabHelper().launchPurchaseFlow(app(), sku, 1, (r, p) -> {
		}, "");
		assertTrue(ownedNow(sku) != null);
	}
}
