/*
 * Runs GetBlockedUsersListRequestJob against the AppHarness server and checks both halves of its
 * reply. The users maria blocked end up in the provider's blocked list. The users who blocked her
 * come back in a StateManagerEvent asking to stop watching their status. The receiver is
 * registered on the default EventBus before the job is queued, so no event is missed, and the test
 * then waits on the main thread until both results are in.
 */
package com.tallevex.carmen.jobs;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.UserProfileData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.provider.LRProviderUtils;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GetBlockedUsersListRequestJobTest {

	public static class Receiver {
		/**
		 * The job's thread may add events while the test thread reads the list, so the list must
		 * allow concurrent access.
		 */
		final List<StateManagerEvent> events = new CopyOnWriteArrayList<>();

		public void onEvent(StateManagerEvent event) {
			events.add(event);
		}
	}

	private AppHarness server;
	private final Receiver receiver = new Receiver();

	@Before
	public void setUp() throws Exception {
		server = new AppHarness();
		UserProfileData profile = new UserProfileData();
		profile.setPhoneNumber("+12025550100");
		profile.setUsername("maria");
		// The job sends this stored profile's username as its request body, which is checked
		// below.
		LRProviderUtils.saveUserProfile(CarmenApp.getContext(), profile);
		EventBus.getDefault().register(receiver);
	}

	@After
	public void tearDown() {
		EventBus.getDefault().unregister(receiver);
		server.stop();
	}

	@Test
	public void storesTheBlockedUsersAndStopsWatchingThoseWhoBlockedUs() throws Exception {
		server.reply = "{\"blockedusers\":[{\"username\":\"ana\"},{\"username\":\"ion\"}],"
				+ "\"blockedByUsers\":[{\"username\":\"dan\"}]}";
		CarmenApp.getInstance().getJobManager().addJobInBackground(new GetBlockedUsersListRequestJob());

		String[] request = server.takeRequest();
		assertEquals("POST /secure/rest/v1/blocked/users", request[0]);
		assertEquals("{\"username\":\"maria\"}", request[1]);

		// The test waits on both conditions because it does not rely on which of the two, the
		// event or the stored list, comes first.
		AppHarness.runMainUntil(() -> !receiver.events.isEmpty()
				&& LRProviderUtils.getBlockedUsersList(CarmenApp.getContext()).size() == 2);
		assertEquals("[ana, ion]", LRProviderUtils.getBlockedUsersList(CarmenApp.getContext()).toString());
		// Only the blockedByUsers entry (dan) goes into the unsubscribe event, while the
		// blockedusers entries (ana, ion) are the ones stored.
		assertEquals(LREventType.MQTT_LIVERINGERS_STATUS_UNSUBSCRIBE, receiver.events.get(0).eventType);
		assertEquals("[dan]", receiver.events.get(0).data.toString());
	}
}
