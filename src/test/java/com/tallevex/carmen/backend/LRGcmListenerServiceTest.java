/*
 * Tests how pushes reaching the listener service turn into notifications, what tapping them opens,
 * and when they are withdrawn. Each test runs with a stored account and the fake backend, and
 * clears CarmenApp's cached notification manager. A push is built as a receive intent and
 * delivered by creating and starting the service, the way the device would; notifications are read
 * back from Robolectric's shadow notification manager. An invitation's notification uses its
 * session id as tag and 1000 as its id, which lets a later invitation stand beside it and lets the
 * open app withdraw it.
 */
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
import android.os.Bundle;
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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
		// The manager the tests read is the one the app posts to, so posted notifications can be
		// looked up.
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
		// Create then startCommand runs the service as the system would on delivery.
		Robolectric.buildService(LRGcmListenerService.class, push).create().startCommand(0, 1);
		Notification notification = shadowOf(notifications).getNotification("s-77", 1000);
		assertNotNull(notification);
		return notification;
	}

	@Test
	public void anInvitationPushedWhileTheAppIsClosedOpensTheAppThatJoinsTheMoment() throws Exception {
		// the app was used and closed; its backend stays logged in
		harness.replies.put("/auth", "{\"mqttServerStatus\":\"online\"}");
		// The launcher's next intent opens the start screen, as when the app is used.
		ActivityController<PhoneNumberActivity> launcher = Robolectric.buildActivity(PhoneNumberActivity.class).setup();
		ActivityController<StartScreenActivity> used = Robolectric.buildActivity(StartScreenActivity.class,
				shadowOf(launcher.get()).getNextStartedActivity()).setup();
		// Waits until the backend is bound, the server ready and start-up done, so closing both
		// screens leaves a logged-in backend.
		AppHarness.runMainUntil(() -> used.get().getmStateManager() != null && used.get().getmStateManager().isServerReady() && AppHarness.startedUp());
		launcher.pause().stop().destroy();
		used.pause().stop().destroy();

		Notification notification = pushInvitation();
		// The title is the moment's name, and the text names the inviting user with @.
		assertEquals("Beach", shadowOf(notification).getContentTitle().toString());
		assertTrue(shadowOf(notification).getContentText().toString().contains("@tom"));
		// a later invitation leaves this one's tap as it was
		push("moment_invitation", "sId", "s-78", "username", "ana", "value", "Park", "mTimestamp", "1700000000000");

		// Sending the pending intent starts the activity it holds, which Robolectric records on
		// the application.
		notification.contentIntent.send();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StartScreenActivity.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(StartScreenActivity.class, tap).setup();
		// The token request naming s-77 rather than s-78 shows the first tap kept its own session.
		String join = harness.awaitRequest("POST /secure/rest/v2/session/createtoken");
		assertTrue(join, join.contains("s-77"));
	}

	@Test
	public void thePushIsWithdrawnWhenTheSameInvitationReachesTheOpenApp() throws Exception {
		Notification notification = pushInvitation();
		// The invitation is taken from the tap's intent, so the open app gets exactly what the
		// push carried.
		MomentInvitationInfo invitation = shadowOf(notification.contentIntent).getSavedIntent().getParcelableExtra("momentInvitationInfo");

		StartScreenActivity home = AppHarness.startHome();
		// Handling the same invitation in the open app cancels the waiting notification.
		home.getmStateManager().handleMomentInvitation(invitation, System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(notifications).getNotification("s-77", 1000));
	}

	/** A push of the given type and fields, as the device hands it to the closed app. */
	private static void push(String type, String... fields) {
		Bundle data = new Bundle();
		// Fields come in key and value pairs, so their count must be even.
		for (int i = 0; i < fields.length; i += 2) {
			data.putString(fields[i], fields[i + 1]);
		}
		Intent push = new Intent(GcmListenerService.ACTION_RECEIVE).setClass(RuntimeEnvironment.getApplication(), LRGcmListenerService.class)
				.putExtra("from", "server").putExtra("type", type).putExtras(data);
		Robolectric.buildService(LRGcmListenerService.class, push).create().startCommand(0, 1);
	}

	/** The notifications shown, as "title: text -> what a tap opens", cleared after. */
	private Set<String> shown() {
		// A set, so the order notifications are posted in does not matter; cancelAll after reading
		// means the next call sees only new ones.
		Set<String> shown = new HashSet<>();
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
			shown.add(shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText() + " -> "
					+ (tap.getComponent() != null ? tap.getComponent().getShortClassName() : tap.getDataString()));
		}
		notifications.cancelAll();
		return shown;
	}

	@Test
	public void theOtherPushesTheAppHandlesShowTheirNotifications() {
		// Examples traced from the expected set: a friend request shows the screen name, a
		// confirmation the @ user name.
		push("friend_request", "username", "ana", "screenName", "Ana");
		push("friend_confirmation", "username", "luis");
		push("new_friend", "phoneNumber", "+12025550123", "username", "eva");
		push("invited_to_group", "username", "ana", "groupName", "Chess");
		push("moment_published_to_channel", "originatorUsername", "juan", "channelName", "Chess club", "sId", "s-1", "tag", "picnic");
		push("moment_published_to_all_schools", "originatorUsername", "maria", "channelName", "All schools", "sId", "s-2", "tag", "mine");
		// A group moment whose tag is blank gets the app title "Carmen" rather than its tag.
		push("moment_published_to_group", "originatorUsername", "juan", "groupName", "Chess", "sId", "s-3", "tag", " ");
		push("live_notification", "username", "juan", "sId", "s-4", "value", "beach");
		push("say_hi_to_friends_android", "username", "ana", "collapse_key", "hi");
		push("new_student_joined_school", "username", "eva", "collapse_key", "student");
		push("push_school_rank_android", "position", "3", "collapse_key", "rank");
		push("school_validated_android", "schoolName", "Lincoln High", "collapse_key", "school");
		push("notification_moment_published_to_game_day", "collapse_key", "game");
		// A release opens its url, not the start screen.
		push("new_release", "title", "Carmen 2", "value", "Games are here", "url", "https://app.example/news");

		assertEquals(new HashSet<>(Arrays.asList(
				"New friend: Ana wants to be your friend -> .app.StartScreenActivity",
				"New friend: @luis accepted your friend request -> .app.StartScreenActivity",
				"New friend: @eva accepted your friend request -> .app.StartScreenActivity",
				"New group: ana added you to Chess -> .app.StartScreenActivity",
				"picnic: juan is live at Chess club -> .app.StartScreenActivity",
				"Carmen: juan is live at Chess -> .app.StartScreenActivity",
				"beach: @juan is live now -> .app.StartScreenActivity",
				"Carmen: @ana is here! Say hi -> .app.StartScreenActivity",
				"Carmen: eva joined your school -> .app.StartScreenActivity",
				"Carmen: Your school is now number 3 in the ranking! -> .app.StartScreenActivity",
				"Carmen: Lincoln High, your school is confirmed -> .app.StartScreenActivity",
				"Carmen: The game of the day is starting! -> .app.StartScreenActivity",
				"Carmen 2: Games are here -> https://app.example/news")), shown());
		// a video push (its notification's number is drawn at random, as a release's is)
		push("channel_moment_videos_available", "originatorUsername", "juan", "channelName", "Chess club", "tag", "picnic");
		// Only the video notification is seen here, because the earlier call to shown cleared the
		// rest.
		assertEquals(new HashSet<>(Arrays.asList("picnic: juan shared a video at Chess club -> .app.StartScreenActivity")), shown());
	}
}
