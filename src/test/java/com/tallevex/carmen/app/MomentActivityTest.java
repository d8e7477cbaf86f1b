/*
 * Drives the moment screen end to end under Robolectric against a local Backend, with the
 * AppHarness serving the broker and billing and the stored account signed in as the registered
 * user maria. Moments begin either from the start screen's goLive or from the second ServerUser,
 * juan, calling the backend; a Phone added to phones stands in for juan's live participation.
 * openedMoment waits for the start screen to launch MomentActivity and builds that screen from the
 * same intent, so the tests can read its session extras, the backend's Store and the video token.
 * tearDown closes the screens and phones through the harness before stopping the backend.
 */
package com.tallevex.carmen.app;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.ServerUser;
import com.tallevex.carmen.data.ChatMessage;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.utils.MomentSessionInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import server.Backend;
import server.Store;

/** Moments started and joined from the home screen, against the replacement backend, where juan is a user too. */
@RunWith(RobolectricTestRunner.class)
public class MomentActivityTest {

	private AppHarness harness;
	private Backend backend;
	private ServerUser juan;
	private ActivityController<StartScreenActivity> start;
	/**
	 * Filled by openedMoment; tearDown hands it to the harness with the start screen and phones.
	 */
	private ActivityController<MomentActivity> moment;
	/**
	 * Simulated video participants a test creates; passed to harness.close so each is shut down
	 * when the test ends.
	 */
	private final List<Phone> phones = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		backend = Backend.start();
		// The stored account and the first ServerUser share a phone number, so the app signs in as
		// maria.
		AppHarness.storeAccount("+12025550100");
		new ServerUser("+12025550100", "maria");
		juan = new ServerUser("+12025550101", "juan");
		harness.serveMqtt();
		harness.serveBackendAndBilling(null);
		// Opened last, so the account, both users and the served services already exist when the
		// home screen starts.
		start = AppHarness.openHome();
	}

	@After
	public void tearDown() throws Exception {
		harness.close(start, moment, phones);
		backend.stop();
	}

	/** The moment screen the start screen opens next, opened; it is closed when the test ends. */
	private MomentActivity openedMoment() throws InterruptedException {
		// A one-element array lets the lambda keep the intent it read, since a lambda cannot
		// assign a local variable.
		Intent[] next = new Intent[1];
		// Each poll pops the next started activity, so intents for other screens are consumed and
		// skipped until one targets MomentActivity.
		AppHarness.runMainTasksUntil(() -> (next[0] = shadowOf(start.get()).getNextStartedActivity()) != null
				&& next[0].getComponent().getClassName().equals(MomentActivity.class.getName()));
		// setup() takes the screen through create, start, resume and visible, so it is already
		// joining when returned.
		moment = Robolectric.buildActivity(MomentActivity.class, next[0]).setup();
		return moment.get();
	}

	/** Juan goes live in a moment of his, through the server and the video service: its session id. */
	private String juansMoment(boolean isPrivate) throws Exception {
		// Juan's own call creates the moment on the backend, and isPrivate is passed through as
		// isPrivateMoment; the reply's sessionId keys the moment in the backend's store.
		String sessionId = juan.call("rest2:session", new JSONObject().put("event", 0).put("username", "juan")
				.put("mtag", "picnic").put("isPrivateMoment", isPrivate)).getString("sessionId");
		// As the first entry of phones, this Phone is the one the chat test reads with
		// phones.get(0).
		phones.add(new Phone(sessionId, "juan", true));
		return sessionId;
	}

	/** The user the video token connects. */
	private static String connectionData(String token) {
		// Drops the fixed four-character prefix, base64-decodes the rest and returns what follows
		// connection_data=; a token without that marker makes the split yield one element, and
		// index 1 throws ArrayIndexOutOfBoundsException.
		return new String(Base64.decode(token.substring("T1==".length()), Base64.NO_WRAP), StandardCharsets.UTF_8).split("connection_data=")[1];
	}

	@Test
	public void goingLiveOpensTheMomentWithItsOngoingNotification() throws Exception {
		start.get().goLive(MomentActivity.TypeOfMoment.NORMAL, "");
		MomentActivity activity = openedMoment();

		assertFalse(activity.isFinishing());
		// The ongoing notification is looked up by the activity's own ID constant.
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ongoing = shadowOf(notifications).getNotification(MomentActivity.ONGOING_NOTIFICATION_ID);
		MomentSessionInfo session = activity.getIntent().getParcelableExtra("momentSessionInfo");
		// The store is locked while read, so the backend cannot change the moment during the
		// assertions.
		synchronized (backend.store) {
			Store.Moment live = backend.store.moments.get(session.getSessionId());
			assertEquals("maria", live.host);
			// The title is the moment's tag with a leading #; a tag picnic would give #picnic.
			assertEquals("#" + live.mtag, shadowOf(ongoing).getContentTitle());
		}
		// The token the screen holds must connect the signed-in user.
		assertEquals("maria", connectionData(session.getToken()));
	}

	@Test
	public void anInvitationTappedWhileTheAppRunsJoinsTheMomentWithItsToken() throws Exception {
		String sessionId = juansMoment(false);
		// as MomentInvitationNotificationManager posts it: an invitation has no token yet
		MomentInvitationInfo invitation = new MomentInvitationInfo(new MomentSessionInfo("key", sessionId, ""),
				new ContactData("", "juan", ""), "picnic", System.currentTimeMillis() / 1000, "", new ArrayList<String>(), "", 0, false);
		// Delivered through newIntent to the start screen already running, as a tapped
		// notification reaches an open app; the extras mark it as from a notification and carry
		// the invitation.
		start.newIntent(new Intent(RuntimeEnvironment.getApplication(), StartScreenActivity.class)
				.putExtra("startedFromNotification", true).putExtra("momentInvitationInfo", invitation)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));

		MomentActivity activity = openedMoment();
		MomentSessionInfo session = activity.getIntent().getParcelableExtra("momentSessionInfo");
		assertEquals(sessionId, session.getSessionId());
		// The invitation carried an empty token, yet the joined screen holds one that connects
		// maria, so a token was fetched while joining.
		assertEquals("maria", connectionData(session.getToken()));
		// The host's username comes from the invitation's contact.
		assertEquals("juan", activity.getIntent().getStringExtra("momentHostUsername"));
	}

	@Test
	public void aFriendInvitedToALiveMomentJoinsItAndSeesTheHostsChat() throws Exception {
		String sessionId = juansMoment(true);
		// Juan invites maria as a live ringer; isRequested false marks it as the host's own
		// invitation rather than an answer to a request.
		juan.call("moment/users/add", new JSONObject().put("sessionId", sessionId).put("username", "juan")
				.put("liveRingers", new org.json.JSONArray().put("maria")).put("isAGame", false).put("isRequested", false));

		// The invitation reaches the start screen asynchronously, so the test waits for its dialog
		// before taking the latest one.
		AppHarness.runMainUntil(() -> start.get().isMomentInvitationShown());
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.accept_button).performClick();
		MomentActivity activity = openedMoment();
		// Waits for a connected session so the app is in the moment when juan's chat signal is
		// sent.
		AppHarness.runMainUntil(() -> activity.getOpenTokSession() != null && activity.getOpenTokSession().isSessionConnected());
		phones.get(0).signal("chat", "hola");

		ListAdapter chat = ((ListView) activity.findViewById(R.id.chat_lisview)).getAdapter();
		// Chat rows are added on the main thread, so the count is polled until exactly one row is
		// there.
		AppHarness.runMainUntil(() -> chat.getCount() == 1);
		ChatMessage message = (ChatMessage) chat.getItem(0);
		// The row pairs the sender's username with the text he sent.
		assertEquals("juan: hola", message.getUsername() + ": " + message.getMesg());
		assertTrue(activity.getOpenTokSession().getSessionId().equals(sessionId));
	}
}
