package com.tallevex.carmen.app;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.utils.MomentSessionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MomentActivityTest {

	private AppHarness harness;
	private ActivityController<StartScreenActivity> start;

	/** A video token as the server gives it: the user name leads the connection data. */
	private static String token(String sessionId) {
		return "T1==" + Base64.encodeToString(("partner_id=1&sig=0:session_id=" + sessionId
				+ "&connection_data=maria%CE%B3android").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		harness.serveBackendAndBilling(null);
		harness.replies.put("/auth", "{\"mqttServerStatus\":\"online\"}");
		start = AppHarness.openHome();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** The moment screen the start screen opens next, opened; it is closed when the test ends. */
	private ActivityController<MomentActivity> openedMoment() throws InterruptedException {
		Intent[] moment = new Intent[1];
		AppHarness.runMainUntil(() -> (moment[0] = shadowOf(start.get()).getNextStartedActivity()) != null
				&& moment[0].getComponent().getClassName().equals(MomentActivity.class.getName()));
		return Robolectric.buildActivity(MomentActivity.class, moment[0]).setup();
	}

	@Test
	public void goingLiveOpensTheMomentWithItsOngoingNotification() throws Exception {
		harness.replies.put("/session", "{\"username\":\"maria\",\"mtag\":\"tag\",\"sessionId\":\"moment-1\",\"sessionToken\":\""
				+ token("moment-1") + "\",\"mId\":\"m1\"}");

		start.get().goLive(MomentActivity.TypeOfMoment.NORMAL, "");
		ActivityController<MomentActivity> controller = openedMoment();

		assertFalse(controller.get().isFinishing());
		NotificationManager notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ongoing = shadowOf(notifications).getNotification(MomentActivity.ONGOING_NOTIFICATION_ID);
		assertEquals("#tag", shadowOf(ongoing).getContentTitle());
		controller.pause().stop().destroy();
	}

	@Test
	public void anInvitationTappedWhileTheAppRunsJoinsTheMomentWithItsToken() throws Exception {
		harness.replies.put("/session/createtoken", "{\"event\":0,\"sessionId\":\"moment-2\",\"token\":\""
				+ token("moment-2") + "\",\"myBenefits\":{}}");
		// as MomentInvitationNotificationManager posts it: an invitation has no token yet
		MomentInvitationInfo invitation = new MomentInvitationInfo(new MomentSessionInfo("key", "moment-2", ""),
				new ContactData("", "juan", ""), "tag", System.currentTimeMillis() / 1000, "", new ArrayList<String>(), "", 0, false);
		start.newIntent(new Intent(RuntimeEnvironment.getApplication(), StartScreenActivity.class)
				.putExtra("startedFromNotification", true).putExtra("momentInvitationInfo", invitation)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));

		ActivityController<MomentActivity> controller = openedMoment();
		MomentSessionInfo session = controller.get().getIntent().getParcelableExtra("momentSessionInfo");
		assertEquals(token("moment-2"), session.getToken());
		assertEquals("juan", controller.get().getIntent().getStringExtra("momentHostUsername"));
		controller.pause().stop().destroy();
	}
}
