package com.tallevex.carmen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.InAppBillingService;
import com.opentok.android.Session;
import com.sun.net.httpserver.HttpServer;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.app.PhoneNumberActivity;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.backend.BackendService;
import com.tallevex.carmen.backend.StateManager;
import com.tallevex.carmen.data.ApplicationState;
import com.tallevex.carmen.data.UserProfileData;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.typesafe.config.ConfigFactory;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the device gives the app when it starts: the REST server (an HTTP server on this machine
 * that the settings point at, answering every request with one status and body) and the services
 * the app binds. Robolectric's bindService only reports a connection, so each service is created
 * here and its binder is handed over for the intent the app binds with.
 */
public class AppHarness {
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private int taken;
	public volatile int status = 200;
	public volatile String reply = "{\"mqttServerStatus\":\"offline\"}";
	/** Replies by the end of the request path, instead of the one reply. */
	public final Map<String, String> replies = new ConcurrentHashMap<>();
	private final HttpServer server;
	/** The server's address, e.g. for the settings of a stand-in. */
	public final String url;
	private final Application app = RuntimeEnvironment.getApplication();
	private boolean mqtt;
	private final List<Service> created = new ArrayList<>();

	public AppHarness() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
						+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()) + " "
						+ new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			String path = exchange.getRequestURI().getPath();
			String answer = reply;
			for (Map.Entry<String, String> entry : replies.entrySet()) {
				if (path.endsWith(entry.getKey())) {
					answer = entry.getValue();
				}
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort();
		System.setProperty("server.secure.url", url + "/secure");
		System.setProperty("server.url", url + "/plain");
		System.setProperty("aws.s3.endpoint", url + "/storage");
		ConfigFactory.invalidateCaches();
	}

	/**
	 * Ends the services created here, and with an MQTT test the local broadcast manager through which
	 * Paho's service reaches its clients: a singleton that would outlive this test's app and hand the
	 * next test the calls of this test's clients.
	 */
	public void stop() {
		server.stop(0);
		System.clearProperty("server.secure.url");
		System.clearProperty("server.url");
		System.clearProperty("aws.s3.endpoint");
		ConfigFactory.invalidateCaches();
		for (Service service : created) {
			service.onDestroy();
		}
		if (mqtt) {
			try {
				Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The account a registered user has on the device. */
	public static void storeAccount(String phoneNumber) {
		storeAccount(phoneNumber, "maria");
	}

	public static void storeAccount(String phoneNumber, String username) {
		UserProfileData profile = new UserProfileData();
		profile.setPhoneNumber(phoneNumber);
		profile.setAccountName(phoneNumber);
		profile.setCountryCode("US");
		profile.setUsername(username);
		LRProviderUtils.saveUserProfile(CarmenApp.getContext(), profile);
	}

	/** Paho's MQTT service too, for a test that starts a Broker; before serveBackendAndBilling. */
	public void serveMqtt() {
		mqtt = true;
		Intent intent = new Intent().setClassName(app.getPackageName(), MqttService.class.getName());
		serve(intent, create(intent, MqttService.class).onBind(intent));
	}

	/** The launcher finds the stored account and opens the home screen, which binds the backend. */
	public static ActivityController<StartScreenActivity> launchHome() {
		PhoneNumberActivity launcher = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
		return Robolectric.buildActivity(StartScreenActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
	}

	/** The home screen, once it is bound to the backend. */
	public static StartScreenActivity startHome() throws InterruptedException {
		StartScreenActivity home = launchHome().get();
		runMainUntil(() -> home.getmStateManager() != null);
		return home;
	}

	/**
	 * The home screen, with camera and microphone granted, once the backend is logged in and has
	 * finished its start: the screen a moment is started or joined from.
	 */
	public static ActivityController<StartScreenActivity> openHome() throws InterruptedException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		ActivityController<StartScreenActivity> home = launchHome();
		runMainUntil(() -> home.get().getmStateManager() != null && home.get().getmStateManager().isServerReady() && startedUp());
		return home;
	}

	/**
	 * Ends a test that went into a moment: the moment screen (if it was opened) closes, the other
	 * phones and the app's own video session disconnect, the home screen closes and the harness stops.
	 */
	public void close(ActivityController<StartScreenActivity> home, ActivityController<MomentActivity> moment, Collection<? extends Session> phones) {
		if (moment != null) {
			moment.pause().stop().destroy();
		}
		for (Session phone : phones) {
			phone.disconnect();
		}
		if (home.get().getmStateManager().getOpenTokSession() != null) {
			home.get().getmStateManager().getOpenTokSession().disconnect();
		}
		shadowOf(Looper.getMainLooper()).idle();
		home.pause().stop().destroy();
		stop();
	}

	/** The user closes the contacts panel that the home screen shows once after an install, then touches Go Live. */
	public static void touchGoLive(StartScreenActivity home) {
		View notNow = home.findViewById(R.id.close_allow_contact);
		if (notNow.isShown()) {
			touch(notNow);
		}
		touch(home.findViewById(R.id.goLiveIv));
	}

	/** The user taps the profile card on the home screen. */
	public static void openProfile(StartScreenActivity home) {
		home.getSupportFragmentManager().findFragmentByTag("moments_fragment").getView()
				.findViewById(R.id.profileCardView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device's phone book (the contacts provider), holding the given name and number pairs. */
	public static void phoneBook(String... namesAndNumbers) {
		PhoneBook.entries.clear();
		for (int i = 0; i < namesAndNumbers.length; i += 2) {
			PhoneBook.entries.add(new String[] {String.valueOf(i / 2 + 1), namesAndNumbers[i], namesAndNumbers[i + 1]});
		}
		Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
	}

	/** Every query is answered with all entries, as rows of _id, display_name and number. */
	public static class PhoneBook extends ContentProvider {
		static final List<String[]> entries = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {"_id", "display_name", "data1"});
			for (String[] entry : entries) {
				Object[] row = new Object[cursor.getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					String column = cursor.getColumnName(i);
					row[i] = column.equals("_id") ? entry[0] : column.equals("display_name") ? entry[1] : column.equals("data1") ? entry[2] : null;
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The backend and the billing service (the unpaid stand-in unless another binder is given).
	 * Without serveMqtt no MQTT broker is in reach: Paho's service cannot be bound.
	 */
	public BackendService serveBackendAndBilling(IBinder billing) {
		if (!mqtt) {
			shadowOf(app).declareComponentUnbindable(new ComponentName(app, MqttService.class.getName()));
		}
		Intent billingIntent = new Intent(InAppBillingService.ACTION_BIND)
				.setClassName(app.getPackageName(), InAppBillingService.class.getName());
		serve(billingIntent, billing != null ? billing : create(billingIntent, InAppBillingService.class).onBind(billingIntent));
		Intent backendIntent = new Intent(app, BackendService.class);
		BackendService backend = create(backendIntent, BackendService.class);
		serve(backendIntent, backend.onBind(backendIntent));
		return backend;
	}

	private <T extends Service> T create(Intent intent, Class<T> service) {
		T created = Robolectric.buildService(service, intent).create().get();
		this.created.add(created);
		return created;
	}

	private void serve(Intent intent, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	/** The next request not taken yet, as {"METHOD /path", body}, waiting for it on the main thread. */
	public String[] takeRequest() throws InterruptedException {
		runMainUntil(() -> requests.size() > taken);
		String[] request = requests.get(taken++).split(" ", 3);
		return new String[] {request[0] + " " + request[1], request[2]};
	}

	/** The first request whose "METHOD /path" starts with the prefix, waiting for it on the main thread. */
	public String awaitRequest(String prefix) throws InterruptedException {
		String[] found = new String[1];
		runMainUntil(() -> {
			for (String request : requests) {
				if (request.startsWith(prefix)) {
					found[0] = request;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Runs the main thread's queue one task at a time until the condition holds, so that what it
	 * waits for is seen before the tasks that follow it run (a screen that the app starts is there
	 * before the video session that it also started has connected, as on a device).
	 */
	public static void runMainTasksUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	/** The backend has finished its start (its state machine is IDLE): before that, going live or joining does nothing. */
	public static boolean startedUp() {
		return StateManager.stateMachine != null && StateManager.stateMachine.getCurrentState() == ApplicationState.IDLE;
	}

	/**
	 * A finger's tap at the middle of the view, as a device gives it: a touch down and up sent through
	 * the view's window, so that a view lying over it takes the touch instead. Fails when the touch
	 * does not reach the view (or a view inside it). The click runs with the main thread's next tasks.
	 */
	public static void touch(View view) {
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		View window = view.getRootView();
		long time = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		View reached = window;
		try {
			Field first = ViewGroup.class.getDeclaredField("mFirstTouchTarget");
			first.setAccessible(true);
			for (Object target; reached instanceof ViewGroup && (target = first.get(reached)) != null; ) {
				Field child = target.getClass().getDeclaredField("child");
				child.setAccessible(true);
				reached = (View) child.get(target);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		for (View inside = reached; inside != view; inside = (View) inside.getParent()) {
			if (!(inside.getParent() instanceof View)) {
				throw new AssertionError("a touch at " + x + "," + y + " on " + view + " reached " + reached);
			}
		}
		window.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Runs the main thread's queue (where replies and service connections arrive) until the condition holds. */
	public static void runMainUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
