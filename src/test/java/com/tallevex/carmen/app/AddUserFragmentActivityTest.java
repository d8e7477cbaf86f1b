/*
 * Robolectric tests of the add-friends screen, reached from the home screen's profile card: a
 * username search and friend request against a replacement backend, a phone book invite by SMS,
 * and the Facebook tab against stubbed Graph replies, including leaving before they arrive. Each
 * test gets a fresh AppHarness and stored account in setUp. addFriends drives the navigation and
 * builds the screen from the intent the home screen starts. tab and row then reach into the tab
 * content. tearDown undoes the Facebook system properties, stops the harness, and only then stops
 * any backend the test started.
 */
package com.tallevex.carmen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.sun.net.httpserver.HttpServer;
import com.tallevex.carmen.AppHarness;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.ServerUser;
import com.tallevex.carmen.provider.LRProviderFriendRequestUtils;
import com.tallevex.carmen.provider.LRProviderUtils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import server.Backend;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list of its own and never adds them to the
 * TabWidget or hands them to FragmentTabHost; these two shadows let the framework's TabHost run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AddUserFragmentActivityTest.FrameworkTabHost.class, AddUserFragmentActivityTest.FrameworkTabSpec.class})
public class AddUserFragmentActivityTest {

	// Declared with no methods, this shadow replaces Robolectric's built-in TabHost shadow, so
	// each TabHost call runs the real framework code; extending ShadowViewGroup keeps the usual
	// view-group handling.
	@Implements(TabHost.class)
	public static class FrameworkTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class FrameworkTabSpec {
	}

	// Method, path and a trailing space, so awaitRequest matches the request line with the JSON
	// body appended, as the Facebook test does.
	private static final String FRIEND = "POST /secure/rest/v1/friend ";
	// Created anew in each setUp, so no served replies or recorded requests carry over between
	// tests.
	private AppHarness harness;
	/** The replacement backend, for the test that runs against it. */
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		// The signed-in user's number; it reappears as maria's ServerUser and as the "id" in the
		// friend request body the Facebook test awaits.
		AppHarness.storeAccount("+12025550100");
	}

	@After
	public void tearDown() throws Exception {
		// System properties outlive a test in the same JVM, so the fake Facebook user, token and
		// Graph URL the Facebook tests set are cleared here.
		AccessToken.setCurrentAccessToken(null);
		System.clearProperty(LoginManager.USER_ID_PROPERTY);
		System.clearProperty(LoginManager.ACCESS_TOKEN_PROPERTY);
		System.clearProperty(GraphRequest.GRAPH_URL_PROPERTY);
		harness.stop();
		// after the app's MQTT service has disconnected: a broker going away first would tell the
		// app, whose backend outlives this test in its static state machine, that the server is lost
		if (backend != null) {
			backend.stop();
		}
	}

	/** Home screen, profile card, "find friends": the screen opens on the phone book tab. */
	private ActivityController<AddUserFragmentActivity> addFriends() throws InterruptedException {
		harness.serveBackendAndBilling(null);
		StartScreenActivity home = AppHarness.startHome();
		AppHarness.openProfile(home);
		home.findViewById(2131296823).performClick();
		// The click only records the intent; the test checks its target and then builds the screen
		// itself from that same intent, so its extras reach the activity.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(AddUserFragmentActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(AddUserFragmentActivity.class, next).setup();
	}

	private static View tab(AddUserFragmentActivity activity, int index) {
		// Index 0 is the phone book tab the screen opens on; the tests use 1 for the username
		// search and 2 for Facebook.
		FragmentTabHost tabs = activity.findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildTabViewAt(index).performClick();
		// Idling lets the tab change commit its fragment transaction, so the returned tabcontent
		// holds the new tab's views.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.findViewById(android.R.id.tabcontent);
	}

	private static View row(View root, int recycler, int position) throws InterruptedException {
		RecyclerView list = root.findViewById(recycler);
		// The adapter fills asynchronously, and findViewHolderForAdapterPosition stays null until
		// that row has been laid out.
		AppHarness.runMainUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Against the replacement backend, where tom is a user too and confirms the request. */
	@Test
	public void aUserFoundByUsernameIsSentAFriendRequestAndOnceConfirmedEachHasTheOtherAsFriend() throws Exception {
		backend = Backend.start();
		new ServerUser("+12025550100", "maria");
		ServerUser tom = new ServerUser("+12025550102", "tom");
		// Tom's screen name is what the result card later shows in its user_msisdn field.
		tom.call("screenName", new JSONObject().put("id", tom.phone).put("sname", "Tom T"));
		harness.serveMqtt();
		AddUserFragmentActivity activity = addFriends().get();
		View tab = tab(activity, 1);
		EditText search = tab.findViewById(R.id.username_search_input);
		// The search field becomes the activity's focused view, as it would be after typing into
		// it.
		shadowOf(activity).setCurrentFocus(search);
		search.setText("tom");
		tab.findViewById(R.id.username_find_button).performClick();

		View card = tab.findViewById(R.id.username_result_view_layout);
		AppHarness.runMainUntil(() -> card.getVisibility() == View.VISIBLE);
		assertEquals("Tom T", ((TextView) tab.findViewById(R.id.user_msisdn)).getText().toString());

		tab.findViewById(R.id.add_request_button).performClick();
		AppHarness.runMainUntil(() -> tab.findViewById(R.id.requested_image_view).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, tab.findViewById(R.id.add_request_button).getVisibility());
		// The request is also recorded locally, keyed by the username searched.
		assertEquals("pending", LRProviderFriendRequestUtils.getLRFriendRequestStatusByUsername(activity, "tom"));

		// Tom answers maria's request through the backend's friend call; the app's own add in the
		// Facebook test sends action "1", and this confirming call sends "2".
		tom.call("friend", new JSONObject().put("id", tom.phone).put("action", "2").put("uname", "maria"));
		AppHarness.runMainUntil(() -> LRProviderUtils.getAllOnlineContacts(activity).stream().anyMatch(c -> "tom".equals(c.getUsername())));
		// Tom's side is read back from the backend with an empty contacts list: exactly one
		// friend, and it is maria.
		JSONArray tomsFriends = tom.call("contacts", new JSONObject().put("id", tom.phone).put("contacts", new JSONArray()))
				.getJSONArray("contacts");
		assertEquals("maria", tomsFriends.getJSONObject(0).getString("username"));
		assertEquals(1, tomsFriends.length());
	}

	/** Waits, without running the main thread, until the backend has answered this many friend calls. */
	private void awaitFriendCalls(int count) throws InterruptedException {
		// Thirty-second deadline; the assert inside the loop fails the test once it passes.
		long end = System.currentTimeMillis() + 30000;
		// The username search goes through the same friend call, so searching ana is call 1, the
		// add is call 2, and searching bob is call 3.
		while (backend.answered().stream().filter(call -> call.startsWith("POST /rest/v1/friend ")).count() < count) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** The add's reply is still on its way to the main thread when the next search is sent. */
	@Test
	public void aFriendRequestStillUnansweredWhenAnotherUsernameIsSearchedIsStoredAsPending() throws Exception {
		backend = Backend.start();
		new ServerUser("+12025550100", "maria");
		new ServerUser("+12025550111", "ana");
		new ServerUser("+12025550112", "bob");
		AddUserFragmentActivity activity = addFriends().get();
		View tab = tab(activity, 1);
		EditText search = tab.findViewById(R.id.username_search_input);
		shadowOf(activity).setCurrentFocus(search);
		search.setText("ana");
		tab.findViewById(R.id.username_find_button).performClick();
		View card = tab.findViewById(R.id.username_result_view_layout);
		AppHarness.runMainUntil(() -> card.getVisibility() == View.VISIBLE);

		tab.findViewById(R.id.add_request_button).performClick();
		// lets the next click through (ButterKnife lets one click in per turn of the main thread)
		shadowOf(Looper.getMainLooper()).idle();
		// The server has answered the add, but its reply stays queued on the main looper, which
		// this wait never runs.
		awaitFriendCalls(2);
		search.setText("bob");
		tab.findViewById(R.id.username_find_button).performClick();
		awaitFriendCalls(3);
		// Running the main thread now delivers the add's reply and bob's search result, in
		// whichever order they arrive.
		AppHarness.runMainUntil(() -> card.getVisibility() == View.VISIBLE);

		assertEquals("bob", ((TextView) tab.findViewById(R.id.username)).getText().toString());
		// the add's reply may reach the main thread after the search's
		AppHarness.runMainUntil(() -> !LRProviderFriendRequestUtils.getLRFriendRequestStatusByUsername(activity, "ana").isEmpty());
		assertEquals("pending", LRProviderFriendRequestUtils.getLRFriendRequestStatusByUsername(activity, "ana"));
		// The late add reply must not be reported as a failed request.
		assertFalse(ShadowToast.showedToast(activity.getString(R.string.friend_request_failed)));
	}

	@Test
	public void aPhoneBookContactIsInvitedBySms() throws Exception {
		// Without this permission the phone book tab has no contacts to list.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		AppHarness.phoneBook("Ana", "+12025550111");
		AddUserFragmentActivity activity = addFriends().get();

		// No tab() call is needed: the phone book tab is the one shown on opening.
		View contact = row(activity.findViewById(android.R.id.tabcontent), R.id.recyclerView, 0);
		assertEquals("Ana", ((TextView) contact.findViewById(R.id.tv_name)).getText().toString());
		contact.findViewById(R.id.btn_recommend).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The number is URI-encoded in the smsto data, so "+" becomes %2B.
		assertEquals("smsto:%2B12025550111", sms.getDataString());
	}

	@Test
	public void signingInWithFacebookListsTheFriendsWhoCanBeAdded() throws Exception {
		System.setProperty(LoginManager.USER_ID_PROPERTY, "fb0");
		System.setProperty(LoginManager.ACCESS_TOKEN_PROPERTY, "token0");
		// The Graph calls go to the harness's own server under /graph, where the /me/friends reply
		// below answers them.
		System.setProperty(GraphRequest.GRAPH_URL_PROPERTY, harness.url + "/graph");
		harness.replies.put("/me/friends", "{\"data\":[{\"name\":\"Ana\",\"id\":\"fb1\"}]}");
		// The backend's /friend reply links Facebook id fb1 to the username ana.
		harness.replies.put("/friend", "{\"username\":\"ana\",\"fbId\":\"fb1\"}");
		AddUserFragmentActivity activity = addFriends().get();
		View tab = tab(activity, 2);

		tab.findViewById(R.id.loginButton).performClick();
		View friend = row(tab, R.id.facebookFriendsRecycler, 0);
		// Signing in stored the Facebook user id taken from the property set above.
		assertEquals("fb0", CarmenApp.loadFacebookId());
		assertEquals("Ana", ((TextView) friend.findViewById(R.id.friend_name_tv)).getText().toString());
		friend.findViewById(R.id.add_friend).performClick();

		// The add names the stored account's number, action "1" and the friend's Facebook id.
		harness.awaitRequest(FRIEND + "{\"id\":\"+12025550100\",\"action\":\"1\",\"fbId\":\"fb1\"}");
		AppHarness.runMainUntil(() -> {
			// The list and row are fetched anew on each pass, because a rebind can replace the
			// holder found earlier.
			RecyclerView list = tab.findViewById(R.id.facebookFriendsRecycler);
			RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
			return row != null && activity.getString(R.string.added)
					.contentEquals(((TextView) row.itemView.findViewById(R.id.add_friend)).getText());
		});
	}

	@Test
	public void leavingTheScreenBeforeTheFacebookFriendsArriveEndsQuietly() throws Exception {
		// The latch holds the Graph reply until the screen has been destroyed; answered turns true
		// only after the reply body has been written.
		CountDownLatch left = new CountDownLatch(1);
		AtomicBoolean answered = new AtomicBoolean();
		// Port 0 lets the system choose a free port, read back later through
		// getAddress().getPort().
		HttpServer graph = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		graph.createContext("/", exchange -> {
			try {
				left.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag, since this handler cannot rethrow
				// InterruptedException.
				Thread.currentThread().interrupt();
			}
			byte[] friends = "{\"data\":[{\"name\":\"Ana\",\"id\":\"fb1\"}]}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, friends.length);
			exchange.getResponseBody().write(friends);
			exchange.close();
			answered.set(true);
		});
		graph.start();
		System.setProperty(LoginManager.USER_ID_PROPERTY, "fb0");
		System.setProperty(LoginManager.ACCESS_TOKEN_PROPERTY, "token0");
		// No /graph prefix here: this server's single context answers every path.
		System.setProperty(GraphRequest.GRAPH_URL_PROPERTY, "http://localhost:" + graph.getAddress().getPort());
		try {
			ActivityController<AddUserFragmentActivity> screen = addFriends();
			tab(screen.get(), 2).findViewById(R.id.loginButton).performClick();
			// The screen is torn down while its Graph call is still blocked on the latch.
			screen.pause().stop().destroy();
			left.countDown();
			// the friends reach the main thread after the screen has gone
			AppHarness.runMainUntil(answered::get);
			// answered turns true on the server's thread, so the app's client may still be passing
			// the reply on; the pause gives it time to reach the main looper.
			Thread.sleep(500);
			// Runs that late delivery against the destroyed screen; the test passes as long as
			// nothing throws.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// In finally, so the port is released even when an assertion fails.
			graph.stop(0);
		}
	}
}
