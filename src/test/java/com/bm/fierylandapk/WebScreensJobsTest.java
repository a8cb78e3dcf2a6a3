package com.bm.fierylandapk;

import static com.bm.fierylandapk.NavigationJobsTest.bridge;
import static com.bm.fierylandapk.NavigationJobsTest.click;
import static com.bm.fierylandapk.NavigationJobsTest.webView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cytalor.platform.BaseActivity;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.TabActivity;
import com.cytalor.platform.cache.WebViewCacheManager;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LanguageUtil.STRING_ID;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.js.JavaScriptInterface;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScreensJobsTest {
	private static final String GIFT = "http://mobile.gamesdk.example/info/gift";
	private Application app;
	private ActivityController<clientapp> game;

	@Before
	public void setUp() {
		TestSupport.freshStart();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (game != null)
			game.pause().stop().destroy();
	}

	private TabActivity openTab(String url) {
		return Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class).putExtra("url", url))
				.setup().get();
	}

	private static ViewGroup mainLayout(BaseActivity a) {
		return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private String str(STRING_ID id) {
		return LanguageUtil.getString(app, id);
	}

	@Test
	public void tabTitleBarShowsTheStoredFrameUntilThePageSetsItsOwn() {
		game = Robolectric.buildActivity(clientapp.class).setup();
		NavigationJobsTest.runNavService(shadowOf(app).getNextStartedService());
		TabActivity tab = openTab(GIFT);
		ViewGroup bar = tab.findViewById(20000);
		TextView back = (TextView) bar.getChildAt(1);
		TextView title = (TextView) bar.getChildAt(3);
		assertEquals("Stub Platform", text(title));
		assertEquals(Color.WHITE, title.getCurrentTextColor());
		TestSupport.waitFor("the frame's back image", () -> back.getBackground() != null);
		assertEquals("", text(back));

		bridge(tab).clickOnAndroidForSetTitle("{\"title\":\"Gifts\",\"font_color\":\"#FF0000\"}");
		assertEquals("Gifts", text(title));
		assertEquals(Color.RED, title.getCurrentTextColor());
		assertEquals(str(STRING_ID.tb_close), text(back));
		bridge(tab).clickOnAndroidForClearTitle();
		assertEquals("Stub Platform", text(title));

		back.performClick();
		assertTrue(tab.isFinishing());
	}

	@Test
	public void pullingDownReloadsAndThePageShowsAndDismissesLoading() {
		TabActivity tab = openTab(GIFT);
		WebView web = webView(tab.getWindow().getDecorView());
		assertTrue(web.getUrl().startsWith(GIFT + "?token="));
		ViewGroup pull = (ViewGroup) mainLayout(tab).getChildAt(1);
		for (int reloads = 1; reloads <= 2; reloads++) {
			long t = 0;
			for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 40 },
					{ MotionEvent.ACTION_MOVE, 150 }, { MotionEvent.ACTION_UP, 150 } })
				pull.dispatchTouchEvent(MotionEvent.obtain(0, t += 10, e[0], 100, e[1], 0));
			assertEquals(reloads, shadowOf(web).getReloadInvocations());
			assertEquals(View.VISIBLE, pull.getChildAt(0).getVisibility());
			if (reloads == 1)
				shadowOf(web).getWebViewClient().onPageFinished(web, GIFT);
			else
				shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", GIFT);
			assertEquals("the header goes once the page ends", View.GONE, pull.getChildAt(0).getVisibility());
		}

		JavaScriptInterface js = bridge(tab);
		js.clickOnAndroidForShowLoading();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		js.clickOnAndroidForDismissLoading();
		assertFalse(loading.isShowing());
	}

	@Test
	public void pageSharesByTheAppsThereAreAndOpensTheBrowser() {
		TabActivity tab = openTab(GIFT);
		JavaScriptInterface js = bridge(tab);
		Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(sms, new ResolveInfo());
		js.clickOnAndroidShareSms("join me");
		Intent sent = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("join me", sent.getStringExtra("sms_body"));

		js.clickOnAndroidShareMail("join me");
		assertEquals(str(STRING_ID.tb_do_not_support_email),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(tab).getNextStartedActivity());

		js.clickOnAndroidForCallBrowser("http://mobile.gamesdk.example/info/forum");
		Intent view = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://mobile.gamesdk.example/info/forum", view.getDataString());
	}

	@Test
	public void pageGoesBackButNotFromTheRootPages() {
		TabActivity tab = openTab(GIFT);
		ShadowWebView web = shadowOf(webView(tab.getWindow().getDecorView()));
		web.pushEntryToHistory(GIFT);
		web.pushEntryToHistory(GIFT + "/2");
		bridge(tab).clickOnAndroidForBackWebPage();
		assertEquals(1, web.getGoBackInvocations());
		for (String root : new String[] { UrlManager.getWebHome(), UrlManager.getWebAccountSetting(),
				UrlManager.getWebPaymentLog() }) {
			web.pushEntryToHistory(Tools.Paramet(root, tab));
			bridge(tab).clickOnAndroidForBackWebPage();
			assertEquals(root, 1, web.getGoBackInvocations());
		}

		tab.onBackPressed();
		assertEquals(2, web.getGoBackInvocations());
		assertFalse(tab.isFinishing());
		web.setCanGoBack(false);
		tab.onBackPressed();
		assertTrue(tab.isFinishing());
	}

	@Test
	public void aPageThatFailsShowsTheErrorWhoseRefreshReloads() {
		PlatformMainActivity small = Robolectric.buildActivity(PlatformMainActivity.class,
				new Intent(app, PlatformMainActivity.class).putExtra("url", GIFT)).setup().get();
		TabActivity tab = openTab(GIFT);
		for (BaseActivity a : new BaseActivity[] { small, tab }) {
			WebView web = webView(a.getWindow().getDecorView());
			shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", GIFT);
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(str(STRING_ID.tb_open_web_err_title), shadowOf(error).getTitle().toString());
			click(error, AlertDialog.BUTTON_NEUTRAL);
			assertEquals(1, shadowOf(web).getReloadInvocations());
			ShadowWebView.LoadData page = shadowOf(web).getLastLoadData();
			assertEquals(str(STRING_ID.tb_web_error), Uri.decode(page.data));
			assertTrue(page.mimeType.startsWith("text/html"));
			assertEquals(View.VISIBLE, mainLayout(a).getVisibility());
		}

		WebView web = webView(tab.getWindow().getDecorView());
		shadowOf(web).pushEntryToHistory(GIFT + "/2");
		shadowOf(web).pushEntryToHistory("data:text/html,error");
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", GIFT + "/3");
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("an error page is skipped", GIFT + "/2", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aNewerCacheVersionOnlyClearsTheWebCache() throws Exception {
		File cached = new File(app.getCacheDir(), "cytalor/page.html");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		WebViewCacheManager.onCacheVersionFetched(app, 3);
		assertFalse(cached.exists());
		for (int version : new int[] { 3, 2 }) {
			assertTrue(cached.createNewFile());
			WebViewCacheManager.onCacheVersionFetched(app, version);
			assertTrue("version " + version, cached.exists());
			assertTrue(cached.delete());
		}
	}
}
