/*
 * Drives the group editor end to end against a harness that serves canned backend replies. A test
 * opens the home screen, goes to the profile's group list, taps the create header or a group row,
 * and builds the AddGroupFragmentActivity from the intent that tap started. It queues the reply
 * for the endpoint it expects in harness.replies. It then waits for the exact request text and for
 * the activity to finish. setUp stores an account and two online contacts before each test, and
 * tearDown stops the harness.
 */
package com.tallevex.carmen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.AppHarness;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.ContactAvailability;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.provider.LRProviderGroupUtils;
import com.tallevex.carmen.provider.LRProviderUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class AddGroupFragmentActivityTest {

	/**
	 * Format arguments: the first %s and %1$s both take argument 1, and the last %s takes argument
	 * 2. format(GROUP, "maria", "ana") gives owner maria, maria as admin member and ana as plain
	 * member.
	 */
	private static final String GROUP = "{\"_id\":\"gr1\",\"name\":\"Band\",\"ownerUsername\":\"%s\",\"description\":\"\","
			+ "\"members\":[{\"username\":\"%1$s\",\"isAdmin\":true},{\"username\":\"%s\",\"isAdmin\":false}]}";
	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		harness.serveBackendAndBilling(null);
		// online friends, as a contacts sync leaves them
		for (String username : new String[] {"ana", "ben"}) {
			// The phone number ends in the username's length: "ana" and "ben" both have 3 letters,
			// so both get +12025550113.
			ContactData contact = new ContactData(username, "+1202555011" + username.length(), ContactAvailability.ONLINE);
			contact.setUsername(username);
			LRProviderUtils.saveContact(CarmenApp.getContext(), contact);
		}
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** Home screen, profile, groups and contacts: the list of groups the moments list brought. */
	private static StickyListHeadersListView groups(StartScreenActivity home) {
		AppHarness.openProfile(home);
		home.findViewById(2131297297).performClick();
		// Idling runs the work posted by the click, so the groups list is in the view tree before
		// listSticky is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return home.findViewById(R.id.listSticky);
	}

	private static AddGroupFragmentActivity opened(StartScreenActivity home) {
		// Robolectric records the started intent but does not launch it. The activity is built
		// from that same intent so its extras reach it, and the assertion makes sure the tap
		// opened the group editor.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(AddGroupFragmentActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(AddGroupFragmentActivity.class, next).setup().get();
	}

	/** The group the moments list brings, opened from its row. */
	private AddGroupFragmentActivity openGroup(String owner, String member) throws InterruptedException {
		// The moments list reply is what brings group gr1 into local storage, before the home
		// screen starts.
		harness.replies.put("/school/moments/list", "{\"groups\":[" + String.format(GROUP, owner, member) + "],\"existingGroups\":[\"gr1\"]}");
		StartScreenActivity home = AppHarness.startHome();
		// Waits until the group is saved locally, since the list shows only stored groups.
		AppHarness.runMainUntil(() -> LRProviderGroupUtils.isGroupExistsById(home, "gr1"));
		StickyListHeadersListView list = groups(home);
		// Rows are produced through the adapter's getView with no view to reuse, so they exist
		// even when the list is not laid out. The wait repeats until a row named "Band" appears
		// and is clicked.
		AppHarness.runMainUntil(() -> {
			StickyListHeadersAdapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, list.getWrappedList());
				TextView name = row.findViewById(R.id.group_list_friend_name);
				if (name != null && "Band".contentEquals(name.getText())) {
					row.findViewById(R.id.group_list_items_layout).performClick();
					return true;
				}
			}
			return false;
		});
		return opened(home);
	}

	private static void tapContact(AddGroupFragmentActivity activity, String username) {
		RecyclerView list = activity.findViewById(R.id.select_contacts_recycler_view);
		// Measuring and laying the list out in a 1000 by 5000 box makes it create holders for its
		// rows. findViewHolderForAdapterPosition returns null for rows that are not laid out.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 5000);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			if (((TextView) row.findViewById(R.id.text_view_contact_name)).getText().toString().contains(username)) {
				row.findViewById(R.id.relative_layout_contact_item).performClick();
			}
		}
	}

	@Test
	public void aGroupIsCreatedWithTheChosenFriendsAndGetsAPicture() throws Exception {
		harness.replies.put("/group/create", "{\"createdGroup\":" + String.format(GROUP, "maria", "ana") + "}");
		StartScreenActivity home = AppHarness.startHome();
		StickyListHeadersListView list = groups(home);
		// The header of section 0 carries the create group entry.
		list.getAdapter().getHeaderView(0, null, list.getWrappedList()).findViewById(R.id.create_group_header_layout).performClick();
		AddGroupFragmentActivity activity = opened(home);

		// A group being created shows no delete button.
		assertFalse(activity.findViewById(R.id.delete_group_button).isShown());
		tapContact(activity, "ana");
		// The first tap comes before a name is entered. Idling runs what it posts before the name
		// is set and the button is tapped again.
		activity.findViewById(R.id.createGroupButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.name_edittext)).setText("Band");
		activity.findViewById(R.id.createGroupButton).performClick();

		// awaitRequest returns the request line with its body. endsWith pins the exact body,
		// including member order and maria as owner and admin.
		String create = harness.awaitRequest("POST /secure/rest/v1/group/create");
		assertTrue(create, create.endsWith("{\"ownerUsername\":\"maria\",\"name\":\"Band\",\"description\":\"\",\"members\":"
				+ "[{\"username\":\"maria\",\"isAdmin\":true},{\"username\":\"ana\",\"isAdmin\":false}]}"));
		AppHarness.runMainUntil(() -> activity.isFinishing());
		// The name is read back from local storage under the id the canned create reply carried,
		// gr1.
		assertEquals("Band", LRProviderGroupUtils.getGroupById(activity, "gr1").getName());
		// with no picture picked, one of the generic group pictures is kept for it
		assertTrue(new File(activity.getFilesDir(), "LR_Group-gr1.jpg").exists());
	}

	@Test
	public void anAdminRenamesTheGroup() throws Exception {
		harness.replies.put("/group/edit", "{\"editedGroup\":" + String.format(GROUP, "maria", "ana").replace("Band", "Band II") + "}");
		AddGroupFragmentActivity activity = openGroup("maria", "ana");
		EditText name = activity.findViewById(R.id.name_edittext);
		// The current user, maria, owns the group here, so the name field is editable.
		assertTrue(name.isEnabled());

		name.setText("Band II");
		activity.findViewById(R.id.createGroupButton).performClick();
		String edit = harness.awaitRequest("POST /secure/rest/v1/group/edit");
		// contains checks do not depend on key order. An empty membersToDelete shows that a rename
		// removes nobody.
		assertTrue(edit, edit.contains("\"name\":\"Band II\"") && edit.contains("\"id\":\"gr1\"") && edit.contains("\"membersToDelete\":[]"));
		AppHarness.runMainUntil(() -> activity.isFinishing());
		assertEquals("Band II", LRProviderGroupUtils.getGroupById(activity, "gr1").getName());
	}

	@Test
	public void aQuickDoubleTapOnAMembersRemoveButtonRemovesThatMemberOnce() throws Exception {
		harness.replies.put("/group/edit", "{\"editedGroup\":" + String.format(GROUP, "maria", "ana") + "}");
		AddGroupFragmentActivity activity = openGroup("maria", "ana");
		RecyclerView members = activity.findViewById(R.id.selected_contacts_recycler_view);
		members.measure(0, 0);
		members.layout(0, 0, 1000, 5000);
		View remove = null;
		for (int i = 0; i < members.getAdapter().getItemCount(); i++) {
			View row = members.findViewHolderForAdapterPosition(i).itemView;
			if (((TextView) row.findViewById(R.id.contact_name_tv)).getText().toString().contains("ana")) {
				remove = row.findViewById(R.id.remove_contact_iv);
			}
		}
		// the second tap lands before the list is laid out again
		remove.performClick();
		// The second tap hits the same remove button before any relayout. Two members, maria and
		// ana, must drop to one, not zero.
		remove.performClick();
		assertEquals(1, members.getAdapter().getItemCount());

		activity.findViewById(R.id.createGroupButton).performClick();
		String edit = harness.awaitRequest("POST /secure/rest/v1/group/edit");
		// ana is listed once in membersToDelete, despite the two taps.
		assertTrue(edit, edit.contains("\"membersToDelete\":[\"ana\"]"));
	}

	@Test
	public void theOwnerDeletesTheGroup() throws Exception {
		harness.replies.put("/group/delete", "{}");
		AddGroupFragmentActivity activity = openGroup("maria", "ana");
		assertEquals(activity.getString(R.string.group_delete_button_text),
				((TextView) activity.findViewById(R.id.delete_group_button)).getText().toString());

		activity.findViewById(R.id.delete_group_button).performClick();
		// The confirmation dialog reuses the unfollow_button id for its confirming button.
		TextView delete = ShadowDialog.getLatestDialog().findViewById(R.id.unfollow_button);
		// "Delete group?" is confirmed with a Yes
		assertEquals(activity.getString(R.string.yes), delete.getText().toString());
		AppHarness.touch(delete);
		// The delete request must carry exactly the user and the group id.
		harness.awaitRequest("POST /secure/rest/v1/group/delete {\"username\":\"maria\",\"id\":\"gr1\"}");
		AppHarness.runMainUntil(() -> activity.isFinishing());
		// gone from the owner's groups without the delete notice, which the owner of a group made in this session does not hear
		assertFalse(LRProviderGroupUtils.isGroupExistsById(activity, "gr1"));
	}

	@Test
	public void aMemberWhoIsNoAdminCanOnlyLeaveTheGroup() throws Exception {
		harness.replies.put("/group/edit", "{\"editedGroup\":" + String.format(GROUP, "tom", "ana") + "}");
		// tom owns the group and maria is its plain member, so maria sees a read-only editor with
		// only the leave button.
		AddGroupFragmentActivity activity = openGroup("tom", "maria");
		assertFalse(activity.findViewById(R.id.name_edittext).isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.createGroupButton).getVisibility());
		assertTrue(activity.findViewById(R.id.delete_group_button).isShown());
		assertEquals(activity.getString(R.string.group_leave_button_text),
				((TextView) activity.findViewById(R.id.delete_group_button)).getText().toString());

		activity.findViewById(R.id.delete_group_button).performClick();
		AppHarness.touch(ShadowDialog.getLatestDialog().findViewById(R.id.unfollow_button));
		// Leaving is sent as an edit that lists maria, the current user, in membersToDelete.
		harness.awaitRequest("POST /secure/rest/v1/group/edit {\"username\":\"maria\",\"id\":\"gr1\",\"membersToDelete\":[\"maria\"]}");
		AppHarness.runMainUntil(() -> activity.isFinishing());
	}
}
