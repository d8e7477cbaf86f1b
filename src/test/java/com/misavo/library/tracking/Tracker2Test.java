/*
 * Checks that Tracker2 turns caller values, device details and publisher tags into one analytics
 * event, that errors become an event carrying their code and message, and that init fetches and
 * stores an advertising id. setUp makes async tasks run on the calling thread and clears the
 * publisher data. Each test then reads the single log line under the tag "marauder" and matches
 * its start and end.
 */
package com.misavo.library.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.misavo.library.config.ErrorEvent;
import com.misavo.library.config.ErrorType2;
import com.misavo.library.config.PublisherData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import libraries.marauder.analytics.e;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Tracker2Test {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// AdvertisingIdTask runs on the calling thread, its result on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Publisher data is set through a static call and outlives a test, so it is cleared here;
		// without this, the "placement" tag from one test could appear in the events of the next.
		Tracker2.setPublisherData(null);
	}

	/** The events the analytics logger received (the stand-in logs each one) */
	private static String tracked() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("marauder");
		// Exactly one log is expected, so each test must trigger a single event; a second tracked
		// event fails here.
		assertEquals(1, logs.size());
		return logs.get(0).msg;
	}

	@Test
	public void tracksAVisitWithTheDeviceValuesAndPublisherTags() {
		PublisherData publisher = new PublisherData();
		publisher.trackingTags.put("placement", "home");
		Tracker2.init(context);
		Tracker2.setPublisherData(publisher);

		e values = new e();
		values.put("screen", "moments");
		Tracker2.trackVisit(values);

		String event = tracked();
		// The caller's values come first in the event, then the device values, and the publisher's
		// tags close it, which is why the test checks both the start and the end.
		assertTrue(event, event.startsWith("misavo_visit {screen=moments, "));
		assertTrue(event, event.contains("os=Android, os_version=" + Build.VERSION.RELEASE));
		assertTrue(event, event.contains("bundle=com.tallevex.carmen"));
		assertTrue(event, event.contains("model=" + Build.MODEL));
		assertTrue(event, event.endsWith("placement=home}"));
	}

	@Test
	public void tracksAnErrorWithItsCodeAndMessage() {
		Tracker2.init(context);
		Tracker2.trackError(new e(), new ErrorEvent(ErrorType2.LinearFileTimeout, "timeout=5000ms"));

		String event = tracked();
		assertTrue(event, event.startsWith("misavo_sdk_internal {"));
		assertTrue(event, event.endsWith("error_code=LinearFileTimeout, error_msg=timeout=5000ms}"));
	}

	@Test
	public void initFetchesTheAdvertisingIdAndStoresIt() {
		Tracker2.init(context);
		// The stored id only exists after the result posted to the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();

		String stored = context.getSharedPreferences("LRSDKIDFA", 0).getString("advertisingId", "");
		// Only the length is checked because the id differs on each run; 36 is the length of a
		// hyphenated UUID string.
		assertEquals(36, stored.length());
		assertEquals(stored, DeviceInfo.advertisingId);
	}
}
