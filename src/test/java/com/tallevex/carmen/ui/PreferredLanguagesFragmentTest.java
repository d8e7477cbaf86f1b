package com.tallevex.carmen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.data.LRLanguageData;
import com.tallevex.carmen.provider.LRProviderPreferredLangUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PreferredLanguagesFragmentTest {

	private static void language(FragmentActivity context, String code, String name, LRLanguageData.LangPreference preference) {
		LRLanguageData data = new LRLanguageData();
		data.setLanguageCode(code);
		data.setLanguageName(name);
		data.setPreference(preference.ordinal());
		LRProviderPreferredLangUtils.saveInitialPreferredLanguage(context, data);
	}

	private static ArrayList<String> preferred(FragmentActivity context) {
		ArrayList<String> codes = LRProviderPreferredLangUtils.getAllPreferredLanguageCodesList(context);
		Collections.sort(codes);
		return codes;
	}

	/** Lets the loader deliver the table as it is now, then taps the row of that position. */
	private static void tapRow(RecyclerView list, int position) throws InterruptedException {
		for (int i = 0; i < 100 && (i < 10 || list.getAdapter().getItemCount() < 3); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.language_root_layout).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void tappingALanguageTogglesItButTheLastPreferredOneStays() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		language(host, "en", "English", LRLanguageData.LangPreference.PREFERRED);
		language(host, "ro", "Română", LRLanguageData.LangPreference.DEFAULT);

		PreferredLanguagesFragment screen = new PreferredLanguagesFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
		RecyclerView list = screen.getView().findViewById(R.id.preferredLanguagesRecyclerView);

		tapRow(list, 1); // rows sorted by name: English, Română
		assertEquals("[en, ro]", preferred(host).toString());
		tapRow(list, 0);
		assertEquals("[ro]", preferred(host).toString());
		tapRow(list, 1);
		assertEquals("[ro]", preferred(host).toString());
		// A language that is not preferred still shows its name, without the mark.
		View english = list.findViewHolderForAdapterPosition(0).itemView;
		assertTrue(english.findViewById(R.id.language_name).isShown());
		assertFalse(english.findViewById(R.id.language_selection_root_layout).isShown());
	}
}
