/*
 * A Robolectric test that hosts PreferredLanguagesFragment alone in a bare FragmentActivity, with
 * a canned /language/list reply of three entries. The tapRow helper taps list rows, and after each
 * tap the preferred helper reads back the stored language codes. The test ends by destroying the
 * activity and waiting for the POST to the registration path, which must carry the final choice.
 */
package com.tallevex.carmen.ui;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.provider.LRProviderPreferredLangUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PreferredLanguagesFragmentTest {

	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/**
	 * The codes are sorted so the string checks do not depend on the provider's order; en and ro
	 * give [en, ro] whichever was stored first.
	 */
	private static ArrayList<String> preferred(FragmentActivity context) {
		ArrayList<String> codes = LRProviderPreferredLangUtils.getAllPreferredLanguageCodesList(context);
		Collections.sort(codes);
		return codes;
	}

	/** Lets the loader deliver the table as it is now, then taps the row of that position. */
	private static void tapRow(RecyclerView list, int position) throws InterruptedException {
		// Ten rounds of a 20 ms sleep and a looper idle give about 200 ms for work off the main
		// thread to post its result, and for the main thread to handle it, before the tap.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// The list is measured and laid out by hand at 480 by 800 so it binds view holders;
		// without a layout, findViewHolderForAdapterPosition finds none and the click line throws.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.language_root_layout).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theServersLanguagesAreToggledButTheLastPreferredOneStaysAndTheChoiceIsSentOnLeaving() throws Exception {
		// The xx entry has no nativeName, and the count of three awaited below leaves no row for
		// it.
		harness.replies.put("/language/list", "{\"version\":3,\"languages\":[{\"code\":\"ro\",\"nativeName\":\"Română\"},"
				+ "{\"code\":\"en\",\"nativeName\":\"English\"},{\"code\":\"xx\"}]}");
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity host = controller.get();
		PreferredLanguagesFragment screen = new PreferredLanguagesFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
		RecyclerView list = screen.getView().findViewById(R.id.preferredLanguagesRecyclerView);
		// the list the screen asks for, rows sorted by name (English, Română) and a footer
		AppHarness.runMainUntil(() -> list.getAdapter().getItemCount() == 3);

		// In name order, position 0 is English and position 1 is Română. The taps add en, add ro
		// and remove en. The fourth tap, on ro, leaves [ro], because the last preferred language
		// is not removed.
		tapRow(list, 0);
		assertEquals("[en]", preferred(host).toString());
		tapRow(list, 1);
		assertEquals("[en, ro]", preferred(host).toString());
		tapRow(list, 0);
		assertEquals("[ro]", preferred(host).toString());
		tapRow(list, 1);
		assertEquals("[ro]", preferred(host).toString());
		// A language that is not preferred still shows its name, without the mark.
		View english = list.findViewHolderForAdapterPosition(0).itemView;
		assertTrue(english.findViewById(R.id.language_name).isShown());
		assertFalse(english.findViewById(R.id.language_selection_root_layout).isShown());

		// The POST is awaited only after destroy; the trailing space keeps a longer path that
		// begins with /reg from matching.
		controller.pause().stop().destroy();
		String sent = harness.awaitRequest("POST /secure/rest/v1/reg ");
		// The body must name the account's username and exactly the one remaining language.
		assertTrue(sent, sent.contains("\"uname\":\"maria\"") && sent.contains("\"languages\":[\"ro\"]"));
	}
}
