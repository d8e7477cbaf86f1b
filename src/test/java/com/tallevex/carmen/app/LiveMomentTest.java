/*
 * Robolectric tests of a live moment joined from the start screen: the join token, chat, viewer
 * and heart counts, sounds, invites, going live, muting, being blocked, leaving, and the moment
 * ending or moving to another channel. setUp stubs the backend replies (auth, a moments list where
 * juan and ana are live, two sounds, a session token) and opens the start screen. Each test
 * creates the other participants of juan's session as Phone objects through phone(), then
 * joinJuansMoment taps juan's moment and builds MomentActivity from the intent it starts. The
 * Phones record the signals the app sends them as "type data" strings and can send signals of
 * their own. tearDown hands the start screen, the moment and every Phone to harness.close.
 */
package com.tallevex.carmen.app;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.ChatMessage;
import com.tallevex.carmen.data.ContactAvailability;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.LRGroupData;
import com.tallevex.carmen.mqtt.MqttProto;
import com.tallevex.carmen.provider.LRProviderGroupUtils;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.ui.LiveMomentBottomSheetDialogFragment;
import com.tallevex.carmen.utils.MomentSessionInfo;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The live moment, from the start screen: joining, what goes on inside, and its end. */
@RunWith(RobolectricTestRunner.class)
public class LiveMomentTest {

	private AppHarness harness;
	private ActivityController<StartScreenActivity> start;
	private ActivityController<MomentActivity> moment;
	/**
	 * Every Phone made through phone() is kept here so tearDown closes it.
	 */
	private final List<Phone> phones = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		harness.serveBackendAndBilling(null);
		harness.replies.put("/auth", "{\"mqttServerStatus\":\"online\"}");
		// juan is live (first in the list), and so is ana: the moments list the start screen asks for says so
		harness.replies.put("/moments/list", "{\"popularSchools\":[{\"_id\":\"c1\",\"name\":\"Chess club\",\"owner\":\"ro\","
				+ "\"studentCount\":\"40\"}],\"allSchoolChannels\":[{\"_id\":\"all\",\"name\":\"All schools\",\"owner\":\"ro\","
				+ "\"typeOfChannel\":2}],\"moments\":[" + moment("juans-moment", "juan", "2023") + "," + moment("anas-moment", "ana", "2022") + "]}");
		// Kisses costs no hearts and fireworks costs 500; the sound test uses them as its free
		// (index 0) and locked (index 1) sounds.
		harness.replies.put("/sound/list", "{\"sounds\":[{\"soundName\":\"kisses\",\"numberOfHearts\":0,\"productId\":\"p1\"},"
				+ "{\"soundName\":\"fireworks\",\"numberOfHearts\":500,\"description\":\"Boom\",\"productId\":\"p2\"}]}");
		// The token served for juans-moment is Phone.token for maria, the same value the first
		// test reads back from the moment's session info.
		harness.replies.put("/session/createtoken", "{\"event\":0,\"sessionId\":\"juans-moment\",\"token\":\""
				+ Phone.token("juans-moment", "maria") + "\",\"myBenefits\":{}}");
		start = AppHarness.openHome();
	}

	private static String moment(String sessionId, String host, String year) {
		// Only the session id, host and year differ between the two entries; the rest of each
		// moment is identical.
		return "{\"sessionId\":\"" + sessionId + "\",\"originatorUsername\":\"" + host + "\",\"event\":0,\"timestamp\":\"" + year
				+ "-11-14T22:13:20.000Z\",\"mtag\":\"picnic\",\"share\":[],\"archivedVideos\":[]}";
	}

	@After
	public void tearDown() throws InterruptedException {
		harness.close(start, moment, phones);
	}

	/** Another phone in juan's moment (juan's own is the host's). */
	private Phone phone(String username, boolean live) {
		// Every Phone joins juans-moment; juan is always created live and ana never.
		Phone phone = new Phone("juans-moment", username, live);
		phones.add(phone);
		return phone;
	}

	/** Taps juan's live moment in the start screen's list and opens the moment screen the app starts. */
	private MomentActivity joinJuansMoment() throws InterruptedException {
		RecyclerView[] live = new RecyclerView[1];
		// The one-element arrays let the lambdas hand back the view or intent they found.
		AppHarness.runMainUntil(() -> (live[0] = start.get().findViewById(R.id.rvLive)) != null && live[0].getChildCount() > 0);
		live[0].getChildAt(0).performClick();
		Intent[] moment = new Intent[1];
		// Earlier started intents are consumed by getNextStartedActivity until one targets
		// MomentActivity.
		AppHarness.runMainTasksUntil(() -> (moment[0] = shadowOf(start.get()).getNextStartedActivity()) != null
				&& moment[0].getComponent().getClassName().equals(MomentActivity.class.getName()));
		// Kept in the field so tearDown can close the moment screen.
		this.moment = Robolectric.buildActivity(MomentActivity.class, moment[0]).setup();
		MomentActivity activity = this.moment.get();
		AppHarness.runMainUntil(() -> activity.getOpenTokSession() != null && activity.getOpenTokSession().isSessionConnected());
		return activity;
	}

	/**
	 * The soft keyboard shows (Robolectric has no input method to show it): the part of the window
	 * left visible shrinks by its height.
	 */
	private static void showKeyboard(MomentActivity activity) {
		View window = activity.getWindow().getDecorView();
		// The 200 pixels play the keyboard's height; dispatching a global layout lets the
		// activity's layout listeners see the smaller display.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(window.getHeight() - 200);
		window.getViewTreeObserver().dispatchOnGlobalLayout();
	}

	private static List<String> chat(MomentActivity activity) {
		ListAdapter rows = ((ListView) activity.findViewById(R.id.chat_lisview)).getAdapter();
		List<String> messages = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			ChatMessage message = (ChatMessage) rows.getItem(i);
			// Each message is rendered as "username: text", the form the assertions compare
			// against.
			messages.add(message.getUsername() + ": " + message.getMesg());
		}
		return messages;
	}

	@Test
	public void aLiveMomentTappedInTheListIsJoinedWithItsToken() throws Exception {
		phone("juan", true);
		MomentActivity moment = joinJuansMoment();

		String request = harness.awaitRequest("POST /secure/rest/v2/session/createtoken");
		assertTrue(request, request.contains("\"sessionId\":\"juans-moment\""));
		MomentSessionInfo session = moment.getIntent().getParcelableExtra("momentSessionInfo");
		assertEquals(Phone.token("juans-moment", "maria"), session.getToken());
		assertEquals(false, moment.isHost());
		TextView goLive = moment.findViewById(R.id.multi_button);
		assertEquals(moment.getString(R.string.start_moment), goLive.getText().toString());
	}

	@Test
	public void aChatMessageReachesEveryoneInTheMomentAlsoRightAfterHearts() throws Exception {
		Phone juan = phone("juan", true);
		MomentActivity moment = joinJuansMoment();

		// the keyboard opens while a heart is still flying
		ViewGroup screen = moment.findViewById(R.id.moment_view_layout);
		// The child count before the tap, so the wait below sees the heart's view added while it
		// is still flying.
		int views = screen.getChildCount();
		moment.findViewById(R.id.hearts_logo).performClick();
		AppHarness.runMainTasksUntil(() -> screen.getChildCount() > views);
		AppHarness.touch(moment.findViewById(R.id.chat_input_edittext));
		showKeyboard(moment);
		((EditText) moment.findViewById(R.id.chat_input_edittext)).setText("hola");
		AppHarness.touch(moment.findViewById(R.id.btn_send_text));
		// Juan's reply crosses maria's own message, so both must end up in the list.
		juan.signal("chat", "¿qué tal?");

		AppHarness.runMainUntil(() -> chat(moment).size() == 2);
		// the list takes a touch, to scroll it
		AppHarness.touch(moment.findViewById(R.id.chat_lisview));
		assertTrue(juan.signals.contains("chat hola"));
		// Compared as sets, since the order the two messages reach the list is not fixed.
		assertEquals(new HashSet<>(Arrays.asList("maria: hola", "juan: ¿qué tal?")), new HashSet<>(chat(moment)));
	}

	@Test
	public void theViewersAndHeartsShownAreTheHostsCountAndATapAddsAHeart() throws Exception {
		Phone juan = phone("juan", true);
		MomentActivity moment = joinJuansMoment();
		TextView viewers = moment.findViewById(R.id.current_online_users_tv);
		TextView hearts = moment.findViewById(R.id.hearts_count_tv);

		juan.signal("viewers_sync", "2");
		// The host's count comes as "41.00" and is shown as "41"; viewers_sync was sent first, so
		// it has arrived by the time the hearts show.
		juan.signal("moment_like_count", "41.00");
		AppHarness.runMainUntil(() -> hearts.getText().toString().equals("41"));
		assertEquals("2", viewers.getText().toString());

		moment.findViewById(R.id.hearts_logo).performClick();
		AppHarness.runMainUntil(() -> hearts.getText().toString().equals("42"));
		// A tap adds one heart locally (41 to 42) and sends the host "moment_like 1.0".
		assertTrue(juan.signals.contains("moment_like 1.0"));
	}

	private static boolean shows(ViewGroup layout, String text) {
		// Only the layout's direct children are checked, not nested views.
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
				return true;
			}
		}
		return false;
	}

	private static View soundButton(MomentActivity moment, int index) throws InterruptedException {
		moment.findViewById(R.id.sound_img_bg).performClick();
		RecyclerView sounds = moment.findViewById(R.id.sounds_recycler);
		// Opening the sound panel fills its list asynchronously; the wait needs index + 1 rows.
		AppHarness.runMainUntil(() -> sounds.getChildCount() > index);
		return sounds.getChildAt(index).findViewById(R.id.sound_item_button);
	}

	@Test
	public void aFreeSoundIsPlayedThroughTheHostAndALockedOneIsNotSoldByTheUnpaidStore() throws Exception {
		// The sound list is loaded from /sound/list before joining, and the stub has exactly two
		// sounds.
		AppHarness.runMainUntil(() -> CarmenApp.getSoundsList().size() == 2);
		Phone juan = phone("juan", true);
		MomentActivity moment = joinJuansMoment();

		soundButton(moment, 0).performClick();
		// Tapping a sound only asks the host to play it; nothing plays until the host answers.
		AppHarness.runMainUntil(() -> juan.signals.contains("play_sound kisses"));
		// the host has it played for everyone, with the name of who asked for it
		juan.signal("play_sound", "maria\u03b3kisses");
		ViewGroup screen = moment.findViewById(R.id.moment_view_layout);
		AppHarness.runMainTasksUntil(() -> shows(screen, "maria"));
		// its kisses fade in from nothing, and out again from half their strength
		ViewGroup kisses = moment.findViewById(R.id.animations_view);
		// 600 ms of main-looper time lets the kisses animation view be added.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Animation blink = kisses.getChildAt(kisses.getChildCount() - 1).getAnimation();
		Transformation seen = new Transformation();
		// The animation is sampled directly rather than by running the clock: alpha is 0 at time 0
		// and 0.25 at 7500 ms.
		blink.setStartTime(0);
		blink.getTransformation(0, seen);
		assertEquals(0f, seen.getAlpha(), 0.01f);
		blink.getTransformation(7500, seen);
		assertEquals(0.25f, seen.getAlpha(), 0.01f);

		soundButton(moment, 1).performClick();
		TextView buy = moment.findViewById(R.id.item_buy_button);
		// The label comes from the sound's numberOfHearts, 500.
		assertEquals("BUY (500\u2665)", buy.getText().toString());
		buy.performClick();
		// the shop opens, and the store sells nothing
		RecyclerView shop = moment.findViewById(R.id.items_list);
		AppHarness.runMainUntil(() -> shop.getChildCount() > 0);
		// Every shop row hides its item layout because the store offers no products.
		for (int i = 0; i < shop.getChildCount(); i++) {
			assertEquals(View.GONE, shop.getChildAt(i).findViewById(R.id.item_layout).getVisibility());
		}
		assertFalse(CarmenApp.getSoundsList().get(1).isOwned());
	}

	@Test
	public void friendsAndAGroupInvitedFromTheMomentAreToldToTheServerAndToEveryoneInIt() throws Exception {
		Phone juan = phone("juan", true);
		MomentActivity moment = joinJuansMoment();
		// Ana is saved as an online contact and Chess as group g1, so the invite sheet has one row
		// in each list.
		LRProviderUtils.saveContact(moment, new ContactData("", "", "ana", "", "", ContactAvailability.ONLINE));
		LRGroupData chess = new LRGroupData();
		chess.setId("g1");
		chess.setName("Chess");
		LRProviderGroupUtils.saveOrUpdateGroup(moment, chess);

		moment.findViewById(R.id.invite_img_bg).performClick();
		RecyclerView[] lists = new RecyclerView[2];
		AppHarness.runMainUntil(() -> (lists[0] = moment.findViewById(R.id.contacts_recycler)) != null
				&& (lists[1] = moment.findViewById(R.id.groups_recycler)) != null
				&& lists[0].getChildCount() > 0 && lists[1].getChildCount() > 0);
		lists[0].getChildAt(0).performClick();
		lists[1].getChildAt(0).performClick();
		// One tap sends both invites: the friends and the group go to the server in separate
		// requests.
		moment.findViewById(R.id.start_tv).performClick();

		String friends = harness.awaitRequest("POST /secure/rest/v1/moment/users/add");
		assertTrue(friends, friends.contains("\"liveRingers\":[\"ana\"]") && friends.contains("\"sessionId\":\"juans-moment\""));
		String group = harness.awaitRequest("POST /secure/rest/v1/group/moment/add");
		assertTrue(group, group.contains("\"groupIds\":[\"g1\"]"));
		// The host is told how many friends were invited and which groups the moment was shared
		// on.
		AppHarness.runMainUntil(() -> juan.signals.contains("invited_friends 1") && juan.signals.contains("shared_on_groups Chess"));
		juan.signal("shared_on_channels", "Chess club");
		// Three lines: maria's two invite notices and juan's share on Chess club.
		AppHarness.runMainUntil(() -> chat(moment).size() == 3);
		assertEquals(new HashSet<>(Arrays.asList("maria: invited 1", "maria: shared the moment with Chess",
				"juan: shared the moment with Chess club")), new HashSet<>(chat(moment)));
	}

	@Test
	public void aParticipantGoesLiveWhenTheHostLetsHerAndTheHostCanTakeHerOff() throws Exception {
		Phone juan = phone("juan", true);
		MomentActivity moment = joinJuansMoment();
		TextView goLive = moment.findViewById(R.id.multi_button);

		goLive.performClick();
		// Asking to go live only signals the host; maria publishes after the host's invitation
		// below.
		AppHarness.runMainUntil(() -> juan.signals.contains("want_to_join maria"));
		juan.signal("you_are_invited_to_join", "maria\u03b3quality");
		AppHarness.runMainUntil(() -> juan.streams.contains("maria"));
		// The server records maria as a joiner of juans-moment.
		String joiner = harness.awaitRequest("POST /secure/rest/v1/moment/joiner/add");
		assertTrue(joiner, joiner.contains("juans-moment"));
		assertEquals(View.INVISIBLE, goLive.getVisibility());

		// signalTo sends to maria alone; an unpublish from the host takes her stream off and shows
		// the kicked toast.
		juan.signalTo("maria", "unpublish", "");
		AppHarness.runMainUntil(() -> !juan.streams.contains("maria"));
		assertEquals(View.VISIBLE, goLive.getVisibility());
		assertEquals(moment.getString(R.string.kicked_text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyTheHostMutesAParticipant() throws Exception {
		Phone juan = phone("juan", true);
		Phone ana = phone("ana", false);
		MomentActivity moment = joinJuansMoment();
		EditText chat = moment.findViewById(R.id.chat_input_edittext);

		// Ana is not the host, so her mute is ignored and the next message still reaches juan.
		ana.signalTo("maria", "mute", "");
		shadowOf(Looper.getMainLooper()).idle();
		chat.setText("uno");
		chat.onEditorAction(EditorInfo.IME_ACTION_SEND);
		AppHarness.runMainUntil(() -> juan.signals.contains("chat uno"));

		juan.signalTo("maria", "mute", "");
		shadowOf(Looper.getMainLooper()).idle();
		// Once muted, tapping the chat field shows the muted toast, and sending does nothing.
		chat.performClick();
		assertEquals(moment.getString(R.string.muted_mesg_text), ShadowToast.getTextOfLatestToast());
		chat.setText("dos");
		chat.onEditorAction(EditorInfo.IME_ACTION_SEND);
		shadowOf(Looper.getMainLooper()).idle();
		// A single idle is enough here, since the test checks that nothing was sent.
		assertFalse(juan.signals.contains("chat dos"));
	}

	@Test
	public void aParticipantTheHostBlocksLeavesTheMomentAndItsListing() throws Exception {
		Phone juan = phone("juan", true);
		Phone ana = phone("ana", false);
		MomentActivity moment = joinJuansMoment();

		// A non-host's endSession leaves the moment open.
		ana.signalTo("maria", "endSession", "ana");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(moment.isFinishing());

		juan.signalTo("maria", "endSession", "juan");
		AppHarness.runMainUntil(() -> moment.isFinishing() && !juan.others.containsKey("maria"));
		// The lookup still returns an object, but with no session id once the moment has left the
		// stored listing.
		assertNull(LRProviderMomentUtils.getMomentBySessionId(moment, "juans-moment").getSessionId());
	}

	/** Back, then the sheet's exit. */
	private static void leave(MomentActivity moment) throws InterruptedException {
		// Back opens the moment's bottom sheet; the loop waits until its dialog exists before
		// tapping exit.
		moment.onBackPressed();
		DialogFragment[] sheet = new DialogFragment[1];
		AppHarness.runMainUntil(() -> {
			for (Fragment fragment : moment.getSupportFragmentManager().getFragments()) {
				if (fragment instanceof LiveMomentBottomSheetDialogFragment) {
					sheet[0] = (DialogFragment) fragment;
				}
			}
			return sheet[0] != null && sheet[0].getDialog() != null;
		});
		sheet[0].getDialog().findViewById(R.id.exit_tv).performClick();
	}

	@Test
	public void aParticipantWhoLeavesDoesNotEndTheMoment() throws Exception {
		Phone juan = phone("juan", true);
		MomentActivity moment = joinJuansMoment();

		leave(moment);

		AppHarness.runMainUntil(() -> moment.isFinishing() && !juan.others.containsKey("maria"));
		assertEquals(Activity.RESULT_OK, shadowOf(moment).getResultCode());
		// The result tells the start screen that the user chose to leave.
		assertTrue(shadowOf(moment).getResultIntent().getBooleanExtra("userChoseToLeaveMoment", false));
		for (String request : harness.requests) {
			// The trailing space keeps createtoken requests out of this check, so it fails only on
			// a request to the session call itself.
			assertFalse(request, request.startsWith("POST /secure/rest/v2/session "));
		}
	}

	private void school(String event, long timestamp) throws Exception {
		// A channel publish message for school c1 carrying juan's session, fed straight to the
		// start screen's state manager as the broker would deliver it on
		// lv/school/c1/publish/<event>/.
		MqttProto.PublishMomentToChannelProto moment = MqttProto.PublishMomentToChannelProto.newBuilder()
				.setChannelId("c1").setSessionId("juans-moment").addChannelIds("c1").setHostUsername("juan")
				.setTimestamp(timestamp).setChannelName("Chess club").setMomentTag("picnic").build();
		start.get().getmStateManager().messageArrived("lv/school/c1/publish/" + event + "/", new MqttMessage(moment.toByteArray()));
	}

	@Test
	public void whenTheSchoolsMomentEndsTheScreenClosesAndTheStartScreenOffersTheSchool() throws Exception {
		phone("juan", true);
		// the list's moments are stored after its schools
		AppHarness.runMainUntil(() -> LRProviderMomentUtils.getMomentBySessionId(start.get(), "juans-moment").getSessionId() != null);
		// The school's moment starts only after the stored moments exist, so it can be matched to
		// juans-moment.
		school("start", System.currentTimeMillis());
		MomentActivity moment = joinJuansMoment();

		school("stop", System.currentTimeMillis());
		AppHarness.runMainUntil(moment::isFinishing);
		assertEquals(moment.getString(R.string.host_moment_ended), ShadowToast.getTextOfLatestToast());
		// The default passed is true, so the check fails unless the extra is present and false.
		assertFalse(shadowOf(moment).getResultIntent().getBooleanExtra("userChoseToLeaveMoment", true));

		// The start screen receives the moment's result as if it had come back from
		// startActivityForResult.
		shadowOf(start.get()).receiveResult(moment.getIntent(), shadowOf(moment).getResultCode(), shadowOf(moment).getResultIntent());
		ViewGroup[] offered = new ViewGroup[1];
		AppHarness.runMainUntil(() -> (offered[0] = start.get().findViewById(R.id.followMultiChannelItems)) != null);
		assertEquals(1, offered[0].getChildCount());
		assertEquals("Chess club", ((TextView) offered[0].getChildAt(0).findViewById(R.id.followChannelName)).getText().toString());
	}

	@Test
	public void sharingOnAChannelThatIsLiveTakesTheUserIntoItsMoment() throws Exception {
		phone("juan", true);
		MomentActivity moment = joinJuansMoment();
		// as the broker hands it over: ana's moment is on the channel
		start.get().getmStateManager().messageArrived("lv/school/all/state/", new MqttMessage(MqttProto.ChannelStatusProto.newBuilder()
				.setChannelId("all").setStatus(MqttProto.ChannelStatusProto.StatusType.BUSY)
				.setTimestamp(System.currentTimeMillis()).setSessionId("anas-moment").build().toByteArray()));

		moment.findViewById(R.id.invite_img_bg).performClick();
		RecyclerView[] channels = new RecyclerView[1];
		AppHarness.runMainUntil(() -> (channels[0] = moment.findViewById(R.id.all_schools_recycler)) != null && channels[0].getChildCount() > 0);
		// The first All schools row is the channel from the moments list's allSchoolChannels.
		channels[0].getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		moment.findViewById(R.id.start_tv).performClick();

		AppHarness.runMainUntil(moment::isFinishing);
		shadowOf(start.get()).receiveResult(moment.getIntent(), shadowOf(moment).getResultCode(), shadowOf(moment).getResultIntent());
		assertEquals(View.VISIBLE, start.get().findViewById(R.id.merging_moments_layout).getVisibility());
		// After two seconds of main-looper time the start screen asks for a token for ana's moment
		// under maria's username.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		String join = harness.awaitRequest("POST /secure/rest/v2/session/createtoken {\"username\":\"maria\",\"sessionId\":\"anas-moment\"");
		assertTrue(join, join.contains("anas-moment"));
	}
}
