package com.tallevex.carmen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MomentActivityTest {

	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		harness.serveBackendAndBilling(null);
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void goingLiveOpensTheMomentWithItsOngoingNotification() throws Exception {
		String token = "T1==" + Base64.encodeToString("partner_id=1&sig=0:session_id=moment-1&connection_data=maria%CE%B3android"
				.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		harness.replies.put("/auth", "{\"mqttServerStatus\":\"online\"}");
		harness.replies.put("/session", "{\"username\":\"maria\",\"mtag\":\"tag\",\"sessionId\":\"moment-1\",\"sessionToken\":\""
				+ token + "\",\"mId\":\"m1\"}");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		PhoneNumberActivity launcher = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
		StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		AppHarness.runMainUntil(() -> start.getmStateManager() != null && start.getmStateManager().isServerReady());

		start.goLive(MomentActivity.TypeOfMoment.NORMAL, "");
		Intent[] moment = new Intent[1];
		AppHarness.runMainUntil(() -> (moment[0] = shadowOf(start).getNextStartedActivity()) != null);
		assertEquals(MomentActivity.class.getName(), moment[0].getComponent().getClassName());
		ActivityController<MomentActivity> controller = Robolectric.buildActivity(MomentActivity.class, moment[0]).setup();
		MomentActivity activity = controller.get();

		assertFalse(activity.isFinishing());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ongoing = shadowOf(notifications).getNotification(MomentActivity.ONGOING_NOTIFICATION_ID);
		assertEquals("#tag", shadowOf(ongoing).getContentTitle());
		controller.pause().stop().destroy();
	}
}
