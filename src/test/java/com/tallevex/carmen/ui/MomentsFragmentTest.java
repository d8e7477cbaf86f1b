/*
 * Tests two parts of the home screen's moments fragment: the contacts permission panel and the
 * first-use task list. The helpers find the fragment's view by tag, read whether a task step shows
 * its done mark, and send the user to the profile and back so the fragment resumes again. The task
 * test checks that the server is asked for the task hearts only after every task is done, and only
 * once.
 */
package com.tallevex.carmen.ui;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.data.ContactAvailability;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.provider.LRProviderUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MomentsFragmentTest {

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

	private static View home(StartScreenActivity home) {
		return home.getSupportFragmentManager().findFragmentByTag("moments_fragment").getView();
	}

	/**
	 * A step counts as done when its task_done_tv child is visible.
	 */
	private static boolean done(View home, int step) {
		return home.findViewById(step).findViewById(R.id.task_done_tv).getVisibility() == View.VISIBLE;
	}

	/** The user opens his profile and comes back to the home screen. */
	private static void leaveAndReturn(StartScreenActivity home) throws InterruptedException {
		AppHarness.openProfile(home);
		home.onBackPressed();
		// The return is complete only once the fragment has resumed, and the checks that follow
		// rely on that.
		AppHarness.runMainUntil(() -> home.getSupportFragmentManager().findFragmentByTag("moments_fragment").isResumed());
	}

	public static class Syncs {
		final List<LREventType> events = new CopyOnWriteArrayList<>();

		public void onEvent(StateManagerEvent event) {
			events.add(event.eventType);
		}
	}

	@Test
	public void contactsAllowedFromTheHomeScreensPanelAreSyncedAtOnce() throws Exception {
		StartScreenActivity home = AppHarness.startHome();
		View panel = home(home).findViewById(R.id.allowContactsLayout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		((CheckBox) panel.findViewById(R.id.c_check)).setChecked(true);
		panel.findViewById(R.id.ok_btn).performClick();
		// Ticking the box and tapping OK requests a permission. The recorded request supplies the
		// code and the permissions to answer with.
		ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();

		Syncs syncs = new Syncs();
		// The receiver is registered only around the grant, so the list holds just the events the
		// permission result causes.
		EventBus.getDefault().register(syncs);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		EventBus.getDefault().unregister(syncs);
		assertEquals(Arrays.asList(LREventType.CONTACTS_SYNC_TRIGGERED_MANUALLY), syncs.events);
	}

	@Test
	public void theFirstUseTasksShowUntilAllAreDoneThenTheServerGivesTheHeartsOnce() throws Exception {
		// the game and the hearts were played, given and taken in the user's first moments
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CarmenApp.getContext());
		preferences.edit().putBoolean("fue_task_play_game", true).putBoolean("fue_task_take_hearts", true)
				.putBoolean("fue_task_give_hearts", true).commit();
		// The task reply grants 5000 hearts, which the test later expects as the whole available
		// count.
		harness.replies.put("/task", "{\"hearts\":5000}");
		StartScreenActivity home = AppHarness.startHome();
		View tasks = home(home).findViewById(R.id.live_moment_fue_layout);
		assertEquals(View.VISIBLE, tasks.getVisibility());
		// Step 1 is the only step not yet done. The three flags are joined into one string, so a
		// failure shows all of them.
		assertEquals("false true true", done(tasks, R.id.live_moment_fue_step1_layout) + " " + done(tasks, R.id.live_moment_fue_step2_layout)
				+ " " + done(tasks, R.id.live_moment_fue_step3_layout));

		// a friend of the user is online
		LRProviderUtils.saveContact(home, new ContactData("Ana", "+12025550111", "ana", "", "", ContactAvailability.ONLINE));
		// Saving an online contact marks step 1 done while the screen is shown, but no task
		// request is sent yet.
		AppHarness.runMainUntil(() -> done(tasks, R.id.live_moment_fue_step1_layout));
		assertTrue(harness.requests.stream().noneMatch(request -> request.contains("/task ")));

		// Coming back with all steps done hides the task list and sends the task request for maria
		// with an empty token.
		leaveAndReturn(home);
		assertEquals(View.GONE, home(home).findViewById(R.id.live_moment_fue_layout).getVisibility());
		assertEquals("POST /secure/rest/v2/users/maria/task {\"token\":\"\"}", harness.awaitRequest("POST /secure/rest/v2/users/maria/task"));
		// The hearts-added flag is awaited, so the total is read only after the reply has been
		// handled.
		AppHarness.runMainUntil(() -> preferences.getBoolean("fue_task_hearts_added", false));
		assertEquals(5000, CarmenApp.getUserAvailableHearts());

		leaveAndReturn(home);
		// The 300 ms sleep gives a repeated request time to arrive before the count is checked; a
		// second return must not ask again.
		Thread.sleep(300);
		assertEquals(1, harness.requests.stream().filter(request -> request.contains("/task ")).count());
	}
}
