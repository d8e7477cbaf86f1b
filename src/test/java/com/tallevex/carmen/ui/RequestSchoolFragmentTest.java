package com.tallevex.carmen.ui;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;

import com.tallevex.carmen.app.PhoneNumberActivity;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.data.SchoolData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestSchoolFragmentTest {

	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		harness.serveBackendAndBilling(null);
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	private static void type(RequestSchoolFragment form, int id, String text) {
		((EditText) form.getView().findViewById(id)).setText(text);
	}

	@Test
	public void theFormFromTheStartScreenLeadsOnToTheGradesAndReopensAfterAFailure() throws Exception {
		// The user picked friends for a school request earlier; the start screen offers to add the school.
		PreferenceManager.getDefaultSharedPreferences(CarmenApp.getContext()).edit()
				.putBoolean("school_request_pending_unlock", true).commit();
		PhoneNumberActivity launcher = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class, next).setup().get();

		activity.findViewById(R.id.add_school_button).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		RequestSchoolFragment form = (RequestSchoolFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("request_school_fragment");

		type(form, R.id.request_school_city_et, "Cluj");
		form.getView().findViewById(R.id.request_school_submit_tv).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("choose_grade_fragment"));

		type(form, R.id.request_school_name_et, " Liceul Avram Iancu ");
		type(form, R.id.request_school_region_et, "CJ");
		form.getView().findViewById(R.id.request_school_submit_tv).performClick();
		assertFalse(form.getView().findViewById(R.id.request_school_submit_tv).isEnabled());
		form.onAddSchoolFail();
		assertTrue(form.getView().findViewById(R.id.request_school_submit_tv).isEnabled());

		activity.getSupportFragmentManager().executePendingTransactions();
		ChooseGradeFragment grades = (ChooseGradeFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("choose_grade_fragment");
		assertEquals("Liceul Avram Iancu", ((SchoolData) grades.getArguments().getParcelable("selected_school")).getSchoolName());
	}
}
