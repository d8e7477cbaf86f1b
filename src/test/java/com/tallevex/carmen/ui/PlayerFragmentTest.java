/*
 * Robolectric tests that post the tutorial-video event on the default EventBus and find the player
 * fragment that the home screen adds under the tag player_detail. Each test waits on the main
 * looper until the player's skip view is visible, then clicks it and checks that the fragment is
 * gone. The second test also walks the activity through stop and restart, using its
 * ActivityController, before clicking skip. Every test builds a fresh AppHarness in setUp with a
 * stored account and canned backend replies, and stops it in tearDown.
 */
package com.tallevex.carmen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.tallevex.carmen.AppHarness;
import com.tallevex.carmen.R;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StartScreenActivityEvent;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {

	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		harness.serveBackendAndBilling(null);
		// The /auth reply carries only the MQTT server status, and both tests share it.
		harness.replies.put("/auth", "{\"mqttServerStatus\":\"online\"}");
		// the device plays any video, a minute long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void theCoachMarksTutorialButtonPlaysTheTutorialVideoUntilSkipped() throws Exception {
		StartScreenActivity home = AppHarness.openHome().get();

		// what the coach marks' tutorial button posts
		EventBus.getDefault().post(new StartScreenActivityEvent(LREventType.PLAY_TUTORIAL_VIDEO, null));
		// Idling the main looper runs the queued main-thread work, such as the pending fragment
		// transaction, so the lookup by tag on the next line can find the player.
		shadowOf(Looper.getMainLooper()).idle();
		PlayerFragment player = (PlayerFragment) home.getSupportFragmentManager().findFragmentByTag("player_detail");
		// The expected value is a Uri, not a String, so the argument must be parcelled under
		// CONTENT_URI_EXTRA as a Uri for the two to compare equal.
		assertEquals(Uri.parse("https://www.example/videos/tutorial.mp4"), player.getArguments().getParcelable(PlayerFragment.CONTENT_URI_EXTRA));
		View skip = player.getView().findViewById(R.id.skipTextView);
		// The skip view is not expected to be visible at once, so the test polls the main looper
		// until it is rather than asserting right after the fragment starts.
		AppHarness.runMainUntil(() -> skip.getVisibility() == View.VISIBLE);
		// The false default means a key that was never written fails this check, so starting the
		// tutorial must store the flag as true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("shownInviteVideoFUE", false));

		skip.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A null lookup after the click and a looper idle shows that skipping removed the player
		// fragment.
		assertNull(home.getSupportFragmentManager().findFragmentByTag("player_detail"));
	}

	@Test
	public void theTutorialVideoCanStillBeSkippedAfterTheUserLeavesAndReturnsToTheApp() throws Exception {
		ActivityController<StartScreenActivity> controller = AppHarness.openHome();
		StartScreenActivity home = controller.get();
		EventBus.getDefault().post(new StartScreenActivityEvent(LREventType.PLAY_TUTORIAL_VIDEO, null));
		shadowOf(Looper.getMainLooper()).idle();
		PlayerFragment player = (PlayerFragment) home.getSupportFragmentManager().findFragmentByTag("player_detail");
		View skip = player.getView().findViewById(R.id.skipTextView);
		AppHarness.runMainUntil(() -> skip.getVisibility() == View.VISIBLE);

		// Home, then back to the app while the tutorial plays
		controller.pause().stop();
		controller.restart().resume();
		// The wait is on the same view object as before, so it passes only if the fragment keeps
		// that view across the stop and shows skip again.
		AppHarness.runMainUntil(() -> skip.getVisibility() == View.VISIBLE);

		skip.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(home.getSupportFragmentManager().findFragmentByTag("player_detail"));
	}
}
