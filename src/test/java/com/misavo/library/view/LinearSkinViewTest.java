/*
 * Tests LinearSkinView's control bar against publisher copy with placeholders and a fake adapter
 * whose features each test chooses. Clicks are recorded in a list. Each test calls show and then
 * enableFeatures before reading the bar. The helpers take the bar as the skin's first child and
 * the countdown text as the bar's first child.
 */
package com.misavo.library.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misavo.library.adapters.AbstractAdapter;
import com.misavo.library.adapters.AdapterFeature;
import com.misavo.library.config.PublisherData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinearSkinViewTest {

	private LinearSkinView skin;
	private PublisherData publisher;
	/**
	 * JUnit creates a new instance for each test, so this list starts empty every time.
	 */
	private final List<String> clicked = new ArrayList<String>();

	@Before
	public void setUp() {
		publisher = new PublisherData();
		// The placeholders are filled from setAdCounts(1, 3), which gives "Ad 1 of 3".
		publisher.skinCopy.adCountLabel = "Ad {ADINDEX} of {ADSTOTAL}";
		publisher.skinCopy.countdownLabel = "{COUNTDOWNTIME}";
		publisher.skinCopy.clickThruLabel = "Learn more";

		skin = new LinearSkinView(RuntimeEnvironment.getApplication());
		skin.setPublisherData(publisher);
		skin.setAdCounts(1, 3);
		skin.setClickThrough("https://example.com/ad", url -> clicked.add(url));
	}

	/**
	 * The adapter reports only the listed features; with none listed, the bar is expected to stay
	 * hidden.
	 */
	private static AbstractAdapter supporting(final AdapterFeature... features) {
		return new AbstractAdapter() {
			@Override
			public boolean supportsFeature(AdapterFeature feature) {
				return java.util.Arrays.asList(features).contains(feature);
			}
		};
	}

	private View bar() {
		return skin.getChildAt(0);
	}

	private String countdown() {
		return ((TextView) ((ViewGroup) bar()).getChildAt(0)).getText().toString();
	}

	@Test
	public void countsDownToItsLastSecond() {
		skin.show(supporting(AdapterFeature.COUNTDOWN, AdapterFeature.CLICK_BTN));
		skin.enableFeatures();

		skin.updateCountdown(65, 65);
		assertEquals("Ad 1 of 3 1:05", countdown());
		// 9.2 seconds shows 0:10, so the remaining time is rounded up to the whole second.
		skin.updateCountdown(9.2, 65);
		assertEquals("Ad 1 of 3 0:10", countdown());
		skin.updateCountdown(0.3, 65);
		assertEquals("Ad 1 of 3 0:01", countdown());
		// At 0 the label still reads 0:01, so the countdown never shows less than one second.
		skin.updateCountdown(0, 65);
		assertEquals("Ad 1 of 3 0:01", countdown());
	}

	@Test
	public void clickButtonPassesTheUrlToTheHandler() {
		skin.show(supporting(AdapterFeature.COUNTDOWN, AdapterFeature.CLICK_BTN));
		skin.enableFeatures();

		assertEquals(View.VISIBLE, skin.clickButton.getVisibility());
		assertEquals("Learn more", skin.clickButton.getText().toString());
		assertTrue(skin.clickButton.performClick());
		assertEquals(java.util.Collections.singletonList("https://example.com/ad"), clicked);

		skin.reset();
		// After reset the button has no click listener left, so performClick returns false.
		assertFalse(skin.clickButton.performClick());
	}

	@Test
	public void keepsTheBarHiddenWhenTheAdapterSupportsNoFeature() {
		skin.show(supporting());
		skin.enableFeatures();
		skin.updateCountdown(5, 65);

		assertEquals(View.VISIBLE, skin.getVisibility());
		assertEquals(View.GONE, bar().getVisibility());
		// Without the COUNTDOWN feature, updateCountdown leaves the text empty while the skin
		// itself stays visible.
		assertEquals("", countdown());
	}
}
