/*
 * A Robolectric test of the school-request flow from app launch. Preferences are first seeded with
 * a pending request and three contacts. The intent that PhoneNumberActivity starts next then opens
 * the start screen, whose add-school button shows RequestSchoolFragment. The form is submitted
 * incomplete and then complete, and a grade is picked and confirmed. The SMS to the contacts is
 * cancelled, after which the school request must reach the server and the pending flag must be
 * cleared.
 */
package com.tallevex.carmen.ui;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;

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

	/**
	 * Types into a field of the form's own view; the view must be an EditText.
	 */
	private static void type(RequestSchoolFragment form, int id, String text) {
		((EditText) form.getView().findViewById(id)).setText(text);
	}

	@Test
	public void theFormFromTheStartScreenLeadsThroughTheGradesAndTheFriendsTextToTheSchoolRequest() throws Exception {
		// The user picked friends for a school request earlier; the start screen offers to add the school.
		PreferenceManager.getDefaultSharedPreferences(CarmenApp.getContext()).edit()
				.putBoolean("school_request_pending_unlock", true)
				.putStringSet("school_request_contact_list", new HashSet<>(Arrays.asList("+1201", "+1202", "+1203"))).commit();
		PhoneNumberActivity launcher = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
		// The launcher activity is built only to get the intent it starts next, so the start
		// screen opens with the extras the app's own launch path gives it.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class, next).setup().get();

		activity.findViewById(R.id.add_school_button).performClick();
		// Running the pending transactions makes the fragment added by the click available to the
		// lookup by tag.
		activity.getSupportFragmentManager().executePendingTransactions();
		RequestSchoolFragment form = (RequestSchoolFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("request_school_fragment");

		type(form, R.id.request_school_city_et, "Cluj");
		// With only the city filled in, submitting must not open the grade screen.
		form.getView().findViewById(R.id.request_school_submit_tv).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("choose_grade_fragment"));

		// The padding is there to check trimming: the school passed on must be named without the
		// spaces.
		type(form, R.id.request_school_name_et, " Liceul Avram Iancu ");
		type(form, R.id.request_school_region_et, "CJ");
		form.getView().findViewById(R.id.request_school_submit_tv).performClick();
		// A submit disables the button; calling onAddSchoolFail directly must enable it again. The
		// grade screen found next was committed by the submit itself, so the failure does not stop
		// it.
		assertFalse(form.getView().findViewById(R.id.request_school_submit_tv).isEnabled());
		form.onAddSchoolFail();
		assertTrue(form.getView().findViewById(R.id.request_school_submit_tv).isEnabled());

		activity.getSupportFragmentManager().executePendingTransactions();
		ChooseGradeFragment grades = (ChooseGradeFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("choose_grade_fragment");
		assertEquals("Liceul Avram Iancu", ((SchoolData) grades.getArguments().getParcelable("selected_school")).getSchoolName());

		// a grade, then the text to the friends, whose sending (or not) sends the request
		RecyclerView list = grades.getView().findViewById(R.id.choose_grade_recycler_view);
		// The test waits for more than one item because position 1 is tapped below, and lays the
		// list out by hand so that the view holder exists.
		AppHarness.runMainUntil(() -> list.getAdapter().getItemCount() > 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.gradeView).performClick();
		// Picking a grade shows a popup window, whose confirm button is reached through the
		// application shadow's latest popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.confirm_school_button).performClick();
		ShadowActivity.IntentForResult sms = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
		// The three saved numbers are joined with semicolons; the pattern accepts any order
		// because they were stored in a HashSet.
		assertTrue(sms.intent.getDataString(), sms.intent.getDataString().matches("smsto:\\+120[123];\\+120[123];\\+120[123]"));
		// A cancelled SMS must still lead to the school request, which the test waits for next.
		shadowOf(activity).receiveResult(sms.intent, Activity.RESULT_CANCELED, null);

		String request = harness.awaitRequest("POST /secure/rest/v1/school/request");
		assertTrue(request, request.contains("\"schoolName\":\"Liceul Avram Iancu\"") && request.contains("\"city\":\"Cluj\""));
		// The flag is read with true as the default, so the wait ends only when it is stored as
		// false; removing the key would keep the test waiting.
		AppHarness.runMainUntil(() -> !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("school_request_pending_unlock", true));
	}
}
