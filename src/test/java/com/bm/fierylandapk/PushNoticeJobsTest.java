/*
 * Checks how push notices become status-bar notifications. After a guest login, the server
 * receives /api/push/notice with the uid, each notice's image is fetched once, and two
 * notifications are posted. The news notification auto-cancels and opens the game. The ad
 * notification cannot be cleared and opens CytalorIconPushActivity, which starts a browser view
 * intent for its link and finishes. CytalorNotificationPushHandler, built directly with a bitmap
 * or a resource id, posts its notification at once; its boolean picks FLAG_AUTO_CANCEL when true
 * and FLAG_NO_CLEAR when false.
 */
package com.bm.fierylandapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytalor.notifipush.CytalorNotificationPushHandler;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.push.iconpush.CytalorIconPushActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushNoticeJobsTest {
	private Context app;
	private NotificationManager nm;

	@Before
	public void setUp() {
		TestSupport.freshStart();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The notification's content as shown: its two titles, and whether it has a picture. */
	private String shown(Notification n) {
		// Applies the RemoteViews into a throwaway parent, so the texts and the image can be read
		// as they are displayed.
		View v = n.contentView.apply(app, new FrameLayout(app));
		ImageView image = (ImageView) v.findViewById(R.id.cytalor_image);
		// A picture counts only if the image view holds a BitmapDrawable with a non-null bitmap.
		boolean picture = image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
		return ((TextView) v.findViewById(R.id.cytalor_tv_title)).getText() + " / "
				+ ((TextView) v.findViewById(R.id.cytalor_tv_title1)).getText() + (picture ? " +picture" : "");
	}

	@Test
	public void afterLoginEachNoticeBecomesANotificationThatOpensTheGameOrTheAd() {
		ActivityController<clientapp> game = Robolectric.buildActivity(clientapp.class).setup();
		CytalorGameSDK.getInstance().guestLogin(game.get());
		// The notices arrive asynchronously after login, so the test waits until the manager holds
		// two.
		TestSupport.waitFor("two notices shown", () -> shadowOf(nm).size() == 2);

		assertEquals(LoginUtil.getInstance().getUid(app), TestSupport.server.requests("/api/push/notice").get(0).get("uid"));
		assertEquals(1, TestSupport.server.requests("/images/notice_news.png").size());
		assertEquals(1, TestSupport.server.requests("/images/notice_ad.png").size());
		Map<String, Notification> byTitles = new HashMap<>();
		for (Notification n : shadowOf(nm).getAllNotifications())
			byTitles.put(shown(n), n);
		Notification news = byTitles.get("Weekend event / Double gold all weekend long +picture");
		Notification ad = byTitles.get("Starter pack / Gold and gems at half price +picture");
		assertNotNull(byTitles.keySet().toString(), news);
		assertNotNull(byTitles.keySet().toString(), ad);
		assertEquals(Notification.FLAG_AUTO_CANCEL, news.flags);
		assertEquals(Notification.FLAG_NO_CLEAR, ad.flags);

		Intent open = shadowOf(news.contentIntent).getSavedIntent();
		assertEquals(clientapp.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, open.getAction());

		Intent adOpen = shadowOf(ad.contentIntent).getSavedIntent();
		assertEquals(CytalorIconPushActivity.class.getName(), adOpen.getComponent().getClassName());
		// Creating the ad activity is enough for it to start the browser intent and finish.
		Activity adScreen = Robolectric.buildActivity(CytalorIconPushActivity.class, adOpen).create().get();
		Intent browser = shadowOf(adScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://mobile.gamesdk.example/info/starter-pack", browser.getDataString());
		assertTrue(adScreen.isFinishing());
		game.pause().stop().destroy();
	}

	@Test
	public void aNoticeWithItsOwnBitmapOrResourceShowsAtOnce() {
		new CytalorNotificationPushHandler(app, false, "Daily gift", "Collect it now",
				BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_launcher));
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("Daily gift / Collect it now +picture", shown(n));
		assertEquals(Notification.FLAG_NO_CLEAR, n.flags);
		assertEquals(clientapp.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		new CytalorNotificationPushHandler(app, true, "Guild war", "Starts in an hour", R.drawable.ic_launcher);
		// The second handler's notification is read at id 0 again, so it took the first one's
		// place there.
		n = shadowOf(nm).getNotification(0);
		assertEquals("Guild war / Starts in an hour +picture", shown(n));
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);
	}
}
