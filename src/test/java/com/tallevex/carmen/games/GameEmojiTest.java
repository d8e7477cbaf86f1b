/*
 * Tests the emoji game two ways. The first wires a host session to the game through a proxy
 * listener, feeds the game four guesses and checks the scores, the emoji shown on a player's slide
 * and the answers echoed back to everyone. The second joins a live moment where juan plays another
 * phone and walks a turn from its data to the ready tap. The field game must be set before any
 * guess is checked, because the proxy calls it.
 */
package com.tallevex.carmen.games;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opentok.android.Session;
import com.tallevex.carmen.R;

import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.app.Phone;
import com.tallevex.carmen.backend.OpentokSessionUiListener;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.GameEmojiData;
import com.tallevex.carmen.data.GameUserPointsData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.data.MomentRole;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.session.TalleVexSubscriber;
import com.tallevex.carmen.utils.MomentSessionInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameEmojiTest {

	/**
	 * Each checked answer the session echoes, as name, emoji and verdict joined by γ, in the order
	 * they arrive.
	 */
	private final List<String> shownAnswers = new ArrayList<>();
	private GameEmoji game;
	/**
	 * Set only by the second test, so tearDown skips it when it is null.
	 */
	private LiveGame live;

	@After
	public void tearDown() {
		if (live != null) {
			live.close();
		}
	}

	/** The host's session; its signals come back to it, and the app hands the game ones to the game. */
	private OpenTokSession hostSession() {
		// Same shape as Phone.token, with maria leading the connection data, so the session sees
		// itself as maria.
		String token = "T1==" + Base64.encodeToString("partner_id=1&sig=0:session_id=moment-1&connection_data=maria%CE%B3android"
				.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		MomentInvitationInfo invitation = new MomentInvitationInfo(new MomentSessionInfo("key", "moment-1", token),
				new ContactData("maria"), "tag", 0, "", new ArrayList<String>(), "", 0, false);
		OpenTokSession session = new OpenTokSession(RuntimeEnvironment.getApplication(), invitation, MomentRole.HOST,
				false, new Session.SessionOptions() {
				});
		// The proxy stands in for the moment screen: it forwards the two game callbacks to the
		// game, hands back a main-looper Handler for getHandler and returns null for every other
		// method.
		session.setOpentokSessionUiListener((OpentokSessionUiListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { OpentokSessionUiListener.class }, (proxy, method, args) -> {
					// What StateManager and MomentActivity pass on to the game.
					if (method.getName().equals("onGameEmojiShowAnswer")) {
						// The callback's arguments are joined with γ into the single string the
						// game's methods parse, for example dan, the emoji and false.
						shownAnswers.add(args[0] + "\u03b3" + args[1] + "\u03b3" + args[2]);
						game.onGameEmojiShowAnswer(args[0] + "\u03b3" + args[1] + "\u03b3" + args[2]);
					} else if (method.getName().equals("onGameEmojiCheckAnswer")) {
						game.onGameEmojiCheckAnswer(args[0] + "\u03b3" + args[1]);
					}
					return method.getName().equals("getHandler") ? new Handler(Looper.getMainLooper()) : null;
				}));
		session.connect();
		return session;
	}

	/**
	 * Lists each player as name=total, space-separated, in getPointScores order, so the assertion
	 * also fixes the ranking.
	 */
	private String points() {
		StringBuilder text = new StringBuilder();
		for (GameUserPointsData user : game.gameResultsData.getPointScores()) {
			text.append(user.getUsername()).append('=').append(user.getTotalScore()).append(' ');
		}
		return text.toString().trim();
	}

	@Test
	public void theHostScoresGuessesOfTheEmojiAndEveryoneSeesThem() throws Exception {
		AppHarness.storeAccount("+12025550100");
		// The game's sounds are 1 s long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		MomentActivity activity = Robolectric.buildActivity(MomentActivity.class).get();
		ViewGroup liveView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.moment_full_view, null);
		// The moment screen hands the session its view ports, own preview first.
		ArrayList<ViewGroup> viewPorts = new ArrayList<>();
		for (int id : new int[] { R.id.previewUserContainer, R.id.interlocutorSubscriberViewContainer1,
				R.id.interlocutorSubscriberViewContainer2, R.id.interlocutorSubscriberViewContainer3,
				R.id.interlocutorSubscriberViewContainer4, R.id.interlocutorSubscriberViewContainer5,
				R.id.interlocutorSubscriberViewContainer6 }) {
			viewPorts.add((ViewGroup) liveView.findViewById(id));
		}
		OpenTokSession session = hostSession();
		session.registerViewPorts(viewPorts);
		// ion watches in the last view port.
		TalleVexSubscriber ion = new TalleVexSubscriber(activity, null, 6);
		ion.setName("ion");
		ArrayList<Object> players = new ArrayList<>();
		players.add(ion);
		game = new GameEmoji(activity, activity, session, true, (ViewGroup) liveView.findViewById(R.id.game_container),
				liveView, players);
		game.setNextRoundData(new GameEmojiData("grin", "\uD83D\uDE00", 20, "ana"));

		// Two guesses per player, each name γ emoji; the round's emoji (set just above) matches
		// only ion's first guess and dan's second.
		game.onGameEmojiCheckAnswer("dan\u03b3\uD83D\uDE22");
		game.onGameEmojiCheckAnswer("ion\u03b3\uD83D\uDE00");
		game.onGameEmojiCheckAnswer("dan\u03b3\uD83D\uDE00");
		game.onGameEmojiCheckAnswer("ion\u03b3\uD83D\uDE2D");
		// Runs the work posted to the main looper, including the signal echoes, before anything is
		// asserted.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("dan=10 ion=9", points());
		// ion's last answer is on the slide over ion's video.
		assertEquals("\uD83D\uDE2D", ((TextView) liveView.findViewById(R.id.live_viewport_user_emoji_content_6)
				.findViewById(R.id.tv_emoji_slide_content)).getText().toString());
		// Each guess is echoed with its verdict in the order it was checked: true only for the two
		// that matched the round's emoji.
		assertEquals("[dan\u03b3\uD83D\uDE22\u03b3false, ion\u03b3\uD83D\uDE00\u03b3true, dan\u03b3\uD83D\uDE00\u03b3true, "
				+ "ion\u03b3\uD83D\uDE2D\u03b3false]", shownAnswers.toString());
	}

	@Test
	public void theGuestWhoseTurnItIsStartsItWithReady() throws Exception {
		live = new LiveGame("juan");
		MomentActivity moment = live.join();
		Phone juan = live.phones.get("juan");
		// The game start names the emoji game and false, and comes from juan's phone.
		LiveGame.send(juan, "game_start", "emoji\u03b3false", false);
		live.tap(R.id.game_continue_tv);
		// Turn data as maria, the word, its emoji and 20, joined by γ; it brings up the get-ready
		// screen checked below.
		LiveGame.send(juan, "game_emoji_turn_data", "maria\u03b3cat\u03b3\uD83D\uDC31\u03b320", false);
		assertEquals("Get ready to imitate an emoji", ((TextView) moment.findViewById(R.id.next_challenge_description)).getText().toString());

		live.tap(R.id.next_challenge_next_btn);
		// Tapping ready sends game_turn_started with empty text, which juan's phone records.
		assertEquals("", LiveGame.last(juan, "game_turn_started"));
	}
}
