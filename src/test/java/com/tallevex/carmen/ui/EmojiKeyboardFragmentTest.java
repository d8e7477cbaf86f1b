/*
 * Goes live from the home screen into a moment and exercises the emoji keyboard fragment inside
 * it. Setup stores an account and serves replies for login and for the session request, whose
 * token carries the user name in its connection data, so going live can reach the moment screen.
 * The test checks that backspace removes a whole emoji, a surrogate pair, from the chat field, and
 * that tapping a grid item hides the emoji container.
 */
package com.tallevex.carmen.ui;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;

import com.tallevex.carmen.R;

import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.app.StartScreenActivity;

import io.github.rockerhieu.emojicon.EmojiconEditText;
import io.github.rockerhieu.emojicon.emoji.Emojicon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EmojiKeyboardFragmentTest {

	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		harness.serveBackendAndBilling(null);
		harness.replies.put("/auth", "{\"mqttServerStatus\":\"online\"}");
		harness.replies.put("/session", "{\"username\":\"maria\",\"mtag\":\"tag\",\"sessionId\":\"moment-1\",\"sessionToken\":\"T1=="
				+ Base64.encodeToString("partner_id=1&sig=0:session_id=moment-1&connection_data=maria%CE%B3android"
						.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\",\"mId\":\"m1\"}");
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** The user goes live; the moment screen puts the emoji keyboard in place while it is hidden. */
	private ActivityController<MomentActivity> liveMoment() throws InterruptedException {
		StartScreenActivity start = AppHarness.openHome().get();
		start.goLive(MomentActivity.TypeOfMoment.NORMAL, "");
		Intent[] moment = new Intent[1];
		// The started activities are polled until one targets MomentActivity. The one-slot array
		// carries that intent out of the lambda.
		AppHarness.runMainUntil(() -> (moment[0] = shadowOf(start).getNextStartedActivity()) != null
				&& moment[0].getComponent().getClassName().equals(MomentActivity.class.getName()));
		// Robolectric only records started activities, so the moment screen is built from the
		// recorded intent and taken through setup here.
		return Robolectric.buildActivity(MomentActivity.class, moment[0]).setup();
	}

	@Test
	public void theKeyboardsBackspaceTakesAWholeEmojiOutOfTheChatFieldAndATappedEmojiClosesIt() throws Exception {
		ActivityController<MomentActivity> controller = liveMoment();
		MomentActivity moment = controller.get();
		EmojiKeyboardFragment keyboard = (EmojiKeyboardFragment) moment.getSupportFragmentManager()
				.findFragmentById(R.id.emojicons_fragment_container);
		// The host's chat opens once a game runs; the game turns it on through its listener.
		moment.setChatEnabled(true);
		EmojiconEditText chat = moment.findViewById(R.id.chat_input_edittext);
		// The text ends in one emoji written as two UTF-16 chars. The cursor is put at the end, so
		// backspace acts on that emoji.
		chat.setText("hi \uD83D\uDE00");
		chat.setSelection(chat.length());

		keyboard.getView().findViewById(R.id.emoji_keyboard_backspace).performClick();
		assertEquals("hi ", chat.getText().toString());

		// The container is made visible first, so the tap can be seen to hide it.
		moment.findViewById(R.id.emojicons).setVisibility(View.VISIBLE);
		GridView grid = keyboard.getView().findViewById(R.id.Emoji_GridView);
		// Position and id 3 pick one item of the emoji grid.
		grid.performItemClick(null, 3, 3);
		assertEquals(View.GONE, moment.findViewById(R.id.emojicons).getVisibility());
		// The activity is taken through pause, stop and destroy before teardown stops the harness.
		controller.pause().stop().destroy();
	}
}
