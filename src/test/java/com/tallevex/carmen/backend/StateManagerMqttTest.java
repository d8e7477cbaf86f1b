package com.tallevex.carmen.backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.AppHarness;
import com.tallevex.carmen.Broker;
import com.tallevex.carmen.R;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.app.PhoneNumberActivity;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.data.ContactAvailability;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.mqtt.MqttProto;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.utils.MomentSessionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateManagerMqttTest {

	private AppHarness harness;
	private Broker broker;
	private ActivityController<StartScreenActivity> start;

	/** A video token as the server gives it: the user name leads the connection data. */
	private static String token(String sessionId) {
		return "T1==" + Base64.encodeToString(("partner_id=1&sig=0:session_id=" + sessionId
				+ "&connection_data=maria%CE%B3android").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		broker = new Broker();
		AppHarness.storeAccount("+12025550100");
		ContactData juan = new ContactData("+12025550101", "juan", "Juan");
		juan.setStatus(ContactAvailability.ONLINE);
		LRProviderUtils.saveContact(RuntimeEnvironment.getApplication(), juan);
		harness.serveMqtt();
		harness.serveBackendAndBilling(null);
		harness.replies.put("/auth", "{\"mqttServerStatus\":\"online\"}");
		PhoneNumberActivity launcher = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
		start = Robolectric.buildActivity(StartScreenActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
		// connected and subscribed: the app has announced itself online
		byte[] status = broker.await("lv/liveringer/maria/state", p -> true);
		assertEquals(MqttProto.LiveRingerStatusProto.StatusType.ONLINE, MqttProto.LiveRingerStatusProto.parseFrom(status).getStatus());
	}

	@After
	public void tearDown() throws Exception {
		harness.stop();
		broker.stop();
	}

	/** The moment screen the start screen opens next, opened; it is closed when the test ends. */
	private ActivityController<MomentActivity> openedMoment() throws InterruptedException {
		Intent[] moment = new Intent[1];
		AppHarness.runMainUntil(() -> (moment[0] = shadowOf(start.get()).getNextStartedActivity()) != null
				&& moment[0].getComponent().getClassName().equals(MomentActivity.class.getName()));
		return Robolectric.buildActivity(MomentActivity.class, moment[0]).setup();
	}

	private static byte[] status(String username, MqttProto.LiveRingerStatusProto.StatusType status, long timestamp) {
		return MqttProto.LiveRingerStatusProto.newBuilder().setUsername(username).setStatus(status)
				.setTimestamp(timestamp).build().toByteArray();
	}

	/** Whether the view or one inside it shows the text. */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void aFriendComingOnlineIsListedOnlineAndAnnounced() throws Exception {
		broker.publish("lv/liveringer/juan/state", status("juan", MqttProto.LiveRingerStatusProto.StatusType.ONLINE,
				System.currentTimeMillis()), true);

		RecyclerView strip = start.get().findViewById(R.id.rvFriendsOnline);
		AppHarness.runMainUntil(() -> {
			View row = strip.getChildAt(0);
			return row != null && shows(row, "@juan") && row.findViewById(R.id.view_is_online).getVisibility() == View.VISIBLE;
		});
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(start.get().getWindowManager())).getViews();
		AppHarness.runMainUntil(() -> windows.stream().anyMatch(w -> shows(w, "@juan") && shows(w, "Online")));
	}

	@Test
	public void aFriendGoingLiveIsAnInvitationThatJoinsTheMomentWhenAccepted() throws Exception {
		harness.replies.put("/session/createtoken", "{\"event\":0,\"sessionId\":\"moment-7\",\"token\":\""
				+ token("moment-7") + "\",\"myBenefits\":{}}");
		broker.publish("lv/juan/mi/maria/moment-7", MqttProto.MomentProto.newBuilder().setUsername("juan")
				.setEvent(MqttProto.MomentProto.EventType.START).setTimestamp(System.currentTimeMillis())
				.setMtag("tag").setSessionId("moment-7").setInvitationType(MqttProto.MomentProto.InvitationType.GOINGLIVE)
				.build().toByteArray(), true);

		AppHarness.runMainUntil(() -> start.get().isMomentInvitationShown());
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.accept_button).performClick();

		ActivityController<MomentActivity> controller = openedMoment();
		MomentSessionInfo session = controller.get().getIntent().getParcelableExtra("momentSessionInfo");
		assertEquals(token("moment-7"), session.getToken());
		assertEquals("juan", controller.get().getIntent().getStringExtra("momentHostUsername"));
		controller.pause().stop().destroy();
	}
}
