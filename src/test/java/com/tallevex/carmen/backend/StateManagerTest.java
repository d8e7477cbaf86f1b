/*
 * Robolectric test of a stored account that the backend rejects: the start screen finishes, starts
 * the phone number screen and clears the stored account name. setUp stores an account and serves
 * the backend; the test sets the status and body every request gets.
 */
package com.tallevex.carmen.backend;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tallevex.carmen.CarmenApp;

import com.tallevex.carmen.app.PhoneNumberActivity;
import com.tallevex.carmen.app.StartScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateManagerTest {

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

	@Test
	public void anAccountTheServerRejectsSendsTheUserBackToThePhoneNumberScreen() throws Exception {
		// Every request now answers 501 with an account error body.
		harness.status = 501;
		harness.reply = "{\"error\":\"account\"}";
		PhoneNumberActivity launcher = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
		// With an account stored, the phone number screen starts the start screen at once; that
		// intent is used to build it.
		Intent start = shadowOf(launcher).getNextStartedActivity();
		StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class, start).setup().get();

		AppHarness.runMainUntil(() -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhoneNumberActivity.class.getName(), next.getComponent().getClassName());
		// The stored account name is cleared to empty.
		assertEquals("", CarmenApp.loadAccountName());
		// the phone number screen asks again now
		PhoneNumberActivity again = Robolectric.buildActivity(PhoneNumberActivity.class, next).setup().get();
		assertTrue(!again.isFinishing());
	}
}
