/*
 * Queues two GetSchoolBenefitsJobs, as the ranked schools screen does, and checks that each job
 * posts to its own school's benefits path. It also checks that each answer comes back as a
 * SchoolRankedFragmentEvent whose type carries that job's position. One canned reply serves both
 * requests.
 */
package com.tallevex.carmen.jobs;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.events.SchoolRankedFragmentEvent;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GetSchoolBenefitsJobTest {

	public static class Receiver {
		final List<SchoolRankedFragmentEvent> events = new CopyOnWriteArrayList<>();

		public void onEvent(SchoolRankedFragmentEvent event) {
			events.add(event);
		}
	}

	private AppHarness server;
	private final Receiver receiver = new Receiver();

	@Before
	public void setUp() throws Exception {
		server = new AppHarness();
		EventBus.getDefault().register(receiver);
	}

	@After
	public void tearDown() {
		EventBus.getDefault().unregister(receiver);
		server.stop();
	}

	@Test
	public void everyRankedSchoolGetsItsBenefits() throws Exception {
		server.reply = "{\"benefits\":{\"benefits\":{\"description\":[\"+10% hearts\"]}}}";
		// as the ranked schools screen queues them, one per school
		CarmenApp.getInstance().getJobManager().addJob(new GetSchoolBenefitsJob(0, "s1"));
		CarmenApp.getInstance().getJobManager().addJob(new GetSchoolBenefitsJob(1, "s2"));

		// Sorted sets are used because the two jobs may reach the server, and deliver their
		// events, in either order.
		Set<String> paths = new TreeSet<>();
		paths.add(server.takeRequest()[0]);
		paths.add(server.takeRequest()[0]);
		assertEquals("[POST /secure/rest/v2/schools/s1/action/benefits, POST /secure/rest/v2/schools/s2/action/benefits]",
				paths.toString());

		AppHarness.runMainUntil(() -> receiver.events.size() == 2);
		Set<String> types = new TreeSet<>();
		for (SchoolRankedFragmentEvent event : receiver.events) {
			types.add(event.eventType.name());
			// The reply's single description string gives each event a list of one entry.
			assertEquals(1, ((ArrayList<?>) event.data).size());
		}
		// Positions 0 and 1, given to the jobs, come back as BENEFITS_DATA_POS_0 and
		// BENEFITS_DATA_POS_1, so each event carries its own job's position.
		assertEquals("[BENEFITS_DATA_POS_0, BENEFITS_DATA_POS_1]", types.toString());
	}
}
