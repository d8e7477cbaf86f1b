/*
 * Robolectric tests that drive the app's start screen and moment screen through messages on a
 * local MQTT broker and replies from a stubbed backend, then check what the UI shows, what the
 * provider stores and what the app publishes or posts back. setUp stores an account and one online
 * contact, starts both fakes, registers this instance on the default EventBus and launches the
 * home screen. It then waits until the app has published its ONLINE state, taken in the channel
 * lists and subscribed to group additions, so every test starts from a connected app. The two
 * onEvent handlers write into volatile fields that the waits and asserts read. tearDown stops the
 * fakes, and each test that opens a moment screen destroys that screen itself.
 */
package com.tallevex.carmen.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.AppHarness;
import com.tallevex.carmen.Broker;
import com.tallevex.carmen.R;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.data.ContactAvailability;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.events.ChannelFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentsFragmentEvent;
import com.tallevex.carmen.mqtt.MqttProto;
import com.tallevex.carmen.provider.LRProvider;
import com.tallevex.carmen.provider.LRProviderFriendRequestUtils;
import com.tallevex.carmen.provider.LRProviderOnlineStatusUtils;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.utils.MomentSessionInfo;

import de.greenrobot.event.EventBus;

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

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateManagerMqttTest {

	private AppHarness harness;
	private Broker broker;
	private ActivityController<StartScreenActivity> start;
	/**
	 * Set by the ChannelFragmentEvent handler; setUp waits on it before any test runs.
	 */
	private volatile boolean listsTaken;
	/**
	 * Stays -1 until the game of the day goes live, then holds the c4 channel's stored live moment
	 * count read at that instant.
	 */
	private volatile int liveMomentsOfTheGame = -1;

	/** A video token as the server gives it: the user name leads the connection data. */
	private static String token(String sessionId) {
		// The payload is Base64 without line breaks after a fixed prefix, so the same session id
		// always gives the same string, which lets a test compare it with the token the moment
		// screen ends up holding.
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
		// The contact is saved with ONLINE status before launch, so the friends strip has its row
		// from the start.
		LRProviderUtils.saveContact(RuntimeEnvironment.getApplication(), juan);
		harness.serveMqtt();
		harness.serveBackendAndBilling(null);
		// Replies are put in place before launchHome so that the app's first requests, made as it
		// starts, find them.
		harness.replies.put("/auth", "{\"mqttServerStatus\":\"online\"}");
		// the lists the app fetches once connected: a school channel and the game of the day's
		harness.replies.put("/school/moments/list", "{\"allSchoolChannels\":[{\"_id\":\"c1\",\"name\":\"North High\","
				+ "\"owner\":\"ana\",\"typeOfChannel\":2}],\"gameOfDayChannels\":[{\"_id\":\"c4\",\"name\":\"Trivia\","
				+ "\"owner\":\"ana\",\"typeOfChannel\":4}]}");
		// Registered before launch so the list job's ChannelFragmentEvent, posted while the app
		// starts, is not missed.
		EventBus.getDefault().register(this);
		// Camera and microphone are granted up front so the moment screens open without runtime
		// permission prompts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		start = AppHarness.launchHome();
		// connected and subscribed: the app has announced itself online and taken in the lists
		byte[] status = broker.await("lv/liveringer/maria/state", p -> true);
		// The first state the app publishes on its own state topic must be ONLINE.
		assertEquals(MqttProto.LiveRingerStatusProto.StatusType.ONLINE, parsed(status).getStatus());
		// a group's addition is not retained: the app hears it only once subscribed
		AppHarness.runMainUntil(() -> listsTaken && broker.subscribed("lv/group/maria/add/"));
	}

	/** The moments list job's end. */
	public void onEvent(ChannelFragmentEvent event) {
		listsTaken = true;
	}

	/**
	 * The game of the day going live: its channel's stored count of live moments at that point (a
	 * moments list that the app stores later sets the count again).
	 */
	public void onEvent(MomentsFragmentEvent event) {
		// Only the game of the day's live event is of interest; other moments events are ignored.
		if (event.eventType == LREventType.GAME_OF_DAY_LIVE) {
			// The c4 row is read straight from the content provider while the event is delivered,
			// before a later stored moments list can overwrite the count.
			try (Cursor channel = RuntimeEnvironment.getApplication().getContentResolver().query(
					LRProvider.LRChannelsContract.CONTENT_URI, null, "channelId=?", new String[] {"c4"}, null)) {
				channel.moveToFirst();
				liveMomentsOfTheGame = channel.getInt(channel.getColumnIndex("liveMomentCount"));
			}
		}
	}

	@After
	public void tearDown() throws Exception {
		// Unregistered first so no event reaches this instance while the fakes shut down.
		EventBus.getDefault().unregister(this);
		harness.stop();
		broker.stop();
	}

	/** The moment screen the start screen opens next, opened before its video session connects. */
	private ActivityController<MomentActivity> openedMoment() throws InterruptedException {
		// A one-element array lets the polling lambda hand the intent out.
		Intent[] moment = new Intent[1];
		// Each poll pops one started intent, so activities the start screen started earlier are
		// discarded until a MomentActivity intent comes up.
		AppHarness.runMainTasksUntil(() -> (moment[0] = shadowOf(start.get()).getNextStartedActivity()) != null
				&& moment[0].getComponent().getClassName().equals(MomentActivity.class.getName()));
		// setup() runs the real activity through create, start and resume with the intent the
		// start screen built.
		return Robolectric.buildActivity(MomentActivity.class, moment[0]).setup();
	}

	/**
	 * A serialised presence message as the app receives it on a lv/liveringer/<user>/state topic;
	 * the timestamp lets a test make it fresh or hours old.
	 */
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

	/** The friends strip's row of the user, once it shows the user online. */
	private View onlineRow(String username) throws InterruptedException {
		// Rows are bound asynchronously, so the strip's attached rows are rechecked on every
		// main-loop turn until one matches.
		RecyclerView strip = start.get().findViewById(R.id.rvFriendsOnline);
		View[] found = new View[1];
		AppHarness.runMainUntil(() -> {
			for (int i = 0; i < strip.getChildCount(); i++) {
				View row = strip.getChildAt(i);
				// A row must show the "@" handle and have its online dot VISIBLE; a listed but
				// offline friend does not match.
				if (shows(row, "@" + username) && row.findViewById(R.id.view_is_online).getVisibility() == View.VISIBLE) {
					found[0] = row;
					return true;
				}
			}
			return false;
		});
		// The row is returned so a test can click it.
		return found[0];
	}

	@Test
	public void aFriendComingOnlineIsListedOnlineAndAnnounced() throws Exception {
		// Published retained, like the server's presence messages.
		broker.publish("lv/liveringer/juan/state", status("juan", MqttProto.LiveRingerStatusProto.StatusType.ONLINE,
				System.currentTimeMillis()), true);

		onlineRow("juan");
		// The announcement is looked for among all windows the window manager holds, not only the
		// activity's view tree.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(start.get().getWindowManager())).getViews();
		// One window must show both the handle and "Online".
		AppHarness.runMainUntil(() -> windows.stream().anyMatch(w -> shows(w, "@juan") && shows(w, "Online")));
	}

	/** Juan goes live and the invitation is accepted: the moment screen opened; it is closed when the test ends. */
	private ActivityController<MomentActivity> acceptedInvitation() throws Exception {
		// The moment screen fetches its video token from /session/createtoken; the reply carries
		// the same session id as the invitation.
		harness.replies.put("/session/createtoken", "{\"event\":0,\"sessionId\":\"moment-7\",\"token\":\""
				+ token("moment-7") + "\",\"myBenefits\":{}}");
		// The topic holds the host, the invited user and the session id; the START event with
		// GOINGLIVE makes the start screen show an invitation.
		broker.publish("lv/juan/mi/maria/moment-7", MqttProto.MomentProto.newBuilder().setUsername("juan")
				.setEvent(MqttProto.MomentProto.EventType.START).setTimestamp(System.currentTimeMillis())
				.setMtag("tag").setSessionId("moment-7").setInvitationType(MqttProto.MomentProto.InvitationType.GOINGLIVE)
				.build().toByteArray(), true);

		AppHarness.runMainUntil(() -> start.get().isMomentInvitationShown());
		// The invitation is the latest dialog; clicking accept makes the start screen start
		// MomentActivity, which openedMoment then picks up.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.accept_button).performClick();
		return openedMoment();
	}

	@Test
	public void aFriendGoingLiveIsAnInvitationThatJoinsTheMomentWhenAccepted() throws Exception {
		ActivityController<MomentActivity> controller = acceptedInvitation();

		MomentSessionInfo session = controller.get().getIntent().getParcelableExtra("momentSessionInfo");
		// The session info in the intent must hold the token from the createtoken reply, so the
		// screen joins that session.
		assertEquals(token("moment-7"), session.getToken());
		assertEquals("juan", controller.get().getIntent().getStringExtra("momentHostUsername"));
		// Destroyed here since tearDown does not close activities.
		controller.pause().stop().destroy();
	}

	@Test
	public void aFriendRequestShowsOnTheBadgeAndItsConfirmationMakesAFriendWhosePresenceIsFollowed() throws Exception {
		// The request names only its sender; the topic is lv/<sender>/friendrequest/<receiver>.
		byte[] request = MqttProto.FriendRequestProto.newBuilder().setFromUsername("pablo").build().toByteArray();
		broker.publish("lv/pablo/friendrequest/maria", request, true);

		TextView badge = start.get().findViewById(R.id.friendRequestBadgeTv);
		// One pending request gives a badge count of "1".
		AppHarness.runMainUntil(() -> badge.isShown() && "1".contentEquals(badge.getText()));
		// taken: the server's retained request is cleared
		broker.await("lv/pablo/friendrequest/maria", p -> p.length == 0);

		// The confirmation reuses the request payload on a topic with the two names swapped.
		broker.publish("lv/maria/friendconfirm/pablo", request, true);
		// The app clears the retained confirmation too, after which no received request remains
		// stored.
		broker.await("lv/maria/friendconfirm/pablo", p -> p.length == 0);
		assertEquals(0, LRProviderFriendRequestUtils.getReceivedFriendRequestsCount(RuntimeEnvironment.getApplication()));
		// A fresh ONLINE status for the new friend must now bring up his online row.
		broker.publish("lv/liveringer/pablo/state", status("pablo", MqttProto.LiveRingerStatusProto.StatusType.ONLINE,
				System.currentTimeMillis()), true);
		onlineRow("pablo");
	}

	private static MqttProto.Group group(String name, String... members) {
		// Every group built here has id g1 and owner juan, so add, edit, leave and delete all
		// address the same group.
		MqttProto.Group.Builder group = MqttProto.Group.newBuilder().setGroupId("g1").setGroupName(name).setOwner("juan");
		for (String member : members) {
			// juan is made the only admin; every other member is a plain MEMBER.
			group.addMembers(MqttProto.Member.newBuilder().setUsername(member).setIsAdmin(member.equals("juan")
					? MqttProto.Member.MemberType.ADMIN : MqttProto.Member.MemberType.MEMBER));
		}
		return group.build();
	}

	@Test
	public void groupsAddedEditedLeftAndDeletedByTheServerShowOnTheContactsScreen() throws Exception {
		// The contacts fragment is opened and its sticky list looked up once it exists, so group
		// rows are checked in what the user sees.
		start.get().showGroupsAndContactsFragment();
		AppHarness.runMainUntil(() -> start.get().findViewById(R.id.listSticky) != null);
		View contacts = start.get().findViewById(R.id.listSticky);

		// Not retained, which is why setUp waited for the add subscription.
		broker.publish("lv/group/maria/add/", MqttProto.GroupAddedProto.newBuilder()
				.setGroup(group("Chess", "juan", "maria", "pablo")).build().toByteArray(), false);
		// Three members given, so the row reads "3 members".
		AppHarness.runMainUntil(() -> shows(contacts, "Chess") && shows(contacts, "3 members"));
		// the new group's own topics are followed at once
		AppHarness.runMainUntil(() -> broker.subscribed("lv/group/g1/+"));
		// The edit carries the whole group again under a new name.
		broker.publish("lv/group/g1/edit", MqttProto.GroupEditedProto.newBuilder()
				.setGroup(group("Chess club", "juan", "maria", "pablo")).setEditorUsername("juan").build().toByteArray(), false);
		AppHarness.runMainUntil(() -> shows(contacts, "Chess club"));
		// One of three members leaving gives "2 members".
		broker.publish("lv/group/g1/leave", MqttProto.LeaveGroupProto.newBuilder()
				.setGroupId("g1").setUserLeaving("pablo").build().toByteArray(), false);
		AppHarness.runMainUntil(() -> shows(contacts, "2 members"));
		broker.publish("lv/group/g1/delete", MqttProto.GroupDeletedProto.newBuilder().setGroupId("g1").build().toByteArray(), false);
		// Deleting must drop the row and the g1 wildcard subscription both.
		AppHarness.runMainUntil(() -> !shows(contacts, "Chess club") && !broker.subscribed("lv/group/g1/+"));
	}

	/**
	 * Channel c1 is the school channel from setUp's list reply; the timestamp decides whether a
	 * BUSY state counts as current or as an hours-old one.
	 */
	private static byte[] channelStatus(MqttProto.ChannelStatusProto.StatusType status, long timestamp) {
		return MqttProto.ChannelStatusProto.newBuilder().setChannelId("c1").setStatus(status).setTimestamp(timestamp)
				.setSessionId("moment-3").build().toByteArray();
	}

	@Test
	public void aSchoolChannelIsShownBusyWhileSomeoneIsLiveThereToThoseInvitingToAMoment() throws Exception {
		ActivityController<MomentActivity> moment = acceptedInvitation();
		View invite = moment.get().findViewById(R.id.invite_img_bg);
		// The invite button gets its listener only once the moment screen is ready, so the test
		// waits for it before clicking.
		AppHarness.runMainUntil(invite::hasOnClickListeners);
		invite.performClick();
		AppHarness.runMainUntil(() -> moment.get().findViewById(R.id.all_schools_recycler) != null);
		RecyclerView schools = moment.get().findViewById(R.id.all_schools_recycler);
		// setUp's list reply has one school channel, so exactly one row, "North High".
		AppHarness.runMainUntil(() -> schools.getChildCount() == 1 && shows(schools, "North High"));
		View busy = schools.getChildAt(0).findViewById(R.id.status_tv);
		// With no state heard yet the busy label starts hidden.
		assertEquals(View.GONE, busy.getVisibility());

		// BUSY shows the label on that row and the FREE after it hides it again.
		broker.publish("lv/school/c1/state/", channelStatus(MqttProto.ChannelStatusProto.StatusType.BUSY,
				System.currentTimeMillis()), true);
		AppHarness.runMainUntil(() -> schools.getChildAt(0).findViewById(R.id.status_tv).getVisibility() == View.VISIBLE);
		broker.publish("lv/school/c1/state/", channelStatus(MqttProto.ChannelStatusProto.StatusType.FREE,
				System.currentTimeMillis()), true);
		AppHarness.runMainUntil(() -> schools.getChildAt(0).findViewById(R.id.status_tv).getVisibility() == View.GONE);
		moment.pause().stop().destroy();
	}

	@Test
	public void aSchoolChannelBusyForOverAnHourIsAGhostMomentTheServerIsAskedToEnd() throws Exception {
		// Two hours old, over the hour the test name sets, so the app posts endGhost for c1.
		broker.publish("lv/school/c1/state/", channelStatus(MqttProto.ChannelStatusProto.StatusType.BUSY,
				System.currentTimeMillis() - 2 * 3600000L), true);
		harness.awaitRequest("POST /secure/rest/v2/schools/c1/action/endGhost");
	}

	@Test
	public void theGameOfTheDayGoingLiveTurnsItsBannerLiveUntilItStops() throws Exception {
		// The same payload serves for start and stop; c4 is the game of the day channel from
		// setUp's list.
		byte[] game = MqttProto.PublishMomentToChannelProto.newBuilder().setChannelId("c4").addChannelIds("c4")
				.setSessionId("moment-4").setHostUsername("ana").setTimestamp(System.currentTimeMillis())
				.setChannelName("Trivia").setMomentTag("quiz").build().toByteArray();
		View live = start.get().findViewById(R.id.gdLiveTv);
		View banner = start.get().findViewById(R.id.gdBanner);

		broker.publish("lv/school/c4/publish/start/", game, true);
		AppHarness.runMainUntil(() -> banner.isShown() && live.isShown());
		// Set by onEvent when GAME_OF_DAY_LIVE was posted: after this one start the stored count
		// was 1.
		assertEquals(1, liveMomentsOfTheGame);
		broker.publish("lv/school/c4/publish/stop/", game, true);
		AppHarness.runMainUntil(() -> !banner.isShown());
	}

	@Test
	public void askingALiveFriendToJoinSendsTheRequestToThatFriend() throws Exception {
		// live in a moment that this user was not invited to
		broker.publish("lv/liveringer/juan/state", MqttProto.LiveRingerStatusProto.newBuilder().setUsername("juan")
				.setStatus(MqttProto.LiveRingerStatusProto.StatusType.ONLINE).setTimestamp(System.currentTimeMillis())
				.setSessionId("moment-9").build().toByteArray(), true);

		// The status carried a session id; clicking that friend's online row must publish a join
		// request to him.
		onlineRow("juan").findViewById(R.id.friends_item_layout).performClick();

		byte[] request = broker.await("lv/juan/requestJoinMoment/", p -> true);
		// The request names the asking user.
		assertEquals("maria", MqttProto.RequestToJoinProto.parseFrom(request).getUsername());
	}

	@Test
	public void aJoinRequestReachesTheLiveMomentWhichInvitesTheFriendOnceAccepted() throws Exception {
		// /session answers the host's goLive with session moment-1 and a token for it.
		harness.replies.put("/session", "{\"username\":\"maria\",\"mtag\":\"tag\",\"sessionId\":\"moment-1\",\"sessionToken\":\""
				+ token("moment-1") + "\",\"mId\":\"m1\"}");
		// Going live with a NORMAL moment and an empty tag makes the start screen start
		// MomentActivity.
		start.get().goLive(MomentActivity.TypeOfMoment.NORMAL, "");
		ActivityController<MomentActivity> moment = openedMoment();

		// A join request from juan on this user's own requestJoinMoment topic, not retained.
		broker.publish("lv/maria/requestJoinMoment/", MqttProto.RequestToJoinProto.newBuilder().setUsername("juan")
				.build().toByteArray(), false);
		// The request dialog is recognised by its text in the latest dialog's decor view.
		AppHarness.runMainUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "juan wants to join"));
		// Clicking this button is what makes the app post the invitation awaited below.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_invite_back_btn).performClick();

		String invite = harness.awaitRequest("POST /secure/rest/v1/moment/users/add");
		// The body must name both the friend and the session; passing it as the message shows it
		// on failure.
		assertTrue(invite, invite.contains("juan") && invite.contains("moment-1"));
		moment.pause().stop().destroy();
	}

	@Test
	public void aDroppedConnectionIsAnnouncedOfflineAndTheAppComesBackOnline() throws Exception {
		// The app checks /svrstat before connecting again, so it must report online for the
		// reconnect to happen.
		harness.replies.put("/svrstat", "{\"mqttServerStatus\":\"online\"}");
		broker.drop();

		// its will, a retained offline status on the broker's topic, and once connected again after the
		// server's status check its online status on its own last-will topic
		MqttProto.LiveRingerStatusProto will = parsed(broker.await("lv/lastwill", p -> true));
		// The will names this user and says OFFLINE.
		assertEquals("maria", will.getUsername());
		assertEquals(MqttProto.LiveRingerStatusProto.StatusType.OFFLINE, will.getStatus());
		// Back online, the app publishes ONLINE on its own per-account last-will topic.
		assertEquals(MqttProto.LiveRingerStatusProto.StatusType.ONLINE, parsed(broker.await("lv/12025550100/lastwill", p -> true)).getStatus());
		// and subscribed again
		broker.publish("lv/pablo/friendrequest/maria", MqttProto.FriendRequestProto.newBuilder().setFromUsername("pablo")
				.build().toByteArray(), true);
		// The app clears the retained request only if it has subscribed again.
		broker.await("lv/pablo/friendrequest/maria", p -> p.length == 0);
	}

	/**
	 * Turns the checked IOException into a test failure so the parse can be used inline in
	 * asserts.
	 */
	private static MqttProto.LiveRingerStatusProto parsed(byte[] payload) {
		try {
			return MqttProto.LiveRingerStatusProto.parseFrom(payload);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void theBrokerGoingOfflineShowsTheServerLostUntilItIsBack() throws Exception {
		harness.replies.put("/svrstat", "{\"mqttServerStatus\":\"online\"}");
		View error = start.get().findViewById(R.id.error_connection_view_layout);

		// Plain text, not a protobuf, on the broker's lastwill topic: "offline" shows the error
		// view with the server-unreachable message and "online" hides it.
		broker.publish("lv/lastwill", "offline".getBytes(StandardCharsets.UTF_8), false);
		AppHarness.runMainUntil(() -> error.isShown() && shows(error, start.get().getString(R.string.server_not_reachable)));
		broker.publish("lv/lastwill", "online".getBytes(StandardCharsets.UTF_8), false);
		AppHarness.runMainUntil(() -> !error.isShown());
	}

	@Test
	public void anOnlineStatusHoursOldIsTakenAsOfflineAndNotAnnounced() throws Exception {
		// Three hours old, far past any fresh status.
		long hoursAgo = System.currentTimeMillis() - 3 * 3600000L;
		broker.publish("lv/liveringer/juan/state", status("juan", MqttProto.LiveRingerStatusProto.StatusType.ONLINE, hoursAgo), true);

		// Waits until the stored last time online equals the published timestamp exactly, so the
		// message has been taken in before the UI is checked.
		AppHarness.runMainUntil(() -> LRProviderOnlineStatusUtils.getOnlineStatusForUser(RuntimeEnvironment.getApplication(), "juan")
				.getLastTimeOnline() == hoursAgo);
		RecyclerView strip = start.get().findViewById(R.id.rvFriendsOnline);
		AppHarness.runMainUntil(() -> shows(strip, "@juan"));
		// The first row is juan's, and its online dot stays GONE.
		assertEquals(View.GONE, strip.getChildAt(0).findViewById(R.id.view_is_online).getVisibility());
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(start.get().getWindowManager())).getViews();
		// No window announces "Online", unlike a fresh status does.
		assertTrue(windows.stream().noneMatch(w -> shows(w, "Online")));
	}

	@Test
	public void aMomentEndingWhileItsInvitationIsShownTakesTheInvitationAway() throws Exception {
		MqttProto.MomentProto.Builder moment = MqttProto.MomentProto.newBuilder().setUsername("juan")
				.setEvent(MqttProto.MomentProto.EventType.START).setTimestamp(System.currentTimeMillis())
				.setMtag("tag").setSessionId("moment-8");
		broker.publish("lv/juan/mi/maria/moment-8", moment.build().toByteArray(), true);
		AppHarness.runMainUntil(() -> start.get().isMomentInvitationShown());

		// The same builder is reused, so the END differs from the START only in its event.
		broker.publish("lv/juan/mi/maria/moment-8", moment.setEvent(MqttProto.MomentProto.EventType.END)
				.build().toByteArray(), true);
		AppHarness.runMainUntil(() -> !start.get().isMomentInvitationShown());
		// and the server's retained invitation is cleared
		broker.await("lv/juan/mi/maria/moment-8", p -> p.length == 0);
	}

	@Test
	public void aMomentSharedToAGroupOfTheUsersIsAnInvitation() throws Exception {
		// The group is added first and its topics followed, since a group moment arrives on
		// lv/group/g1/start.
		broker.publish("lv/group/maria/add/", MqttProto.GroupAddedProto.newBuilder()
				.setGroup(group("Chess", "juan", "maria")).build().toByteArray(), false);
		AppHarness.runMainUntil(() -> broker.subscribed("lv/group/g1/+"));

		broker.publish("lv/group/g1/start", MqttProto.PublishMomentToGroupProto.newBuilder().setGroupId("g1")
				.setSessionId("moment-5").setHostUsername("juan").setTimestamp(System.currentTimeMillis())
				.setMomentTag("opening").setGroupName("Chess").build().toByteArray(), false);
		AppHarness.runMainUntil(() -> start.get().isMomentInvitationShown());
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The invitation must show the host's handle and the moment tag.
		assertTrue(shows(dialog, "@juan") && shows(dialog, "opening"));
	}

	@Test
	public void aWithdrawnFriendRequestIsTakenOff() throws Exception {
		byte[] request = MqttProto.FriendRequestProto.newBuilder().setFromUsername("rosa").build().toByteArray();
		broker.publish("lv/rosa/friendrequest/maria", request, true);
		AppHarness.runMainUntil(() -> LRProviderFriendRequestUtils.getReceivedFriendRequestsCount(RuntimeEnvironment.getApplication()) == 1);

		// A withdrawal arrives on friendrequestdeleted with the names swapped; once the app clears
		// it, the stored count is back to 0.
		broker.publish("lv/maria/friendrequestdeleted/rosa", request, true);
		broker.await("lv/maria/friendrequestdeleted/rosa", p -> p.length == 0);
		assertEquals(0, LRProviderFriendRequestUtils.getReceivedFriendRequestsCount(RuntimeEnvironment.getApplication()));
	}
}
