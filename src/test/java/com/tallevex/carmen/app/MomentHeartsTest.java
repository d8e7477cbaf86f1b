/*
 * Tests hearts inside a joined moment without a real backend: the AppHarness answers each path
 * from a table of canned replies, giving the user 1200 hearts, one live moment of juan's, two
 * sounds (one free, fireworks at 500 hearts) and a video token for that moment. setUp waits until
 * the app has applied the sounds and the heart count, then adds a Phone for juan as the moment's
 * live participant. joinJuansMoment taps that moment and waits for the video session to connect;
 * fireworksOffer opens the sound bar and picks the locked sound; fireworks steps the main looper
 * to catch a milestone animation. The unlock tests check the shop request and the app's state
 * afterwards, and the count test feeds like-count signals from juan.
 */
package com.tallevex.carmen.app;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** What maria's hearts do in juan's moment: they unlock a sound, and the moment's count sets off fireworks. */
@RunWith(RobolectricTestRunner.class)
public class MomentHeartsTest {

	private AppHarness harness;
	private ActivityController<StartScreenActivity> start;
	private ActivityController<MomentActivity> moment;
	/**
	 * Juan's simulated phone records the signals it receives, which the tests read back.
	 */
	private Phone juan;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		harness.serveBackendAndBilling(null);
		harness.replies.put("/auth", "{\"mqttServerStatus\":\"online\"}");
		// 1200 is the starting balance the unlock test spends from and the failure test expects
		// unchanged.
		harness.replies.put("/updateaccount", "{\"heartsCount\":1200}");
		harness.replies.put("/moments/list", "{\"moments\":[{\"sessionId\":\"juans-moment\",\"originatorUsername\":\"juan\",\"event\":0,"
				+ "\"timestamp\":\"2023-11-14T22:13:20.000Z\",\"mtag\":\"picnic\",\"share\":[],\"archivedVideos\":[]}]}");
		// Fireworks is second in this list and costs 500 hearts; the tests reach it as child 1 of
		// the sound bar.
		harness.replies.put("/sound/list", "{\"sounds\":[{\"soundName\":\"kisses\",\"numberOfHearts\":0,\"productId\":\"p1\"},"
				+ "{\"soundName\":\"fireworks\",\"numberOfHearts\":500,\"description\":\"Boom\",\"productId\":\"p2\"}]}");
		// The token is made for maria in juans-moment, so the app joins that moment as maria.
		harness.replies.put("/session/createtoken", "{\"event\":0,\"sessionId\":\"juans-moment\",\"token\":\""
				+ Phone.token("juans-moment", "maria") + "\",\"myBenefits\":{}}");
		// maria is signed in to the app's sign-in service, which gives her an ID token for the shop
		System.setProperty("firebase.auth.uid", "maria-uid");
		System.setProperty("firebase.auth.idToken", "maria-token");
		start = AppHarness.openHome();
		// Waits until both the /sound/list and /updateaccount replies are applied, so every test
		// starts with the sounds and 1200 hearts loaded.
		AppHarness.runMainUntil(() -> CarmenApp.getSoundsList().size() == 2 && CarmenApp.getUserAvailableHearts() == 1200);
		// Joins the same session id the canned replies use, as a live participant.
		juan = new Phone("juans-moment", "juan", true);
	}

	@After
	public void tearDown() {
		// Cleared so the signed-in user set in setUp does not leak into later tests.
		System.clearProperty("firebase.auth.uid");
		System.clearProperty("firebase.auth.idToken");
		harness.close(start, moment, Collections.singletonList(juan));
	}

	/** Taps juan's live moment on the start screen and opens the moment screen the app starts. */
	private MomentActivity joinJuansMoment() throws InterruptedException {
		RecyclerView[] live = new RecyclerView[1];
		// The live list fills asynchronously; the array keeps the view found by the last poll.
		AppHarness.runMainUntil(() -> (live[0] = start.get().findViewById(R.id.rvLive)) != null && live[0].getChildCount() > 0);
		// The first row is juan's moment, the only one /moments/list returns.
		live[0].getChildAt(0).performClick();
		Intent[] next = new Intent[1];
		AppHarness.runMainTasksUntil(() -> (next[0] = shadowOf(start.get()).getNextStartedActivity()) != null
				&& next[0].getComponent().getClassName().equals(MomentActivity.class.getName()));
		moment = Robolectric.buildActivity(MomentActivity.class, next[0]).setup();
		// Waits for a connected session so signals from juan's Phone reach the screen.
		AppHarness.runMainUntil(() -> moment.get().getOpenTokSession() != null && moment.get().getOpenTokSession().isSessionConnected());
		return moment.get();
	}

	/** The sounds bar, and the fireworks sound (500 hearts, locked) tapped in it. */
	private static TextView fireworksOffer(MomentActivity moment) throws InterruptedException {
		// Opening the sound bar fills its list; the wait for more than one child makes child 1,
		// the second sound listed, available.
		moment.findViewById(R.id.sound_img_bg).performClick();
		RecyclerView sounds = moment.findViewById(R.id.sounds_recycler);
		AppHarness.runMainUntil(() -> sounds.getChildCount() > 1);
		sounds.getChildAt(1).findViewById(R.id.sound_item_button).performClick();
		// The buy button of the unlock panel that tapping a locked sound shows.
		return moment.findViewById(R.id.item_buy_button);
	}

	@Test
	public void aLockedSoundIsUnlockedWithTheUsersHeartsAndThenPlayedForEveryone() throws Exception {
		// The shop's reply: 500 hearts spent out of a count of 1200.
		harness.replies.put("/shop/sound", "{\"heartsCount\":1200,\"heartsSpentCount\":500,\"productId\":\"p2\"}");
		MomentActivity moment = joinJuansMoment();

		TextView use = fireworksOffer(moment);
		// The button shows the price from /sound/list, 500, followed by a heart sign.
		assertEquals("USE (500\u2665)", use.getText().toString());
		use.performClick();

		String unlock = harness.awaitRequest("POST /secure/rest/v1/shop/sound");
		// The unlock request carries the ID token set as a system property and the sound's product
		// id p2.
		assertTrue(unlock, unlock.contains("\"token\":\"maria-token\"") && unlock.contains("\"productId\":\"p2\""));
		// the confirmation (with its confetti)
		TextView name = moment.findViewById(R.id.item_name);
		AppHarness.runMainUntil(() -> name.getText().toString().equals(moment.getString(R.string.item_purchased).toUpperCase()));
		assertTrue(CarmenApp.getSoundsList().get(1).isOwned());
		// 700 is the reply's heartsCount 1200 less its heartsSpentCount 500.
		assertEquals(700, CarmenApp.getUserAvailableHearts());
		// then the sound goes to the host, who plays it for everyone
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		AppHarness.runMainUntil(() -> juan.signals.contains("play_sound fireworks"));
		// The unlock panel is gone once the sound has gone out.
		assertEquals(View.GONE, moment.findViewById(R.id.unlock_item_view).getVisibility());
	}

	@Test
	public void aSoundTheServerDoesNotUnlockStaysLockedAndTheUserIsTold() throws Exception {
		MomentActivity moment = joinJuansMoment();
		// Set after joining, so only the unlock request fails; from here the harness answers every
		// request with 500.
		harness.status = 500;

		fireworksOffer(moment).performClick();

		harness.awaitRequest("POST /secure/rest/v1/shop/sound");
		// The failure is reported as a toast with the username_submit_error string.
		AppHarness.runMainUntil(() -> moment.getString(R.string.username_submit_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, moment.findViewById(R.id.unlock_item_view).getVisibility());
		assertFalse(CarmenApp.getSoundsList().get(1).isOwned());
		// No hearts are taken: the balance stays at the 1200 from setUp.
		assertEquals(1200, CarmenApp.getUserAvailableHearts());
	}

	/** The caption of the fireworks that go up over the moment ("" if none within 4 s), once the show has ended. */
	private static String fireworks(MomentActivity moment) {
		// Forty steps of 100 ms make the 4 s window; the first step that finds the caption visible
		// returns it.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			TextView caption = moment.findViewById(R.id.textHeartsAnimation);
			if (caption != null && caption.getVisibility() == View.VISIBLE) {
				// Ten more seconds let the show finish, so the next call does not find this
				// caption still visible.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
				return caption.getText().toString();
			}
		}
		return "";
	}

	@Test
	public void theMomentsHeartsPassingOneFiveAndTenThousandSetOffFireworks() throws Exception {
		MomentActivity moment = joinJuansMoment();
		TextView hearts = moment.findViewById(R.id.hearts_count_tv);

		// 999 is under the first mark of 1000, so only the count changes and no fireworks go up.
		juan.signal("moment_like_count", "999");
		AppHarness.runMainUntil(() -> hearts.getText().toString().equals("999"));
		assertEquals("", fireworks(moment));
		juan.signal("moment_like_count", "4999");
		// Going from 999 to 4999 passes only the 1000 mark, so the caption reads 1000, not 4999.
		assertEquals("1000", fireworks(moment));
		juan.signal("moment_like_count", "5001");
		// 5001 passes the next mark, 5000.
		assertEquals("5000", fireworks(moment));
		juan.signal("moment_like_count", "10000");
		// A count of exactly 10000 reaches the mark and still sets off fireworks.
		assertEquals("10000", fireworks(moment));
	}
}
