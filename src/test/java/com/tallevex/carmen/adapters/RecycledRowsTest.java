/*
 * Binds one view holder to a list item and then to a different item, and checks that visibility
 * set for the first is reset for the second. The online friends adapter is checked on its live
 * badge, and the school members adapter on the row's own visibility. Calling bindViewHolder twice
 * on the same holder does what a RecyclerView does when it reuses a row, without needing a
 * laid-out list.
 */
package com.tallevex.carmen.adapters;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.R;

import com.tallevex.carmen.data.ContactAvailability;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.MomentData;
import com.tallevex.carmen.data.SchoolMemberData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** A row that a list reuses for another item shows that item, not what the row showed before. */
@RunWith(RobolectricTestRunner.class)
public class RecycledRowsTest {

	/**
	 * Field initializers run for each test, since JUnit makes a new instance of the class per test
	 * method, so each test gets a freshly set-up activity.
	 */
	private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	/**
	 * The frame only serves as the parent that inflation needs; rows are never attached to it.
	 */
	private final FrameLayout parent = new FrameLayout(activity);

	private static ContactData friend(String username, int onlineStatus, String sessionId) {
		ContactData friend = new ContactData();
		friend.setUsername(username);
		friend.setOnlineStatus(onlineStatus);
		friend.setCurrentSessionId(sessionId);
		return friend;
	}

	@Test
	public void anOfflineFriendInARowThatShowedALiveOneHasNoLiveBadge() {
		OnlineFriendsAdapter adapter = new OnlineFriendsAdapter(activity, null);
		adapter.updateMomentData(new ArrayList<MomentData>());
		ArrayList<Object> friends = new ArrayList<>();
		// Item 0 is the live case: online status 1 and a session id. Item 1 is offline: status 0
		// and an empty session id.
		friends.add(friend("ana", 1, "moment-1"));
		friends.add(friend("ion", 0, ""));
		adapter.updateOnlineFriends(friends);

		// View type 1 is passed because the row it produces holds text_view_is_live, which both
		// assertions read.
		RecyclerView.ViewHolder row = adapter.createViewHolder(parent, 1);
		adapter.bindViewHolder(row, 0);
		assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.text_view_is_live).getVisibility());
		adapter.bindViewHolder(row, 1);
		// After rebinding to the offline friend, the badge the first bind showed must be hidden
		// again.
		assertEquals(View.GONE, row.itemView.findViewById(R.id.text_view_is_live).getVisibility());
	}

	@Test
	public void aSchoolmateInARowThatHidAPlaceholderFriendIsShown() throws Exception {
		AppHarness.storeAccount("+12025550100");
		SchoolMembersAdapter adapter = new SchoolMembersAdapter(activity);
		ArrayList<SchoolMemberData> members = new ArrayList<>();
		members.add(new SchoolMemberData("dan", 0, 0, 0, 0));
		members.add(new SchoolMemberData("eva", 0, 0, 0, 0));
		adapter.updateSchoolMembers(members);
		HashMap<String, ContactData> friends = new HashMap<>();
		// "dan" has a DUMMY friend entry and is expected to hide its row. "eva" has no entry in
		// the map and must show.
		friends.put("dan", new ContactData("Dan", "+12025550111", ContactAvailability.DUMMY));
		adapter.updateFriends(friends);
		adapter.updatePendingRequest(new HashSet<String>());

		SchoolMembersAdapter.ViewHolder row = adapter.createViewHolder(parent, 0);
		adapter.bindViewHolder(row, 0);
		assertEquals(View.GONE, row.itemView.getVisibility());
		adapter.bindViewHolder(row, 1);
		// Rebinding to "eva" must restore the row's visibility that the bind for "dan" set to
		// GONE.
		assertEquals(View.VISIBLE, row.itemView.getVisibility());
	}
}
