/*
 * Walks a new user through onboarding against the local Backend, from phone number and school
 * choice to username, screen name and the home screen, and covers the unlisted-school,
 * taken-username and failed-search paths. Screens are built one at a time from the intent the
 * previous screen started, through open(), which records each controller so tearDown can pause,
 * stop and destroy it before stopping the harness and backend. tapText, type and row are shared
 * helpers for clicking by text, typing with focus set, and reaching a RecyclerView row that may be
 * off screen. Assertions read the app's saved school and user data, shared preferences and the
 * backend's Store.
 */
package com.tallevex.carmen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.AppHarness;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.ServerUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import server.Backend;
import server.Store;

/** A new user's way from the launcher to the home screen, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	private AppHarness harness;
	private Backend backend;
	/** The screens a test opened, stopped when it ends: a started screen would still take the next test's events. */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// the services the home screen binds; the backend's settings replace the harness's server
		harness = new AppHarness();
		backend = Backend.start();
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<? extends Activity> screen : opened) {
			// Each screen is wound down in the order it was opened.
			screen.pause().stop().destroy();
		}
		harness.stop();
		backend.stop();
	}

	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		// The controller is kept for tearDown; only the activity is returned.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** The launcher takes the phone number and opens the school setup. */
	private ChooseSchoolActivity chooseSchool() {
		PhoneNumberActivity launcher = open(PhoneNumberActivity.class, null);
		((EditText) launcher.findViewById(R.id.phone_number_input)).setText("+1 202 555 0100");
		// The next button starts the school screen, which is built from the intent it started.
		launcher.findViewById(R.id.phone_number_next_button).performClick();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		return open(ChooseSchoolActivity.class, next);
	}

	static void tapText(View view, String text) {
		// contentEquals compares with any CharSequence, spanned text included; a match is clicked
		// and the walk goes on, so every matching view in the tree is clicked.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				tapText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** Robolectric's activity reports focus only as set here. */
	static void type(Activity activity, int field, String text) {
		EditText input = activity.findViewById(field);
		shadowOf(activity).setCurrentFocus(input);
		input.setText(text);
	}

	static View row(View root, int recycler, int position) throws InterruptedException {
		RecyclerView list = root.findViewById(recycler);
		// Scrolling binds the row's holder, which may appear only after layout runs on the main
		// thread, hence the wait.
		list.scrollToPosition(position);
		AppHarness.runMainUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void aNewUserFindsHerSchoolBySearchPicksAGradeRegistersAUsernameAndReachesTheHomeScreen() throws Exception {
		ChooseSchoolActivity activity = chooseSchool();
		// Running the posted work lays out the school-type options before one is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		tapText(activity.findViewById(R.id.choose_school_container), activity.getString(R.string.high_school));
		shadowOf(Looper.getMainLooper()).idle();

		// the high schools of the user's country whose name holds "linc"
		((EditText) activity.findViewById(R.id.search_school)).setText("linc");
		// Typing starts the search, and row waits for its first result.
		View school = row(activity.findViewById(R.id.choose_school_container), R.id.schools_rv, 0);
		// Only one school matches linc.
		assertEquals(1, ((RecyclerView) activity.findViewById(R.id.schools_rv)).getAdapter().getItemCount());
		// Picking the school moves on to the grades.
		school.findViewById(R.id.sexPartnerItem).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// 10th grade, class B (eight classes a grade)
		row(activity.findViewById(R.id.choose_school_container), R.id.choose_grade_recycler_view, 9).findViewById(R.id.gradeView).performClick();
		// The confirm button lives in a popup window, reached as the application shadow's latest
		// popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.confirm_school_button).performClick();
		assertEquals("us-lincoln-high", CarmenApp.loadSchoolId());
		assertEquals(1, CarmenApp.loadSchoolGrade());
		assertEquals(1, CarmenApp.loadSchoolLetter());
		assertTrue(activity.isFinishing());

		ProfileInputActivity profile = open(ProfileInputActivity.class, shadowOf(activity).getNextStartedActivity());
		// 100 ms of main-looper time lets the profile screen's delayed work run before typing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		type(profile, R.id.username_input, "maria_k");
		profile.findViewById(R.id.username_submit_button).performClick();
		// The next field is found by numeric id and appears only once the username is accepted.
		AppHarness.runMainUntil(() -> profile.findViewById(2131297584) != null);
		assertEquals("maria_k", CarmenApp.loadUsername());

		type(profile, 2131297584, "Maria K");
		profile.findViewById(2131297748).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AppHarness.runMainUntil(() -> "Maria K".equals(CarmenApp.loadScreenname()));
		// The store is locked while its account is read.
		synchronized (backend.store) {
			Store.Account maria = backend.store.byUsername("maria_k");
			// The account's class id is the school id followed by the saved grade 1 and letter 1.
			assertEquals("us-lincoln-high-1-1", maria.classId());
			assertEquals("Maria K", maria.screenName);
		}

		profile.findViewById(R.id.done_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(profile.isFinishing());
		// The home screen needs the harness's services, served only now that onboarding is done.
		harness.serveBackendAndBilling(null);
		open(StartScreenActivity.class, shadowOf(profile).getNextStartedActivity());
		// logged in, with her school as the server has it
		AppHarness.runMainUntil(() -> AppHarness.startedUp() && PreferenceManager.getDefaultSharedPreferences(profile)
				.getString("ownSchool", "").contains("Lincoln High School"));
	}

	@Test
	public void aSchoolNotListedAsksThreeContactsToVouchForItAndTheProfileSetupFollows() throws Exception {
		// Three contacts and read permission give the request screen rows to invite.
		AppHarness.phoneBook("Ana", "+12025550111", "Ben", "+12025550112", "Cy", "+12025550113");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		ChooseSchoolActivity activity = chooseSchool();
		shadowOf(Looper.getMainLooper()).idle();
		tapText(activity.findViewById(R.id.choose_school_container), activity.getString(R.string.high_school));
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.search_school)).setText("nowhere");
		// With no school matching nowhere, the cannot-find link opens a dialog whose negative
		// button leads to the request screen.
		activity.findViewById(R.id.cant_find_school_text).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SchoolRequestActivity.class.getName(), next.getComponent().getClassName());
		SchoolRequestActivity request = open(SchoolRequestActivity.class, next);
		// Each of the first three rows is scrolled to and invited.
		for (int i = 0; i < 3; i++) {
			row(request.findViewById(R.id.container), R.id.recycler_view, i).findViewById(R.id.invite_tv).performClick();
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(request);
		// The three invited numbers are stored as a set.
		assertEquals(new HashSet<>(Arrays.asList("+12025550111", "+12025550112", "+12025550113")),
				preferences.getStringSet("school_request_contact_list", null));
		assertTrue(preferences.getBoolean("school_request_pending_unlock", false));
		assertEquals(3, preferences.getInt("school_request_type", 0));
		// Two seconds of main-looper time pass before the request screen moves on to the profile
		// setup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ProfileInputActivity.class.getName(), shadowOf(request).getNextStartedActivity().getComponent().getClassName());
		assertTrue(request.isFinishing());
	}

	@Test
	public void aReservedOrTakenUsernameIsRefusedAndCanBeEnteredAgain() throws Exception {
		// Registers maria_k on the server for another phone, so the second try is taken.
		new ServerUser("+12025550199", "maria_k");
		chooseSchool();
		// chooseSchool only runs the earlier screens; the profile screen is opened directly, with
		// no intent.
		ProfileInputActivity activity = open(ProfileInputActivity.class, null);
		EditText username = activity.findViewById(R.id.username_input);

		type(activity, R.id.username_input, "theadmin");
		activity.findViewById(R.id.username_submit_button).performClick();
		// theadmin is refused at once on click, with no wait for the server.
		assertEquals(activity.getString(R.string.username_already_in_use_text), username.getError().toString());
		shadowOf(Looper.getMainLooper()).idle();

		type(activity, R.id.username_input, "maria_k");
		activity.findViewById(R.id.username_submit_button).performClick();
		// Waits for the backend to answer the registration with 603 and for the submit button to
		// come back.
		AppHarness.runMainUntil(() -> backend.answered().contains("POST /rest/v1/reg -> 603")
				&& activity.findViewById(R.id.username_submit_button).getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.username_already_in_use_text), username.getError().toString());
		// Nothing is saved for a refused name.
		assertEquals("", CarmenApp.loadUsername());

		// accepted, but the school (one the server does not list) refuses the follow
		CarmenApp.saveSchoolData("closed-school", 1, 1);
		type(activity, R.id.username_input, "maria_b");
		activity.findViewById(R.id.username_submit_button).performClick();
		AppHarness.runMainUntil(() -> backend.answered().contains("POST /rest/v1/school/follow -> 404")
				&& activity.findViewById(R.id.username_submit_button).getVisibility() == View.VISIBLE);
		// The username is kept even though following the school failed.
		assertEquals("maria_b", CarmenApp.loadUsername());
	}

	@Test
	public void aFailedSchoolSearchSaysSoWithoutNamingTheUsername() throws Exception {
		// a server that fails every call instead of the backend
		AppHarness harness = new AppHarness();
		// Every call this harness serves is answered with 500.
		harness.status = 500;
		ChooseSchoolActivity activity = chooseSchool();
		shadowOf(Looper.getMainLooper()).idle();
		tapText(activity.findViewById(R.id.choose_school_container), activity.getString(R.string.high_school));
		shadowOf(Looper.getMainLooper()).idle();
		EditText search = activity.findViewById(R.id.search_school);
		search.setText("linc");

		// The toast appears once the search has failed.
		AppHarness.runMainUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// Its message must not contain the word username, in any case.
		assertFalse(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().toLowerCase().contains("username"));
		harness.stop();
	}
}
