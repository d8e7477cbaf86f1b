/*
 * Drives the phone number screen under Robolectric: each test types a number, taps next and checks
 * what the app kept and where it went. A number in international form is stored without spaces,
 * with its region, and becomes the one account of the app's type; then the school chooser opens
 * and the screen finishes. A number without a country prefix only gets an error on the field, with
 * no account, no next screen, and the screen left open.
 */
package com.tallevex.carmen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.EditText;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberActivityTest {

	/**
	 * Every test builds a fresh screen, and the assertions run right after the click returns, so
	 * the screen's handling of next has to be done within the click.
	 */
	private PhoneNumberActivity enter(String number) {
		PhoneNumberActivity activity = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.phone_number_input)).setText(number);
		activity.findViewById(R.id.phone_number_next_button).performClick();
		return activity;
	}

	@Test
	public void aNumberWithItsCountryBecomesTheAccountWithItsContactSyncAccount() {
		PhoneNumberActivity activity = enter("+31 6 1234 5678");

		// Example: the spaced input "+31 6 1234 5678" is kept as "+31612345678", and its +31
		// prefix gives the region NL.
		assertEquals("+31612345678", CarmenApp.loadAccountName());
		assertEquals("+31612345678", CarmenApp.loadPhoneNumber());
		assertEquals("NL", CarmenApp.loadCountryCode());
		Account[] accounts = AccountManager.get(activity).getAccountsByType("com.tallevex.account");
		assertEquals(1, accounts.length);
		assertEquals("+31612345678", accounts[0].name);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChooseSchoolActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aNumberWithoutCountryCodeIsRefused() {
		PhoneNumberActivity activity = enter("0612345678");

		// The refusal shows only as an error on the input field, so the stored account name stays
		// empty.
		assertNotNull(((EditText) activity.findViewById(R.id.phone_number_input)).getError());
		assertEquals("", CarmenApp.loadAccountName());
		assertEquals(0, AccountManager.get(activity).getAccountsByType("com.tallevex.account").length);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}
}
