/*
 * Runs the school search job against the harness server and checks the JSON it posts and the
 * chooser event it posts back on the bus. A receiver registered per test records each event, so
 * the first one can be inspected. The helper searches group 3 for the keyword lincoln in the US.
 * For a next page it uses offset 18 and sets the more-results flag; otherwise it uses offset 0.
 */
package com.tallevex.carmen.jobs;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.events.ChooseSchoolFragmentEvent;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SchoolSearchJobTest {

	public static class Receiver {
		final List<ChooseSchoolFragmentEvent> events = new CopyOnWriteArrayList<>();

		public void onEvent(ChooseSchoolFragmentEvent event) {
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

	private void search(boolean nextPage) {
		// as the school chooser does: high schools, the second page starts at item 18
		CarmenApp.getInstance().getJobManager().addJobInBackground(
				new SchoolSearchJob(new int[] {3}, "lincoln", nextPage ? 18 : 0, "US", nextPage));
	}

	@Test
	public void sendsTheSearchAndPostsTheSchoolsFound() throws Exception {
		server.reply = "{\"schools\":[{\"id\":\"s1\",\"name\":\"Lincoln High\",\"owner\":\"us\",\"studentCount\":\"120\","
				+ "\"city\":\"Omaha\",\"state\":\"NE\",\"countryCode\":\"US\"}]}";
		// With nextPage true, offset 18 is sent as the page value and city and state go out as
		// empty strings. The answer comes back as a SCHOOL_MORE_RESULTS_RESPONSE event carrying
		// the parsed schools.
		search(true);

		String[] request = server.takeRequest();
		assertEquals("POST /secure/rest/v1/school/search", request[0]);
		assertEquals("{\"searchParams\":{\"filters\":{\"keyword\":\"lincoln\",\"city\":\"\",\"state\":\"\","
				+ "\"countryCode\":\"US\",\"group\":[3]},\"page\":18}}", request[1]);

		AppHarness.runMainUntil(() -> !receiver.events.isEmpty());
		ChooseSchoolFragmentEvent event = receiver.events.get(0);
		assertEquals("SCHOOL_MORE_RESULTS_RESPONSE", event.eventType.name());
		@SuppressWarnings("unchecked")
		ArrayList<SchoolData> schools = (ArrayList<SchoolData>) event.data;
		assertEquals(1, schools.size());
		assertEquals("s1", schools.get(0).getSchoolId());
		assertEquals("Lincoln High", schools.get(0).getSchoolName());
	}

	@Test
	public void aFailedSearchReportsTheErrorAndTheNextSearchStaysOnTheSecureServer() throws Exception {
		// A 500 status turns into a search-error event. The second search then checks that the
		// next request still uses the secure path, so one failure does not move the job to another
		// endpoint.
		server.status = 500;
		search(false);
		assertEquals("POST /secure/rest/v1/school/search", server.takeRequest()[0]);
		AppHarness.runMainUntil(() -> !receiver.events.isEmpty());
		assertEquals("SCHOOL_SEARCH_RESULT_ERROR", receiver.events.get(0).eventType.name());

		search(false);
		assertEquals("POST /secure/rest/v1/school/search", server.takeRequest()[0]);
	}
}
