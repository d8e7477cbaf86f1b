/*
 * Keeps the members of each group as rows at the group-member contract URI, one row per username
 * and groupId, with an isAdmin flag stored as 1 or 0. Saving a group's members first deletes every
 * existing row for that group and then writes each given member. Reading rebuilds LRGroupMember
 * objects from those rows.
 */
package com.tallevex.carmen.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tallevex.carmen.data.LRGroupMember;

import java.util.ArrayList;

/*
 * This is the Public API for Group Members Operations
 */
public class LRProviderGroupMemberUtils {
	/**
	 * Replaces the member rows for groupId with the given list, writing each row's groupId column
	 * from the argument. The list must be non-null because it is iterated.
	 */
	public static void saveorUpdateGroupMembersList(Context context, ArrayList<LRGroupMember> groupsMembersList, String groupId) {
		deleteGroupMembers(context, groupId);
		for (LRGroupMember member : groupsMembersList) {
			final ContentValues values = new ContentValues();
			values.put("username", member.getUsername());
			values.put("groupId", groupId);
			// The flag is stored as an integer, and getGroupMembersList reads exactly 1 back as
			// admin.
			if (member.isAdmin()) {
				values.put("isAdmin", 1);
			}
			else {
				values.put("isAdmin", 0);
			}

			// Updates when a row already exists for this username and the member's own groupId,
			// and inserts otherwise.
			if (isExistsMemberWithGroupId(context, member.getUsername(), member.getGroupId())) {
				context.getContentResolver().update(LRProvider.LRGroupMemberContract.CONTENT_URI, values,
						"username=? AND groupId=? ",
						new String[] { member.getUsername(), member.getGroupId() });
			}
			else {
				context.getContentResolver().insert(LRProvider.LRGroupMemberContract.CONTENT_URI, values);
			}
		}
	}

	/**
	 * A null groupId skips the delete entirely.
	 */
	public static void deleteGroupMembers(Context context, String groupId) {

		if (groupId != null) {
			context.getContentResolver().delete(LRProvider.LRGroupMemberContract.CONTENT_URI,
					"groupId=? ", new String[] { groupId });
		}
	}

	/**
	 * Returns true when at least one row matches both username and groupId. It returns false when
	 * none match or the query returns null.
	 */
	public static boolean isExistsMemberWithGroupId(Context context, String username, String groupId) {
		boolean exists = false;
		Cursor cursor = context
				.getContentResolver()
				.query(LRProvider.LRGroupMemberContract.CONTENT_URI,
						null,
						"username=? AND groupId=? ",
						new String[] { username, groupId }, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				exists = true;
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}

		}
		return exists;
	}

	/**
	 * Returns an empty list for a null groupId, a null cursor or no matching rows.
	 */
	public static ArrayList<LRGroupMember> getGroupMembersList(Context context, String groupId) {
		ArrayList<LRGroupMember> groupsMembersList = new ArrayList<LRGroupMember>();
		if (groupId != null) {
			Cursor cursor = context.getContentResolver().query(LRProvider.LRGroupMemberContract.CONTENT_URI, null,
					"groupId=? ", new String[] { groupId }, null);
			if (cursor == null) {
				return groupsMembersList;
			}
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					LRGroupMember member = new LRGroupMember();

					member.setGroupId(cursor.getString(cursor.getColumnIndex("groupId")));
					member.setUsername(cursor.getString(cursor.getColumnIndex("username")));
					member.setAdmin(cursor.getInt(cursor.getColumnIndex("isAdmin")) == 1);

					groupsMembersList.add(member);

					cursor.moveToNext();
				}

			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
			return groupsMembersList;
		}
		else {
			return groupsMembersList;
		}

	}

}
