package com.tallevex.carmen.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.localytics.android.GcmListenerService;
import com.tallevex.carmen.AppHarness;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.app.PhoneNumberActivity;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.data.MomentInvitationInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LRGcmListenerServiceTest {

	private AppHarness harness;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		harness.serveBackendAndBilling(null);
		// a fresh process, where no component has posted a notification yet
		CarmenApp.mNotificationManager = null;
		notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** A push from the server as the device hands it to the app while the app is closed. */
	private Notification pushInvitation() {
		Intent push = new Intent(GcmListenerService.ACTION_RECEIVE).setClass(RuntimeEnvironment.getApplication(), LRGcmListenerService.class)
				.putExtra("from", "server").putExtra("type", "moment_invitation").putExtra("sId", "s-77")
				.putExtra("username", "tom").putExtra("value", "Beach").putExtra("mTimestamp", "1700000000000");
		Robolectric.buildService(LRGcmListenerService.class, push).create().startCommand(0, 1);
		Notification notification = shadowOf(notifications).getNotification("s-77", 1000);
		assertNotNull(notification);
		return notification;
	}

	@Test
	public void anInvitationPushedWhileTheAppIsClosedOpensTheAppThatJoinsTheMoment() throws Exception {
		// the app was used and closed; its backend stays logged in
		harness.replies.put("/auth", "{\"mqttServerStatus\":\"online\"}");
		ActivityController<PhoneNumberActivity> launcher = Robolectric.buildActivity(PhoneNumberActivity.class).setup();
		ActivityController<StartScreenActivity> used = Robolectric.buildActivity(StartScreenActivity.class,
				shadowOf(launcher.get()).getNextStartedActivity()).setup();
		AppHarness.runMainUntil(() -> used.get().getmStateManager() != null && used.get().getmStateManager().isServerReady());
		launcher.pause().stop().destroy();
		used.pause().stop().destroy();

		Notification notification = pushInvitation();
		assertEquals("Beach", shadowOf(notification).getContentTitle().toString());
		assertTrue(shadowOf(notification).getContentText().toString().contains("@tom"));

		notification.contentIntent.send();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StartScreenActivity.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(StartScreenActivity.class, tap).setup();
		String join = harness.awaitRequest("POST /secure/rest/v2/session/createtoken");
		assertTrue(join, join.contains("s-77"));
	}

	@Test
	public void thePushIsWithdrawnWhenTheSameInvitationReachesTheOpenApp() throws Exception {
		Notification notification = pushInvitation();
		MomentInvitationInfo invitation = shadowOf(notification.contentIntent).getSavedIntent().getParcelableExtra("momentInvitationInfo");

		StartScreenActivity home = AppHarness.startHome();
		home.getmStateManager().handleMomentInvitation(invitation, System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(notifications).getNotification("s-77", 1000));
	}
}
