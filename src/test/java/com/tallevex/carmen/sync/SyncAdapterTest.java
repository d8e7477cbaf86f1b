/*
 * Runs the contact sync adapter on a worker thread against the harness server and checks what it
 * sends and what it stores. Each test fakes a phone book and sets the server reply or status, then
 * calls sync. Sync starts the adapter, waits for it to block, and drives the main thread until the
 * worker ends. Setup stores the account +12025550100, which is also the account each sync uses.
 */
package com.tallevex.carmen.sync;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.tallevex.carmen.AppHarness;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.ContactAvailability;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.provider.LRProvider;
import com.tallevex.carmen.provider.LRProviderUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** What the sync framework does with a requested sync: runs the adapter SyncService holds on a thread of its own. */
	private static SyncResult sync(Account account, Bundle extras) throws Exception {
		SyncResult result = new SyncResult();
		Thread thread = new Thread(() -> new SyncAdapter(CarmenApp.getContext(), true)
				.onPerformSync(account, extras, "com.tallevex.carmen", null, result));
		thread.start();
		// the adapter waits for the server's answer, which reaches it through the main thread
		for (int i = 0; i < 1000 && thread.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(10);
		}
		// The main thread is driven only after the worker waits, so the reply can be delivered to
		// it. The result is returned once the thread is dead, so its stats are complete.
		AppHarness.runMainUntil(() -> !thread.isAlive());
		return result;
	}

	@Test
	public void thePhoneBookIsMatchedByTheServerAndItsUsersBecomeOnlineContacts() throws Exception {
		// Three entries: an international number with spaces, a national number with dashes, and
		// the user's own number.
		AppHarness.phoneBook("Ana", "+1 202 555 0111", "Ben", "202-555-0112", "Me", "+12025550100");
		// The server matches only Ana. The reply is mapped to the contacts path, so only that
		// request gets it.
		harness.replies.put("/contacts", "{\"contacts\":[{\"id\":\"+12025550111\",\"username\":\"ana\",\"fbId\":\"\",\"screenName\":\"Ana B\"}],"
				+ "\"id\":\"+12025550100\"}");
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean("forceContactSync", true);

		SyncResult result = sync(new Account("+12025550100", "com.tallevex.account"), extras);

		// the user's own number is left out, a national number gets the country's calling code
		JSONObject request = new JSONObject(harness.awaitRequest("POST /secure/rest/v1/contacts").split(" ", 3)[2]);
		JSONArray numbers = request.getJSONArray("contacts");
		// The numbers are compared as a set, so the test does not depend on their order in the
		// request.
		assertEquals(new HashSet<>(Arrays.asList("+12025550111", "+12025550112")),
				new HashSet<>(Arrays.asList(numbers.getString(0), numbers.getString(1))));
		assertEquals(2, numbers.length());
		assertEquals(true, request.getBoolean("forceContactSync"));
		// Both entries other than the user's own are inserted: Ana, matched by the server, and
		// Ben, who is not matched.
		assertEquals(2, result.stats.numInserts);
		ContactData ana = LRProviderUtils.retrieveContactByUsername(CarmenApp.getContext(), "ana");
		assertEquals("+12025550111", ana.getPhoneNumber());
		assertEquals("Ana", ana.getName());
		assertEquals("Ana B", ana.getScreenName());
		// The server's match makes Ana online, with the screen name from the reply and the name
		// from the phone book.
		assertEquals(ContactAvailability.ONLINE, ana.getStatus());
		try (Cursor ben = CarmenApp.getContext().getContentResolver().query(LRProvider.LRContact.CONTENT_URI, null,
				"phonenumber=?", new String[] {"+12025550112"}, null)) {
			ben.moveToFirst();
			// Ben is read straight from the provider, and his raw status column is compared with
			// the OFFLINE ordinal.
			assertEquals(ContactAvailability.OFFLINE.ordinal(), ben.getInt(ben.getColumnIndex("status")));
		}
	}

	@Test
	public void aServerErrorEndsTheSyncWithAnIoErrorAndNoContacts() throws Exception {
		AppHarness.phoneBook("Ana", "+1 202 555 0111");
		// A 500 reply counts one I/O exception in the result and leaves no online contacts.
		harness.status = 500;
		harness.reply = "{\"error\":\"down\"}";

		SyncResult result = sync(new Account("+12025550100", "com.tallevex.account"), new Bundle());

		assertEquals(1, result.stats.numIoExceptions);
		assertEquals(0, LRProviderUtils.getAllOnlineContacts(CarmenApp.getContext()).size());
	}

	@Test
	public void aReplyWithoutAContactsListEndsTheSyncWithNoContacts() throws Exception {
		AppHarness.phoneBook("Ana", "+1 202 555 0111");
		// An empty JSON object, with no contacts array, also leaves no online contacts.
		harness.replies.put("/contacts", "{}");

		sync(new Account("+12025550100", "com.tallevex.account"), new Bundle());

		assertEquals(0, LRProviderUtils.getAllOnlineContacts(CarmenApp.getContext()).size());
	}
}
