package com.tallevex.carmen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.tallevex.carmen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestSchoolFragmentTest {

	public static class Host extends FragmentActivity implements RequestSchoolFragment.OnSchoolRequestInteractionListener {
		final List<String> requests = new ArrayList<>();

		@Override
		public void onAddSchoolDataInput(String schoolName, String city, String region, String description) {
			requests.add(schoolName + "|" + city + "|" + region + "|" + description);
		}
	}

	private static void type(RequestSchoolFragment form, int id, String text) {
		((EditText) form.getView().findViewById(id)).setText(text);
	}

	@Test
	public void theFormHandsItsFourTextsToTheHostAndCanBeSentAgainAfterAFailure() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		RequestSchoolFragment form = RequestSchoolFragment.newInstance();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();

		type(form, R.id.request_school_city_et, "Cluj");
		form.getView().findViewById(R.id.request_school_submit_tv).performClick();
		assertTrue(host.requests.isEmpty());

		type(form, R.id.request_school_name_et, " Liceul Avram Iancu ");
		type(form, R.id.request_school_region_et, "CJ");
		type(form, R.id.request_school_description_et, "near the park");
		form.getView().findViewById(R.id.request_school_submit_tv).performClick();
		assertEquals("[Liceul Avram Iancu|Cluj|CJ|near the park]", host.requests.toString());
		assertFalse(form.getView().findViewById(R.id.request_school_submit_tv).isEnabled());

		form.onAddSchoolFail();
		assertTrue(form.getView().findViewById(R.id.request_school_submit_tv).isEnabled());
	}
}
