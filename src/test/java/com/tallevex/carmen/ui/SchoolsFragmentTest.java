/*
 * A Robolectric test that follows the schools screens from the home screen, using canned replies
 * for the moments list, a school's students, the benefits and the account. It opens the ranking
 * from the moments fragment, then the own school's page from the ranking, and adds a student as a
 * friend. It then goes back and opens the top-three page. The shown helper idles the looper and
 * returns the fragment in the root container, row lays a RecyclerView out until the row at a
 * position is bound, and text reads a TextView by id.
 */
package com.tallevex.carmen.ui;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.app.StartScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchoolsFragmentTest {

	/**
	 * The arguments are the id, the name, the student count (written as a quoted string) and the
	 * hearts count (written as a number); for example, s2, Beta, 9, 900 gives "studentCount":"9"
	 * and "heartsCount":900.
	 */
	private static final String SCHOOL = "{\"_id\":\"%s\",\"name\":\"%s\",\"owner\":\"ro\",\"studentCount\":\"%d\",\"heartsCount\":%d}";

	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		harness.serveBackendAndBilling(null);
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static View row(RecyclerView list, int position) throws InterruptedException {
		// The test waits until the adapter holds the position, then lays the list out at 480 by
		// 800 so that the view holder at that position is bound.
		AppHarness.runMainUntil(() -> list.getAdapter().getItemCount() > position);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static Fragment shown(StartScreenActivity home) {
		shadowOf(Looper.getMainLooper()).idle();
		return home.getSupportFragmentManager().findFragmentById(R.id.root_container);
	}

	@Test
	public void theHomeLeadsToTheRankingTheOwnSchoolsStudentsAndTheTopSchoolsBenefits() throws Exception {
		// The five schools have 50, 900, 300, 700 and 10 hearts. The checks below expect them
		// ranked by hearts: Beta, Delta and Gamma on top, Alpha fourth and Epsilon fifth. Gamma is
		// also the followed school.
		harness.replies.put("/school/moments/list", "{\"popularSchools\":["
				+ String.format(SCHOOL, "s1", "Alpha", 4, 50) + "," + String.format(SCHOOL, "s2", "Beta", 9, 900) + ","
				+ String.format(SCHOOL, "s3", "Gamma", 3, 300) + "," + String.format(SCHOOL, "s4", "Delta", 7, 700) + ","
				+ String.format(SCHOOL, "s5", "Epsilon", 1, 10) + "],\"followingSchools\":[" + String.format(SCHOOL, "s3", "Gamma", 3, 300) + "]}");
		// The student whose username matches the account is expected at position 0 and marked as
		// the user; the other student gets an Add button and shows 12 hearts.
		harness.replies.put("/school/students", "{\"students\":[{\"gradeNumber\":9,\"studentData\":{\"username\":\"ana\",\"heartsCount\":12}},"
				+ "{\"gradeNumber\":10,\"studentData\":{\"username\":\"maria\",\"heartsCount\":1200}}]}");
		harness.replies.put("/action/benefits", "{\"benefits\":{\"benefits\":{\"description\":[\"+10% hearts\"]}}}");
		// the account's school, as the server keeps it
		harness.replies.put("/updateaccount", "{\"school\":{\"name\":\"Gamma\",\"schoolId\":\"s3\",\"gradeObjectId\":\"g9\","
				+ "\"classObjectId\":\"c9\",\"gradeNumber\":9,\"letterNumber\":1}}");
		StartScreenActivity home = AppHarness.startHome();
		// the moments list brings the schools; the followed one updates the own school
		AppHarness.runMainUntil(() -> PreferenceManager.getDefaultSharedPreferences(home)
				.getString("ownSchool", "").contains("\"owner\":\"ro\""));

		home.getSupportFragmentManager().findFragmentByTag("moments_fragment").getView()
				.findViewById(R.id.schoolRankingImage).performClick();
		View ranking = shown(home).getView();
		RecyclerView rest = ranking.findViewById(R.id.schools_recycler);
		// Position 1 of the recycler is fifth overall, because the first three schools sit in
		// their own views above it.
		View fifth = row(rest, 1);
		assertEquals("Beta", text(ranking, R.id.school_name_1_tv));
		assertEquals("Delta", text(ranking, R.id.school_name_2_tv));
		assertEquals("Gamma", text(ranking, R.id.school_name_3_tv));
		assertEquals("Epsilon", text(fifth, R.id.tv_school_name));
		assertEquals("5", text(fifth, R.id.tv_position));
		assertEquals("Gamma", text(ranking, R.id.school_name_tv));
		// The own school's figures match Gamma's entry: 300 hearts and 3 students.
		assertEquals("300 3", text(ranking, R.id.hearts_count_tv) + " " + text(ranking, R.id.student_count_tv));
		assertEquals("900 9", text(ranking, R.id.school_hearts_1_tv) + " " + text(ranking, R.id.student_count_1_tv));

		ranking.findViewById(R.id.own_school_view).performClick();
		View school = shown(home).getView();
		assertEquals("Gamma 300 3", text(school, R.id.channelNameTv) + " " + text(school, R.id.heartCountTv) + " " + text(school, R.id.followerCountTv));
		// The students request must carry exactly s3, the own school's id, as its body.
		assertEquals("POST /secure/rest/v2/school/students {\"schoolId\":\"s3\"}", harness.awaitRequest("POST /secure/rest/v2/school/students"));
		RecyclerView students = school.findViewById(R.id.membersRecyclerView);
		View ana = row(students, 1);
		// row is called twice for position 0, but each call lays out the same list again, so both
		// reads come from the same bound row.
		assertEquals("@maria you", text(row(students, 0), R.id.tv_name) + " " + text(row(students, 0), R.id.tv_add_friend));
		assertEquals("@ana Add 12", text(ana, R.id.tv_name) + " " + text(ana, R.id.tv_add_friend) + " " + text(ana, R.id.tv_hearts));

		ana.findViewById(R.id.tv_add_friend).performClick();
		String add = harness.awaitRequest("POST /secure/rest/v1/friend ");
		// Tapping Add must post a friend request that names that student.
		assertTrue(add, add.contains("\"uname\":\"ana\""));

		// Back returns to the ranking, whose top-three block opens the page checked next.
		home.onBackPressed();
		shown(home).getView().findViewById(R.id.top_3_layout).performClick();
		View top = shown(home).getView();
		assertEquals("Beta 900 9", text(top, R.id.schoolNameTextView1) + " " + text(top, R.id.heartsCountView1) + " " + text(top, R.id.followersCountView1));
		assertEquals("Gamma", text(top, R.id.schoolNameTextView3));
		// The benefits reply holds a single description, so the benefits list for the third place
		// must reach one item.
		AppHarness.runMainUntil(() -> ((RecyclerView) top.findViewById(R.id.schoolBenefitsRecyclerView3)).getAdapter().getItemCount() == 1);
	}
}
