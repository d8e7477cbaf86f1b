package com.tallevex.carmen.app;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.opentok.android.Connection;
import com.opentok.android.Session;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.ChatMessage;
import com.tallevex.carmen.utils.MomentSessionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The live moment, from the start screen: joining, what goes on inside, and its end. */
@RunWith(RobolectricTestRunner.class)
public class LiveMomentTest {

	private AppHarness harness;
	private ActivityController<StartScreenActivity> start;

	/** A video token as the server gives it: the user name leads the connection data. */
	static String token(String sessionId, String username) {
		return "T1==" + Base64.encodeToString(("partner_id=1&sig=0:session_id=" + sessionId
				+ "&connection_data=" + username + "%CE%B3android").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/** Another phone in the same video session, which records the signals it gets (decoded). */
	static class Phone extends Session {
		final List<String> signals = new CopyOnWriteArrayList<>();

		Phone(String sessionId, String username) {
			super(RuntimeEnvironment.getApplication(), "key", sessionId, new SessionOptions() {
			});
			connect(token(sessionId, username));
		}

		void signal(String type, String text) {
			sendSignal(type, Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		}

		@Override
		protected void onSignalReceived(String type, String data, Connection connection) {
			signals.add(type + " " + (data == null ? "" : new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8)));
		}
	}

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		harness.serveBackendAndBilling(null);
		harness.replies.put("/auth", "{\"mqttServerStatus\":\"online\"}");
		// juan is live: the moments list the start screen asks for says so
		harness.replies.put("/moments/list", "{\"moments\":[{\"sessionId\":\"moment-5\",\"originatorUsername\":\"juan\",\"event\":0,"
				+ "\"timestamp\":\"2023-11-14T22:13:20.000Z\",\"mtag\":\"picnic\",\"share\":[],\"archivedVideos\":[]}]}");
		harness.replies.put("/session/createtoken", "{\"event\":0,\"sessionId\":\"moment-5\",\"token\":\""
				+ token("moment-5", "maria") + "\",\"myBenefits\":{}}");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		PhoneNumberActivity launcher = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
		start = Robolectric.buildActivity(StartScreenActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
		AppHarness.runMainUntil(() -> start.get().getmStateManager() != null && start.get().getmStateManager().isServerReady());
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** Taps juan's live moment in the start screen's list and opens the moment screen the app starts. */
	private ActivityController<MomentActivity> joinJuansMoment() throws InterruptedException {
		RecyclerView[] live = new RecyclerView[1];
		AppHarness.runMainUntil(() -> (live[0] = start.get().findViewById(R.id.rvLive)) != null && live[0].getChildCount() > 0);
		live[0].getChildAt(0).performClick();
		Intent[] moment = new Intent[1];
		AppHarness.runMainTasksUntil(() -> (moment[0] = shadowOf(start.get()).getNextStartedActivity()) != null
				&& moment[0].getComponent().getClassName().equals(MomentActivity.class.getName()));
		ActivityController<MomentActivity> controller = Robolectric.buildActivity(MomentActivity.class, moment[0]).setup();
		AppHarness.runMainUntil(() -> controller.get().getOpenTokSession() != null
				&& controller.get().getOpenTokSession().isSessionConnected());
		return controller;
	}

	/**
	 * The soft keyboard shows or hides (Robolectric has no input method to do it): the part of the
	 * window left visible shrinks by its height, or grows back.
	 */
	private static void keyboard(MomentActivity activity, boolean shown) {
		View window = activity.getWindow().getDecorView();
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(window.getHeight() - (shown ? 200 : 0));
		window.getViewTreeObserver().dispatchOnGlobalLayout();
	}

	private static List<String> chat(MomentActivity activity) {
		ListAdapter rows = ((ListView) activity.findViewById(R.id.chat_lisview)).getAdapter();
		List<String> messages = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			ChatMessage message = (ChatMessage) rows.getItem(i);
			messages.add(message.getUsername() + ": " + message.getMesg());
		}
		return messages;
	}

	@Test
	public void aLiveMomentTappedInTheListIsJoinedWithItsToken() throws Exception {
		Phone juan = new Phone("moment-5", "juan");
		ActivityController<MomentActivity> moment = joinJuansMoment();

		String request = harness.awaitRequest("POST /secure/rest/v2/session/createtoken");
		assertTrue(request, request.contains("\"sessionId\":\"moment-5\""));
		MomentSessionInfo session = moment.get().getIntent().getParcelableExtra("momentSessionInfo");
		assertEquals(token("moment-5", "maria"), session.getToken());
		assertEquals(false, moment.get().isHost());
		TextView goLive = moment.get().findViewById(R.id.multi_button);
		assertEquals(moment.get().getString(R.string.start_moment), goLive.getText().toString());
		moment.pause().stop().destroy();
		juan.disconnect();
	}

	@Test
	public void aChatMessageReachesEveryoneInTheMomentAlsoRightAfterHearts() throws Exception {
		Phone juan = new Phone("moment-5", "juan");
		MomentActivity moment = joinJuansMoment().get();

		// the keyboard opens while a heart is still flying
		ViewGroup screen = moment.findViewById(R.id.moment_view_layout);
		int views = screen.getChildCount();
		moment.findViewById(R.id.hearts_logo).performClick();
		AppHarness.runMainTasksUntil(() -> screen.getChildCount() > views);
		moment.findViewById(R.id.chat_input_edittext).performClick();
		keyboard(moment, true);
		((EditText) moment.findViewById(R.id.chat_input_edittext)).setText("hola");
		moment.findViewById(R.id.btn_send_text).performClick();
		juan.signal("chat", "¿qué tal?");

		AppHarness.runMainUntil(() -> chat(moment).size() == 2);
		assertTrue(juan.signals.contains("chat hola"));
		assertEquals(new HashSet<>(Arrays.asList("maria: hola", "juan: ¿qué tal?")), new HashSet<>(chat(moment)));
		juan.disconnect();
	}
}
