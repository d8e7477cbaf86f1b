/*
 * Robolectric tests of the list of received friend requests, reached from the home screen through
 * the profile. setUp stores the account, creates a sync account for it and saves two pending
 * received requests directly in the provider. openRequests checks that both the badge and the list
 * count two, and row finds a row by the username it shows. Accepting or declining a request must
 * post to the friend path and remove that row. Accepting must also record a manual sync for the
 * account.
 */
package com.tallevex.carmen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tallevex.carmen.AppHarness;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.provider.LRProviderFriendRequestUtils;
import com.tallevex.carmen.sync.SyncUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ReceivedFriendRequestsFragmentTest {

	/**
	 * In the tests this prefix is followed by the full JSON body, so the whole request text is
	 * matched.
	 */
	private static final String FRIEND = "POST /secure/rest/v1/friend ";
	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		// This creates the account under the same name that the accept test later looks up in
		// ShadowContentResolver.
		SyncUtils.CreateSyncAccount(CarmenApp.getContext(), "+12025550100", null);
		harness.serveBackendAndBilling(null);
		requestFrom("tom");
		requestFrom("ben");
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** As a friend request arriving over MQTT leaves it. */
	private static void requestFrom(String username) {
		LRProviderFriendRequestUtils.saveOrUpdateLRFriendRequest(CarmenApp.getContext(), username, "", "pending", "received");
	}

	/** Home screen, profile (whose badge counts the requests), the list of received requests. */
	private ListView openRequests(StartScreenActivity home) {
		AppHarness.openProfile(home);
		// The badge must read 2, matching the two requests saved in setUp.
		assertEquals("2", ((TextView) home.findViewById(2131296889)).getText().toString());
		home.findViewById(2131296895).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = home.findViewById(R.id.userlistView);
		assertEquals(2, list.getAdapter().getCount());
		return list;
	}

	private static View row(ListView list, String username) {
		// Rows are bound from position 0 upward with a fresh view each time. The loop has no end
		// check, so it stops only when a row matches or getView throws.
		for (int i = 0; ; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (username.equals(((TextView) row.findViewById(R.id.lr_user_name)).getText().toString())) {
				return row;
			}
		}
	}

	@Test
	public void anAcceptedRequestLeavesTheListAndSyncsTheContacts() throws Exception {
		harness.replies.put("/friend", "{\"toUsername\":\"tom\"}");
		StartScreenActivity home = AppHarness.startHome();
		ListView list = openRequests(home);

		row(list, "tom").findViewById(R.id.lr_user_accept_button).performClick();
		// Action 2 with the username is the accept request; the test waits for exactly this body.
		harness.awaitRequest(FRIEND + "{\"id\":\"+12025550100\",\"action\":\"2\",\"uname\":\"tom\"}");
		AppHarness.runMainUntil(() -> list.getAdapter().getCount() == 1);
		// Once the request is accepted, the stored status for that username must read as an empty
		// string.
		assertEquals("", LRProviderFriendRequestUtils.getLRFriendRequestStatusByUsername(home, "tom"));
		Account account = new Account("+12025550100", "com.tallevex.account");
		// The test polls until the shadow content resolver has recorded a sync request for the
		// account and authority, then checks that the request was flagged as manual.
		AppHarness.runMainUntil(() -> ShadowContentResolver.getStatus(account, "com.tallevex.carmen").syncRequests > 0);
		assertTrue(ShadowContentResolver.getStatus(account, "com.tallevex.carmen").syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
	}

	@Test
	public void aRejectedRequestLeavesTheList() throws Exception {
		harness.replies.put("/friend", "{}");
		StartScreenActivity home = AppHarness.startHome();
		ListView list = openRequests(home);

		row(list, "ben").findViewById(R.id.lr_user_decline_button).performClick();
		// Action 3 is the decline request; after it the list must shrink to one, and the other
		// user stays as the only row.
		harness.awaitRequest(FRIEND + "{\"id\":\"+12025550100\",\"action\":\"3\",\"uname\":\"ben\"}");
		AppHarness.runMainUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("tom", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lr_user_name)).getText().toString());
	}
}
