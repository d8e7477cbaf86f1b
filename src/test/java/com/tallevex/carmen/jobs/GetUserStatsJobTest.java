/*
 * Checks that the user-stats job posts the stored username to the stats endpoint and writes the
 * server's heart counts back into the app. Setup stores a profile and 10 bought hearts, so the
 * available total checks earned, bought and spent together.
 */
package com.tallevex.carmen.jobs;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.UserProfileData;
import com.tallevex.carmen.provider.LRProviderUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetUserStatsJobTest {

	private AppHarness server;

	@Before
	public void setUp() throws Exception {
		server = new AppHarness();
		UserProfileData profile = new UserProfileData();
		profile.setPhoneNumber("+12025550100");
		profile.setUsername("maria");
		LRProviderUtils.saveUserProfile(CarmenApp.getContext(), profile);
		// The 10 bought hearts are the part of the final total of 35 that the server reply does
		// not supply.
		CarmenApp.saveUserHeartsBought(10);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void storesTheHeartCountsInTheUserProfile() throws Exception {
		server.reply = "{\"heartsCount\":40,\"heartsSpentCount\":15}";
		CarmenApp.getInstance().getJobManager().addJobInBackground(new GetUserStatsJob(CarmenApp.loadUsername()));

		String[] request = server.takeRequest();
		assertEquals("POST /secure/rest/v1/user/stats", request[0]);
		assertEquals("{\"username\":\"maria\"}", request[1]);

		// The job runs in the background, so each stored value is awaited by driving the main
		// thread rather than read once.
		AppHarness.runMainUntil(() -> CarmenApp.getUserLifetimeHearts() == 40);
		AppHarness.runMainUntil(() -> LRProviderUtils.getUserProfile(CarmenApp.getContext()).getHeartsSpent() == 15);
		// 40 earned + 10 bought - 15 spent
		assertEquals(35, CarmenApp.getUserAvailableHearts());
	}
}
