/*
 * Drives the login job against the harness server and checks both the request it builds and the
 * state event it posts on the event bus. Setup stores an account whose name and phone number are
 * the same international number, and registers a receiver so the first posted event can be
 * asserted. Teardown unregisters it, so receivers do not pile up across tests. Three replies are
 * covered: an online server, a rejected account and an empty body.
 */
package com.tallevex.carmen.jobs;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.UserProfileData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.provider.LRProviderUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	/**
	 * Collects the event types posted to the default bus. The list is read on the test thread
	 * while delivery adds to it, so a copy-on-write list is used.
	 */
	public static class Receiver {
		final List<LREventType> events = new CopyOnWriteArrayList<>();

		public void onEvent(StateManagerEvent event) {
			events.add(event.eventType);
		}
	}

	private AppHarness server;
	private final Receiver receiver = new Receiver();

	@Before
	public void setUp() throws Exception {
		server = new AppHarness();
		UserProfileData profile = new UserProfileData();
		profile.setPhoneNumber("+12025550100");
		profile.setAccountName("+12025550100");
		profile.setUsername("maria");
		LRProviderUtils.saveUserProfile(CarmenApp.getContext(), profile);
		EventBus.getDefault().register(receiver);
	}

	@After
	public void tearDown() {
		EventBus.getDefault().unregister(receiver);
		server.stop();
	}

	private void login() {
		// as the start screen does on resume
		CarmenApp.getInstance().getJobManager().addJobInBackground(
				new LoginJob(CarmenApp.loadAccountName(), CarmenApp.getLRRestRequestUrlForRequestTag("auth")));
	}

	@Test
	public void logsInWithTheStoredAccountAndReportsTheServerReady() throws Exception {
		server.reply = "{\"mqttServerStatus\":\"online\"}";
		login();

		String[] request = server.takeRequest();
		assertEquals("POST /secure/rest/v1/auth", request[0]);
		JSONObject body = new JSONObject(request[1]);
		// The stored number goes out without its leading plus sign, as both phone number and id.
		assertEquals("12025550100", body.getString("phoneNumber"));
		assertEquals("12025550100", body.getString("id"));
		assertEquals(CarmenApp.loadUUID(), body.getString("uuid"));
		assertEquals("1.0", body.getString("version"));
		assertEquals("1", body.getString("platform"));
		assertEquals(Build.MODEL, body.getString("model"));
		assertEquals("gcm", body.getString("pushType"));
		// No languages are set up, so the list is sent empty.
		assertEquals("[]", body.getString("languages"));

		AppHarness.runMainUntil(() -> !receiver.events.isEmpty());
		assertEquals(LREventType.SERVER_STATUS_READY, receiver.events.get(0));
	}

	@Test
	public void anAccountTheServerRejectsIsDeleted() throws Exception {
		// Status 501 with an account error body makes the job post an account error and clear both
		// the stored account name and the username to empty strings.
		server.status = 501;
		server.reply = "{\"error\":\"account\"}";
		login();

		server.takeRequest();
		AppHarness.runMainUntil(() -> !receiver.events.isEmpty());
		assertEquals(LREventType.ACCOUNT_ERROR, receiver.events.get(0));
		assertEquals("", CarmenApp.loadAccountName());
		assertEquals("", CarmenApp.loadUsername());
	}

	@Test
	public void anEmptyReplyReportsTheServerFailed() throws Exception {
		// An empty body is reported as a server failure instead of ready.
		server.reply = "";
		login();

		server.takeRequest();
		AppHarness.runMainUntil(() -> !receiver.events.isEmpty());
		assertEquals(LREventType.SERVER_STATUS_FAIL, receiver.events.get(0));
	}
}
