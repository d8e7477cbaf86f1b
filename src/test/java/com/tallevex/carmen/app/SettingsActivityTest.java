/*
 * Tests the settings screen against the fake backend of AppHarness, reaching it from the home
 * screen's profile as a user would. Each test stores an account and serves backend and billing
 * first, sets canned replies by path in harness.replies (and a status in harness.status), then
 * checks what the server receives and what lands in default shared preferences. awaitRequest takes
 * the leading part of a request and gives back the whole request, so a test can match just the
 * start of a body. The tests cover notification choices sent on pausing, unblocking, the privacy
 * link, following a first school after a failed try, changing the school, and deleting it.
 */
package com.tallevex.carmen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;
import com.tallevex.carmen.AppHarness;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.SchoolData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		// Every test starts with a stored account and a running fake backend; the null billing
		// binder is the same one the shop tests treat as the unpaid store.
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		harness.serveBackendAndBilling(null);
	}

	@After
	public void tearDown() {
		// Stops the fake backend so the next test's harness starts from nothing.
		harness.stop();
	}

	/** Home screen, profile, the settings button. */
	private ActivityController<SettingsActivity> settings(StartScreenActivity home) {
		AppHarness.openProfile(home);
		home.findViewById(2131297632).performClick();
		// Robolectric only records the started intent; the test checks its target and builds
		// SettingsActivity from that same intent so its extras reach the screen.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, next).setup();
	}

	@Test
	public void notificationChoicesAreShownAndSentOnLeaving() throws Exception {
		ActivityController<SettingsActivity> controller = settings(AppHarness.startHome());
		SettingsActivity activity = controller.get();

		// One tap on the row leaves the mute switch unchecked and its label reading notifications
		// off.
		activity.findViewById(R.id.setting_mute_relativeLayout).performClick();
		assertFalse(((SwitchCompat) activity.findViewById(R.id.setting_mute_switch)).isChecked());
		assertEquals(activity.getString(R.string.notifications_off),
				((TextView) activity.findViewById(R.id.setting_mute_textView)).getText().toString());
		// no sound at all silences every kind; a school's sound brings the sound back
		activity.findViewById(R.id.setting_global_relativeLayout).performClick();
		assertEquals(activity.getString(R.string.sound_off),
				((TextView) activity.findViewById(R.id.setting_all_schools_textView)).getText().toString());
		activity.findViewById(R.id.setting_own_school_relativeLayout).performClick();
		assertEquals(activity.getString(R.string.sound_on),
				((TextView) activity.findViewById(R.id.setting_global_textView)).getText().toString());

		// Pausing is what sends the choices. Traced: the mute tap gives enablePush false, the
		// global tap turns all-school sound off (soundAllSchoolPush false), and the own-school tap
		// turns the global sound back on, so soundGlobalPush and soundSchoolPush are true.
		controller.pause();
		harness.awaitRequest("POST /secure/rest/v1/settings/update {\"username\":\"maria\",\"settings\":{\"enablePush\":false,"
				+ "\"soundSettings\":{\"soundAllSchoolPush\":false,\"soundGlobalPush\":true,\"soundSchoolPush\":true}}}");
	}

	@Test
	public void aBlockedUserIsUnblocked() throws Exception {
		// One blocked user and no one blocking this account, so the list should hold a single row.
		harness.replies.put("/blocked/users", "{\"blockedusers\":[{\"username\":\"eve\"}],\"blockedByUsers\":[]}");
		SettingsActivity activity = settings(AppHarness.startHome()).get();
		activity.findViewById(R.id.blocked_users_button).performClick();
		// Idling runs the posted work that fills the list, so the adapter count is current.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.findViewById(R.id.blocked_users_list);
		assertEquals(1, list.getAdapter().getCount());

		// The unblock control sits inside the row view, so row 0 is built from the adapter and
		// tapped there; the request carries action "1".
		list.getAdapter().getView(0, null, list).findViewById(R.id.unblock_user_text_view).performClick();
		harness.awaitRequest("POST /secure/rest/v1/user/block {\"username\":\"maria\",\"usernameToBlock\":\"eve\",\"action\":\"1\"}");
		// Keeps running the main looper until the row is gone, which waits for the server's answer
		// to be applied.
		AppHarness.runMainUntil(() -> ((ListView) activity.findViewById(R.id.blocked_users_list)).getAdapter().getCount() == 0);

		// reopened, the list stays without her
		activity.findViewById(R.id.back_btn).performClick();
		activity.findViewById(R.id.blocked_users_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ListView) activity.findViewById(R.id.blocked_users_list)).getAdapter().getCount());
	}

	@Test
	public void thePrivacyPolicyOpensInTheBrowser() throws Exception {
		SettingsActivity activity = settings(AppHarness.startHome()).get();
		activity.findViewById(R.id.privacy_policy_button).performClick();

		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://app.example/privacy.html", browser.getDataString());
	}

	/** High school, the first school the search finds. */
	private static void pickSchool(ChooseSchoolActivity activity) throws InterruptedException {
		// Picks the high school choice by its visible text; the search "roos" must match the
		// canned /school/search reply that the caller puts in before this runs, because row 0 of
		// the results is tapped.
		View screen = activity.findViewById(R.id.choose_school_container);
		OnboardingTest.tapText(screen, activity.getString(R.string.high_school));
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.search_school)).setText("roos");
		OnboardingTest.row(screen, R.id.schools_rv, 0).findViewById(R.id.sexPartnerItem).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Its first grade and class. */
	private static void confirmGrade(ChooseSchoolActivity activity) throws InterruptedException {
		OnboardingTest.row(activity.findViewById(R.id.choose_school_container), R.id.choose_grade_recycler_view, 0)
				.findViewById(R.id.gradeView).performClick();
		// The confirm button is in a popup window, found as the latest popup Robolectric has seen.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.confirm_school_button).performClick();
	}

	@Test
	public void aFirstSchoolIsFollowedFromTheSettingsAfterAFailedTry() throws Exception {
		// With no stored school the button shows the first-time title and the intent carries
		// NO_PREV_SCHOOL.
		harness.replies.put("/school/search", "{\"schools\":[{\"id\":\"s2\",\"name\":\"Roosevelt High\",\"owner\":\"us\"}]}");
		SettingsActivity settings = settings(AppHarness.startHome()).get();
		assertEquals(settings.getString(R.string.fue_start_title),
				((TextView) settings.findViewById(R.id.change_school_button)).getText().toString());
		settings.findViewById(R.id.change_school_button).performClick();
		Intent add = shadowOf(settings).getNextStartedActivity();
		assertTrue(add.hasExtra("NO_PREV_SCHOOL"));
		ChooseSchoolActivity activity = Robolectric.buildActivity(ChooseSchoolActivity.class, add).setup().get();

		pickSchool(activity);
		// The first follow is answered with status 500 and an error body; the loading overlay
		// shows while it runs.
		harness.replies.put("/school/follow", "{\"error\":\"busy\"}");
		harness.status = 500;
		confirmGrade(activity);
		View waiting = activity.findViewById(R.id.loading_overlay);
		assertEquals(View.VISIBLE, waiting.getVisibility());
		// the failure gives the grade screen back
		AppHarness.runMainUntil(() -> waiting.getVisibility() == View.GONE);

		// The status is harness-wide and applies to whatever is answered next, so it goes back to
		// 200 before the second try.
		harness.status = 200;
		harness.replies.put("/school/follow", "{\"schoolId\":\"s2\",\"_id\":\"g2\",\"studentCount\":3,"
				+ "\"classes\":{\"_id\":\"c2\",\"classNumberOfStudents\":2}}");
		confirmGrade(activity);
		// Only the leading part of the follow body is matched: the school id, the user name and
		// action "1".
		harness.awaitRequest("POST /secure/rest/v1/school/follow {\"id\":\"s2\",\"username\":\"maria\",\"action\":\"1\"");
		AppHarness.runMainUntil(() -> activity.isFinishing());
		// The own school is kept as Gson JSON under "ownSchool"; its class id c2 comes from
		// classes._id in the follow reply.
		SchoolData own = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(activity).getString("ownSchool", ""), SchoolData.class);
		assertEquals("c2", own.getClassId());
	}

	/** Home screen with the school the server keeps for the account, the settings, the change school button. */
	private ChooseSchoolActivity changeSchool() throws InterruptedException {
		// The account update reply gives the home screen a school; waiting until "ownSchool"
		// exists makes settings see it, so the button reads change school and the intent carries
		// SCHOOL_CHANGE without NO_PREV_SCHOOL.
		harness.replies.put("/updateaccount", "{\"school\":{\"name\":\"Lincoln High\",\"schoolId\":\"s1\",\"gradeObjectId\":\"g1\","
				+ "\"classObjectId\":\"c1\",\"gradeNumber\":1,\"letterNumber\":1}}");
		StartScreenActivity home = AppHarness.startHome();
		AppHarness.runMainUntil(() -> PreferenceManager.getDefaultSharedPreferences(home).contains("ownSchool"));
		SettingsActivity settings = settings(home).get();
		assertEquals(settings.getString(R.string.change_school),
				((TextView) settings.findViewById(R.id.change_school_button)).getText().toString());
		settings.findViewById(R.id.change_school_button).performClick();
		Intent change = shadowOf(settings).getNextStartedActivity();
		assertTrue(change.getBooleanExtra("SCHOOL_CHANGE", false));
		assertFalse(change.hasExtra("NO_PREV_SCHOOL"));
		return Robolectric.buildActivity(ChooseSchoolActivity.class, change).setup().get();
	}

	@Test
	public void theSchoolIsChangedOnTheServerAndKeptWithThePreviousOne() throws Exception {
		harness.replies.put("/school/search", "{\"schools\":[{\"id\":\"s2\",\"name\":\"Roosevelt High\",\"owner\":\"us\"}]}");
		harness.replies.put("/updateSchool", "{\"schoolId\":\"s2\",\"gradeObjectId\":\"g2\",\"classObjectId\":\"c2\"}");
		ChooseSchoolActivity activity = changeSchool();
		pickSchool(activity);
		confirmGrade(activity);

		// Only the body's start is matched, up to a letterNumber of 0 from the first grade and
		// class picked.
		harness.awaitRequest("POST /secure/rest/v2/users/maria/updateSchool {\"schoolParams\":{\"letterNumber\":0,");
		AppHarness.runMainUntil(() -> activity.isFinishing());
		assertEquals(StartScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		SchoolData changed = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(activity).getString("ownSchool", ""), SchoolData.class);
		assertEquals("s2", changed.getSchoolId());
		assertEquals("c2", changed.getClassId());
		// The school from the account update, s1, is kept under "oldSchool" once s2 replaces it.
		SchoolData old = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(activity).getString("oldSchool", ""), SchoolData.class);
		assertEquals("s1", old.getSchoolId());
	}

	@Test
	public void aUserWhoNoLongerGoesToSchoolHasItDeletedOnTheServerWithHisSignInToken() throws Exception {
		// The sign-in uid and token are given through system properties; the finally clears them
		// so they do not reach other tests in the same JVM.
		System.setProperty("firebase.auth.uid", "u1");
		System.setProperty("firebase.auth.idToken", "t1");
		try {
			ChooseSchoolActivity activity = changeSchool();
			// Choosing not to go to school asks for confirmation; the positive button of the
			// latest dialog confirms it.
			OnboardingTest.tapText(activity.findViewById(R.id.choose_school_container), activity.getString(R.string.dont_go_to_school));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

			// Comparing the whole request returned shows the body holds only the token taken from
			// the property.
			assertEquals("POST /secure/rest/v2/users/maria/deleteSchool {\"token\":\"t1\"}",
					harness.awaitRequest("POST /secure/rest/v2/users/maria/deleteSchool"));
			AppHarness.runMainUntil(() -> activity.isFinishing());
			assertEquals(StartScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		} finally {
			System.clearProperty("firebase.auth.uid");
			System.clearProperty("firebase.auth.idToken");
		}
	}
}
