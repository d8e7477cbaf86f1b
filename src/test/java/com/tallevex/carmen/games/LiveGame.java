package com.tallevex.carmen.games;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.AppHarness;
import com.tallevex.carmen.R;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.app.Phone;
import com.tallevex.carmen.app.StartScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** maria goes live from the app's start and hosts a game there, with the others' phones in her moment. */
class LiveGame {
	final AppHarness harness = new AppHarness();
	final ActivityController<StartScreenActivity> start;
	ActivityController<MomentActivity> moment;
	final Map<String, Phone> phones = new HashMap<>();

	/** A video session of its own: those of earlier tests may still be open. */
	final String sessionId = "moment-" + UUID.randomUUID();

	LiveGame() throws Exception {
		this(null);
	}

	/** With a host, the start screen lists that host's live moment, which maria can join. */
	LiveGame(String host) throws Exception {
		AppHarness.storeAccount("+12025550100");
		if (host != null) {
			harness.replies.put("/moments/list", "{\"moments\":[{\"sessionId\":\"" + sessionId + "\",\"originatorUsername\":\"" + host
					+ "\",\"event\":0,\"timestamp\":\"2023-11-14T22:13:20.000Z\",\"mtag\":\"picnic\",\"share\":[],\"archivedVideos\":[]}]}");
			harness.replies.put("/session/createtoken", "{\"event\":0,\"sessionId\":\"" + sessionId + "\",\"token\":\""
					+ Phone.token(sessionId, "maria") + "\",\"myBenefits\":{}}");
			phones.put(host, new Phone(sessionId, host, true));
		}
		harness.serveBackendAndBilling(null);
		harness.replies.put("/auth", "{\"mqttServerStatus\":\"online\"}");
		// Animations end at once, as with animations off on the device (the game clock's colour runs
		// for the whole turn, and each frame would move the test's clock on).
		ValueAnimator.setDurationScale(0);
		// The game's sounds are 1 s long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		start = AppHarness.openHome();
	}

	/** maria closes the contacts panel and taps Go Live on the start screen; the others join her moment live. */
	MomentActivity goLive(String... others) throws Exception {
		harness.replies.put("/session", "{\"username\":\"maria\",\"mtag\":\"tag\",\"sessionId\":\"" + sessionId
				+ "\",\"sessionToken\":\"" + Phone.token(sessionId, "maria") + "\",\"mId\":\"m1\"}");
		AppHarness.touchGoLive(start.get());
		open();
		for (String other : others) {
			phones.put(other, new Phone(sessionId, other, true));
		}
		AppHarness.runMainUntil(() -> moment.get().getOpenTokSession().getParticipantsCount() == others.length
				&& phones.values().stream().allMatch(phone -> phone.others.containsKey("maria")));
		return moment.get();
	}

	/** Opens the moment screen that the start screen starts, once its video session is connected. */
	private MomentActivity open() throws InterruptedException {
		Intent[] intent = new Intent[1];
		AppHarness.runMainTasksUntil(() -> (intent[0] = shadowOf(start.get()).getNextStartedActivity()) != null
				&& intent[0].getComponent().getClassName().equals(MomentActivity.class.getName()));
		moment = Robolectric.buildActivity(MomentActivity.class, intent[0]).setup();
		AppHarness.runMainUntil(() -> moment.get().getOpenTokSession() != null && moment.get().getOpenTokSession().isSessionConnected()
				&& !moment.get().findViewById(R.id.moment_join_layout).isShown()
				&& phones.values().stream().allMatch(phone -> phone.others.containsKey("maria")));
		return moment.get();
	}

	/** The live moment of that host's phone, which maria taps in the start screen's list and joins. */
	MomentActivity join() throws Exception {
		RecyclerView[] live = new RecyclerView[1];
		AppHarness.runMainUntil(() -> (live[0] = start.get().findViewById(R.id.rvLive)) != null && live[0].getChildCount() > 0);
		live[0].getChildAt(0).performClick();
		return open();
	}

	/** maria picks the game in that row of her moment's game list, then sends her invitations. */
	void pickGame(int row) {
		RecyclerView list = moment.get().findViewById(R.id.game_list);
		list.scrollToPosition(row);
		settle();
		AppHarness.touch(list.findViewHolderForAdapterPosition(row).itemView);
		settle();
		tap(R.id.start_tv);
	}

	/** Where the view stands on the moment screen, laid out. */
	private Rect rect(int id) {
		View view = moment.get().findViewById(id);
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}

	/** The game's views lie below the round label, shown as in a game, and above the moment's bottom bar. */
	void assertBelowRoundAboveBar(int... ids) {
		Rect round = rect(R.id.round_info_textview), bar = rect(R.id.sound_img_bg);
		assertTrue(moment.get().findViewById(R.id.round_info_textview).isShown());
		for (int id : ids) {
			Rect view = rect(id);
			assertTrue(view + " round " + round + " bar " + bar, view.top >= round.bottom && view.bottom <= bar.top);
		}
	}

	/** maria touches that control of her moment. */
	void tap(int id) {
		AppHarness.touch(moment.get().findViewById(id));
		settle();
	}

	/** maria rates the turn: a touch on the rating bar shows its Send button, then she slides it to the rating and sends it. */
	void rate(int rating) {
		tap(R.id.vote_seekbar);
		((SeekBar) moment.get().findViewById(R.id.vote_seekbar)).setProgress(rating);
		tap(R.id.header_send_btn);
	}

	/** A phone sends a signal as the app does (no data without text), to maria or to everyone. */
	static void send(Phone phone, String type, String text, boolean toMaria) {
		if (text == null) {
			if (toMaria) {
				phone.sendSignal(type, null, phone.others.get("maria"));
			} else {
				phone.sendSignal(type, null);
			}
		} else if (toMaria) {
			phone.signalTo("maria", type, text);
		} else {
			phone.signal(type, text);
		}
		settle();
	}

	/** The data of every signal of that type that reached the phone. */
	static List<String> all(Phone phone, String type) {
		List<String> found = new ArrayList<>();
		for (String signal : phone.signals) {
			if (signal.startsWith(type + " ")) {
				found.add(signal.substring(type.length() + 1));
			}
		}
		return found;
	}

	static String last(Phone phone, String type) {
		List<String> found = all(phone, type);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/** Runs what is due now on the main thread. */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the main thread's clock, a tenth of a second at a time, until the condition holds. */
	static void until(BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i > 1200) {
				throw new AssertionError("not within 2 minutes");
			}
			idle(Duration.ofMillis(100));
		}
	}

	static void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	void close() {
		harness.close(start, moment, phones.values());
	}
}
