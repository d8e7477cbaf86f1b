/*
 * Tests the host's side of a live moment against the AppHarness's canned server, signed in as
 * camila with a pending school request stored. session() sets the /session reply and, with it,
 * sessionId, so the next goLive hosts that id; phone() joins simulated participants to whatever
 * sessionId holds when it is called, so session must come first. goLive touches Go Live, builds
 * the MomentActivity the start screen launched and waits until the host's publisher exists. The
 * tests then drive viewers through Phone signals, a broker message and the profile module, and
 * check the requests the harness recorded; end and sessionEnd walk the exit and find the request
 * that ends a session.
 */
package com.tallevex.carmen.app;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.MomentStatus;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.mqtt.MqttProto;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.react.ProfileViewMixerModule;
import com.tallevex.carmen.ui.LiveMomentBottomSheetDialogFragment;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Hosting a live moment: the host's side of viewers, requests, controls and the end. */
@RunWith(RobolectricTestRunner.class)
public class MomentHostTest {

	private AppHarness harness;
	private ActivityController<StartScreenActivity> start;
	private ActivityController<MomentActivity> moment;
	private final List<Phone> phones = new ArrayList<>();
	/**
	 * Changed by session(); phones created afterwards join this id.
	 */
	private String sessionId = "camilas-moment";

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100", "camila");
		harness.serveBackendAndBilling(null);
		harness.replies.put("/auth", "{\"mqttServerStatus\":\"online\"}");
		// The moment setUp serves by default; tests hosting other ids call session again before
		// goLive.
		session("camilas-moment");
		// camila's school request waits: the home screen shows its banner, with Go Live above it
		PreferenceManager.getDefaultSharedPreferences(CarmenApp.getContext()).edit().putBoolean("school_request_pending_unlock", true).commit();
		start = AppHarness.openHome();
	}

	/** What the server answers when camila goes live. */
	private void session(String id) {
		sessionId = id;
		// Built fresh on each call, so the reply, the stored id and a token for camila in that id
		// stay in step.
		harness.replies.put("/session", "{\"username\":\"camila\",\"mtag\":\"tag\",\"sessionId\":\"" + id + "\",\"sessionToken\":\""
				+ Phone.token(id, "camila") + "\",\"mId\":\"m1\"}");
	}

	@After
	public void tearDown() throws InterruptedException {
		harness.close(start, moment, phones);
	}

	private Phone phone(String username, boolean live) {
		// A live Phone publishes a stream the others see, as the five in the full-moment test do;
		// a non-live one only watches.
		Phone phone = new Phone(sessionId, username, live);
		phones.add(phone);
		return phone;
	}

	/** Touches Go Live on the start screen and opens the moment screen the app starts; camila is live. */
	private MomentActivity goLive() throws InterruptedException {
		AppHarness.touchGoLive(start.get());
		Intent[] intent = new Intent[1];
		AppHarness.runMainTasksUntil(() -> (intent[0] = shadowOf(start.get()).getNextStartedActivity()) != null
				&& intent[0].getComponent().getClassName().equals(MomentActivity.class.getName()));
		moment = Robolectric.buildActivity(MomentActivity.class, intent[0]).setup();
		MomentActivity activity = moment.get();
		// Ready once the session holds the host's publisher, the stream the participants subscribe
		// to.
		AppHarness.runMainUntil(() -> activity.getOpenTokSession() != null && activity.getOpenTokSession().getTalleVexPublisher() != null);
		return activity;
	}

	@Test
	public void aViewerWhoComesInIsCountedAskedToGoLiveAndHisHeartsAreTheHosts() throws Exception {
		MomentActivity moment = goLive();
		// the host waits for no one's video
		assertEquals(View.GONE, moment.findViewById(R.id.moment_join_layout).getVisibility());
		// Read before juan joins, so the single heart he sends can be checked as exactly one more.
		long hearts = CarmenApp.getUserAvailableHearts();
		Phone juan = phone("juan", false);

		// viewers_sync 1 and juan seeing camila's stream show that the host counted him and that
		// he subscribed.
		AppHarness.runMainUntil(() -> juan.signals.contains("viewers_sync 1") && juan.streams.contains("camila"));
		assertTrue(juan.signals.contains("you_are_invited_to_join juan"));
		// A newcomer gets the like count with two decimals, 0.00 here.
		assertTrue(juan.signals.contains("moment_like_count 0.00"));
		assertEquals("1", ((TextView) moment.findViewById(R.id.current_online_users_tv)).getText().toString());
		// The host reports the change to the server, naming its session id.
		String update = harness.awaitRequest("POST /secure/rest/v1/moment/update");
		assertTrue(update, update.contains("camilas-moment"));

		juan.signal("moment_like", "1.0");
		TextView count = moment.findViewById(R.id.hearts_count_tv);
		AppHarness.runMainUntil(() -> count.getText().toString().equals("1"));
		// The viewer's heart is credited to the host's own balance, one for one.
		assertEquals(hearts + 1, CarmenApp.getUserAvailableHearts());

		juan.signalTo("camila", "want_to_join", "juan");
		// The answer to a request carries the suffix after the separator, which sets it apart from
		// the invitation sent when he came in.
		AppHarness.runMainUntil(() -> juan.signals.contains("you_are_invited_to_join juan\u03b3quality"));
	}

	@Test
	public void aRequestToGoLiveInAFullMomentIsAnsweredThatItIsFull() throws Exception {
		goLive();
		// Five live participants and the host fill the moment: juan, watching, sees six streams.
		for (String username : new String[] {"ana", "bea", "eva", "lia", "sol"}) {
			phone(username, true);
		}
		Phone juan = phone("juan", false);
		AppHarness.runMainUntil(() -> juan.streams.size() == 6);

		juan.signalTo("camila", "want_to_join", "juan");
		// He is told the moment is full, and no invitation follows.
		AppHarness.runMainUntil(() -> juan.signals.contains("moment_full juan"));
		assertFalse(juan.signals.contains("you_are_invited_to_join juan\u03b3quality"));
	}

	@Test
	public void aFriendsRequestToJoinIsShownAndAcceptingInvitesHim() throws Exception {
		MomentActivity moment = goLive();
		Phone juan = phone("juan", false);

		// as the broker hands it over
		start.get().getmStateManager().messageArrived("lv/camila/requestJoinMoment/",
				new MqttMessage(MqttProto.RequestToJoinProto.newBuilder().setUsername("juan").build().toByteArray()));
		// messageArrived shows the dialog synchronously, so the latest dialog can be read without
		// waiting.
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("juan wants to join", ((TextView) dialog.findViewById(R.id.text_username)).getText().toString());
		// The invite-back button accepts the request.
		dialog.findViewById(R.id.dialog_invite_back_btn).performClick();

		String invite = harness.awaitRequest("POST /secure/rest/v1/moment/users/add");
		// isRequested true marks this invitation as the answer to his request; liveRingers holds
		// only juan.
		assertTrue(invite, invite.contains("\"liveRingers\":[\"juan\"]") && invite.contains("\"isRequested\":true"));
		// The count of invited friends, 1, reaches juan's phone as a signal.
		AppHarness.runMainUntil(() -> juan.signals.contains("invited_friends 1"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void whatTheHostChoosesInAParticipantsProfileActsOnTheMoment() throws Exception {
		MomentActivity moment = goLive();
		Phone juan = phone("juan", true);
		AppHarness.runMainUntil(() -> juan.streams.contains("camila"));
		// the profile view's script answers through its native module
		ProfileViewMixerModule profile = new ProfileViewMixerModule(new ReactApplicationContext(moment));

		// The report reaches the server with juan as usernameToReport.
		profile.reportResponse("juan", 0);
		String report = harness.awaitRequest("POST /secure/rest/v1/user/report");
		assertTrue(report, report.contains("\"usernameToReport\":\"juan\""));
		// The block is stored on the device, in the provider's blocked list.
		profile.blockedResponse(true, "juan", 0);
		assertTrue(LRProviderUtils.getBlockedUsersList(moment).contains("juan"));
		profile.kickResponse("juan", 0);
		// Kicking sends juan endSession with the host's name.
		AppHarness.runMainUntil(() -> juan.signals.contains("endSession camila"));
	}

	@Test
	public void theHostsFirstGameOpensTheInvitationsWithTheClassPickedAndSharingPublishesTheMomentThere() throws Exception {
		// A school stored as the host's own, serialised with Gson under ownSchool, gives the
		// invitations a class; its ids reappear in the publish request below.
		SchoolData school = new SchoolData();
		school.setSchoolId("s1");
		school.setSchoolName("Lincoln High");
		school.setGradeId("g9");
		school.setClassId("c9b");
		school.setSchoolType(3);
		school.setGrade(9);
		school.setLetter(2);
		school.setSchoolStudentsCount(30);
		school.setOwner("ro");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ownSchool", new Gson().toJson(school)).commit();
		// the game that starts after the invitations plays its sounds (the device has a player)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		MomentActivity moment = goLive();
		Phone juan = phone("juan", false);

		RecyclerView games = moment.findViewById(R.id.game_list);
		// The game list fills asynchronously; the first game is taken.
		AppHarness.runMainUntil(() -> games.getChildCount() > 0);
		games.getChildAt(0).performClick();
		View[] share = new View[1];
		// start_tv appears once the invitations view has opened.
		AppHarness.runMainUntil(() -> (share[0] = moment.findViewById(R.id.start_tv)) != null);
		share[0].performClick();

		String publish = harness.awaitRequest("POST /secure/rest/v1/school/publish");
		// The school and class ids come from the stored school, and the moment is named by its
		// session id.
		assertTrue(publish, publish.contains("\"schoolId\":\"s1\"") && publish.contains("\"classObjectId\":\"c9b\"")
				&& publish.contains("\"typeOfInvitationArray\":[4]") && publish.contains("\"sessionId\":\"camilas-moment\""));
		// Participants are told where the moment was shared, with the class name as the app builds
		// it from the stored school.
		AppHarness.runMainUntil(() -> juan.signals.contains("shared_on_channels " + school.getClassName(moment)));
	}

	/** Back, then the sheet's exit; the moment screen closes and the start screen is back. */
	private void end(MomentActivity activity) throws InterruptedException {
		// Back does not leave at once; it opens the live-moment sheet, found by polling the
		// fragment list.
		activity.onBackPressed();
		DialogFragment[] sheet = new DialogFragment[1];
		AppHarness.runMainUntil(() -> {
			for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
				if (fragment instanceof LiveMomentBottomSheetDialogFragment) {
					sheet[0] = (DialogFragment) fragment;
				}
			}
			// Also waits for the sheet's dialog, which exists only after the fragment has been
			// added.
			return sheet[0] != null && sheet[0].getDialog() != null;
		});
		sheet[0].getDialog().findViewById(R.id.exit_tv).performClick();
		AppHarness.runMainUntil(activity::isFinishing);
		// The result is handed to the start screen by hand, as Robolectric delivers no activity
		// result itself.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		shadowOf(start.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		moment.pause().stop().destroy();
		// Cleared so tearDown does not close the destroyed screen again.
		moment = null;
		// Brings the start screen back to the foreground after the moment screen has closed.
		start.pause().resume();
	}

	private String sessionEnd(String id) throws InterruptedException {
		String[] end = new String[1];
		// Each poll scans every recorded request and keeps the last match.
		AppHarness.runMainUntil(() -> {
			for (String request : harness.requests) {
				// Matches a v2 session POST carrying event 1 and this session id.
				if (request.startsWith("POST /secure/rest/v2/session ") && request.contains("\"event\":1")
						&& request.contains("\"sessionId\":\"" + id + "\"")) {
					end[0] = request;
				}
			}
			return end[0] != null;
		});
		return end[0];
	}

	@Test
	public void theHostEndsTheMomentForEveryoneAndEachMomentEndedIsListedAsEnded() throws Exception {
		// moments of their own: the jobs that save and end moments skip one like the last they had
		session("camilas-moment-2");
		// The first moment ends with no viewers; only its end request is awaited.
		end(goLive());
		sessionEnd("camilas-moment-2");

		session("camilas-moment-3");
		MomentActivity moment = goLive();
		Phone juan = phone("juan", false);
		AppHarness.runMainUntil(() -> juan.streams.contains("camila"));
		end(moment);

		// Juan's phone no longer has camila among the others, so the host has left the video
		// session.
		AppHarness.runMainUntil(() -> !juan.others.containsKey("camila"));
		sessionEnd("camilas-moment-3");
		for (String id : new String[] {"camilas-moment-2", "camilas-moment-3"}) {
			// Both moments must be stored on the device as ENDED; each id is polled in turn.
			AppHarness.runMainUntil(() -> LRProviderMomentUtils.getMomentBySessionId(start.get(), id).getMomentStatus() == MomentStatus.ENDED);
		}
	}
}
