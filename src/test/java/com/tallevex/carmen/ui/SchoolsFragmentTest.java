package com.tallevex.carmen.ui;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.provider.LRProviderChannelUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchoolsFragmentTest {

	public static class Host extends FragmentActivity implements SchoolsFragment.OnFragmentInteractionListener {
		final List<String> taps = new ArrayList<>();

		@Override
		public void onOwnSchoolTapped(String schoolId) {
			taps.add("own " + schoolId);
		}

		@Override
		public void onTopRankingTapped(ArrayList<String> ids) {
			taps.add("top " + ids);
		}
	}

	private static SchoolData school(String id, String name, long hearts) {
		SchoolData school = new SchoolData();
		school.setSchoolId(id);
		school.setSchoolName(name);
		school.setOwner("ro");
		school.setHeartsSchoolCount(hearts);
		school.setChannelType(1);
		return school;
	}

	@Test
	public void theRankingShowsTheTopThreeApartAndTheOwnSchoolLeadsToItsPage() throws Exception {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		ArrayList<SchoolData> schools = new ArrayList<>();
		schools.add(school("s1", "Alpha", 50));
		schools.add(school("s2", "Beta", 900));
		schools.add(school("s3", "Gamma", 300));
		schools.add(school("s4", "Delta", 700));
		schools.add(school("s5", "Epsilon", 10));
		LRProviderChannelUtils.saveSchoolList(host, schools);
		PreferenceManager.getDefaultSharedPreferences(host).edit()
				.putString("ownSchool", new Gson().toJson(schools.get(2))).commit();

		SchoolsFragment fragment = SchoolsFragment.Companion.newInstance();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		RecyclerView rest = fragment.getView().findViewById(R.id.schools_recycler);
		for (int i = 0; i < 100 && rest.getAdapter().getItemCount() == 0; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}

		assertEquals("Beta", ((TextView) fragment.getView().findViewById(R.id.school_name_1_tv)).getText().toString());
		assertEquals("Delta", ((TextView) fragment.getView().findViewById(R.id.school_name_2_tv)).getText().toString());
		assertEquals("Gamma", ((TextView) fragment.getView().findViewById(R.id.school_name_3_tv)).getText().toString());
		assertEquals(2, rest.getAdapter().getItemCount());
		rest.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rest.layout(0, 0, 480, 800);
		View fourth = rest.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Alpha", ((TextView) fourth.findViewById(R.id.tv_school_name)).getText().toString());
		assertEquals("4", ((TextView) fourth.findViewById(R.id.tv_position)).getText().toString());
		assertEquals("50", ((TextView) fourth.findViewById(R.id.tv_hearts)).getText().toString());
		assertEquals("Gamma", ((TextView) fragment.getView().findViewById(R.id.school_name_tv)).getText().toString());

		fragment.getView().findViewById(R.id.top_3_layout).performClick();
		fragment.getView().findViewById(R.id.own_school_view).performClick();
		assertEquals("[top [s2, s4, s3], own s3]", host.taps.toString());
	}
}
