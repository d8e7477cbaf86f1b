package com.tallevex.carmen.ui;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import com.tallevex.carmen.R;

import io.github.rockerhieu.emojicon.EmojiconEditText;
import io.github.rockerhieu.emojicon.emoji.Emojicon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmojiKeyboardFragmentTest {

	/** Stands where MomentActivity stands: it holds the chat field and answers the keyboard's keys. */
	public static class Host extends FragmentActivity implements EmojiKeyboardGridFragment.OnEmojiconClickedListener,
			EmojiKeyboardFragment.OnEmojiconBackspaceClickedListener, EmojiKeyboardFragment.OnEmojiconSendClickedListener,
			EmojiKeyboardFragment.OnEmojiShowKeyboardListener {
		EmojiconEditText chatInput;
		final List<String> calls = new ArrayList<>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			chatInput = new EmojiconEditText(this);
			setContentView(chatInput);
		}

		@Override
		public void onEmojiconClicked(Emojicon emojicon) {
			calls.add("emoji " + emojicon.getEmoji());
			chatInput.append(emojicon.getEmoji());
		}

		@Override
		public void onEmojiconBackspaceClicked(View v) {
			EmojiKeyboardFragment.backspace(chatInput);
		}

		@Override
		public void onEmojiconSendClicked() {
			calls.add("send");
		}

		@Override
		public void onEmojiShowKeyboard() {
			calls.add("show keyboard");
		}

		@Override
		public void onEmojiHideKeyboard() {
			calls.add("hide keyboard");
		}
	}

	@Test
	public void aTappedEmojiReachesTheHostAndBackspaceTakesItOutAgain() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		EmojiKeyboardFragment keyboard = EmojiKeyboardFragment.newInstance(false);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, keyboard).commitNow();
		ShadowLooper.idleMainLooper();
		host.chatInput.setText("hi");
		host.chatInput.setSelection(2);

		GridView grid = keyboard.getView().findViewById(R.id.Emoji_GridView);
		Emojicon first = (Emojicon) grid.getAdapter().getItem(0);
		grid.performItemClick(null, 0, 0);
		assertEquals("emoji " + first.getEmoji(), host.calls.get(0));
		assertEquals("hi" + first.getEmoji(), host.chatInput.getText().toString());

		keyboard.getView().findViewById(R.id.emoji_keyboard_backspace).performClick();
		assertEquals("hi", host.chatInput.getText().toString());

		keyboard.getView().findViewById(R.id.emoji_keyboard_send).performClick();
		keyboard.getView().findViewById(R.id.emoji_keyboard_show_keyboard).performClick();
		keyboard.getView().findViewById(R.id.emoji_keyboard_hide).performClick();
		assertEquals("[emoji " + first.getEmoji() + ", send, show keyboard, hide keyboard]", host.calls.toString());
	}
}
