/*
 * Stores two unfollowed channels and an ended moment that lists them, then shows that moment's
 * follow suggestions in a bare fragment activity. It checks that one row is built per channel, and
 * that following one channel shows the progress layout on that row only.
 */
package com.tallevex.carmen.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.tallevex.carmen.R;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.data.MomentData;
import com.tallevex.carmen.data.MomentRole;
import com.tallevex.carmen.data.MomentStatus;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.provider.LRProviderMomentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FollowChannelUserSuggestionFragmentTest {

	/**
	 * Saves or updates a channel with the given id and name, owned by ro and marked as not
	 * followed.
	 */
	private static void channel(FragmentActivity context, String id, String name) {
		LRChannelData channel = new LRChannelData();
		channel.setId(id);
		channel.setName(name);
		channel.setOwnerUsername("ro");
		channel.setFollowingStatus(LRChannelData.FollowingStatus.NOT_FOLLOWING);
		LRProviderChannelUtils.saveOrUpdateChannel(context, channel);
	}

	@Test
	public void afterAMomentItsChannelsAreOfferedAndFollowingOneMarksOnlyItsRow() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		channel(host, "c1", "Chess club");
		channel(host, "c2", "Choir");
		MomentData moment = new MomentData();
		moment.setSessionId("moment-3");
		moment.setTimeStamp(1000L);
		moment.setMomentStatus(MomentStatus.ENDED);
		moment.setMomentRole(MomentRole.PARTICIPANT);
		moment.setChannelIdList(new ArrayList<>(Arrays.asList("c1", "c2")));
		// The moment lists the ids c1 and c2, and the fragment is later created with its session
		// id, moment-3.
		LRProviderMomentUtils.upsertMoment(host, moment);

		FollowChannelUserSuggestionFragment suggestions = FollowChannelUserSuggestionFragment.create("moment-3", false);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, suggestions).commitNow();
		ViewGroup rows = suggestions.getView().findViewById(R.id.followMultiChannelItems);
		assertEquals(2, rows.getChildCount());

		// Each follow button is tagged with its channel id, so the tag c2 finds the Choir row's
		// button.
		Button followChoir = rows.findViewWithTag("c2");
		followChoir.performClick();
		// Only row 1, whose button was tapped, shows progress; row 0 stays hidden.
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.follow_channel_progress_layout).getVisibility());
		assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.follow_channel_progress_layout).getVisibility());
	}
}
