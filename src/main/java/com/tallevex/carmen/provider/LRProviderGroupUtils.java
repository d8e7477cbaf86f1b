/*
 * Stores group rows at the groups contract URI and hands each group's members to
 * LRProviderGroupMemberUtils, so every group save and read also touches member rows.
 * saveOrUpdateGroup checks for an existing groupId to choose between update and insert, then
 * replaces the member list. getGroupById and getGroupList rebuild groups and attach the member
 * list fetched for each one. deleteGroup removes members, then moment rows with the same groupId,
 * then the group row.
 */
package com.tallevex.carmen.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.tallevex.carmen.data.LRGroupData;
import com.tallevex.carmen.data.LRGroupMember;
import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;

/*
 * This is the Public API for Groups Operations
 */
public class LRProviderGroupUtils {

	public static final String TAG = "LRProviderGroupUtils";

	/**
	 * Does nothing for a null group or a null id. Only non-null name, description, owner and
	 * timestamp are put, so an update leaves a column unchanged when its value is null instead of
	 * clearing it. Member rows are replaced on both the insert and update paths, and
	 * getGroupsMembersList must be non-null because that save iterates it.
	 */
	public static void saveOrUpdateGroup(Context context, LRGroupData group) {

		final ContentValues values = new ContentValues();
		if (group == null || group.getId() == null) {
			return;
		}
		values.put("groupId", group.getId());
		if (group.getName() != null) {
			values.put("groupName", group.getName());
		}
		if (group.getDescription() != null) {
			values.put("groupDescription", group.getDescription());
		}
		if (group.getOwnerUsername() != null) {
			values.put("groupOwner", group.getOwnerUsername());
		}
		if (group.getTimestamp() != null) {
			values.put("groupTimeStamp", group.getTimestamp());
		}
		if (isGroupExistsById(context, group.getId())) {
			Log.d(TAG, "Updating group for id" + group.getId());
			int update = context.getContentResolver().update(LRProvider.LRGroupsContract.CONTENT_URI, values,
					"groupId=?", new String[] { group.getId() });
			Log.d(TAG, "rows effected = " + update);
		}
		else {
			Log.d(TAG, "Inserting group for id" + group.getId());
			context.getContentResolver().insert(LRProvider.LRGroupsContract.CONTENT_URI, values);
		}
		LRProviderGroupMemberUtils.saveorUpdateGroupMembersList(context, group.getGroupsMembersList(), group.getId());

	}

	/**
	 * Returns true if any row has this groupId. A null cursor is logged and yields false.
	 */
	public static boolean isGroupExistsById(Context context, String groupId) {
		boolean exists = false;
		final Cursor cursor = context.getContentResolver().query(LRProvider.LRGroupsContract.CONTENT_URI, null,
				"groupId=?", new String[] { groupId }, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				exists = true;
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		else {
			Log.d(TAG, "Group doesn't exist in database for id" + groupId);
		}
		return exists;
	}

	/**
	 * Returns a new LRGroupData filled only when exactly one row matches. Otherwise it returns an
	 * empty object rather than null. Members are loaded by a separate query while this cursor is
	 * still open.
	 */
	public static LRGroupData getGroupById(Context context, String groupId) {
		LRGroupData group = new LRGroupData();
		Cursor cursor = context.getContentResolver().query(LRProvider.LRGroupsContract.CONTENT_URI, null,
				"groupId=?", new String[] { groupId }, null);

		if (cursor == null) {
			Log.d(TAG, "Group doesn't exist in database for id" + groupId);
			return group;
		}

		if (cursor.getCount() == 1) {
			if (cursor.moveToFirst()) {
				group.setId(cursor.getString(cursor.getColumnIndex("groupId")));
				group.setName(cursor.getString(cursor.getColumnIndex("groupName")));
				group.setDescription(cursor.getString(cursor.getColumnIndex("groupDescription")));
				group.setOwnerUsername(cursor.getString(cursor.getColumnIndex("groupOwner")));
				group.setTimestamp(cursor.getString(cursor.getColumnIndex("groupTimeStamp")));
				Log.d(TAG, DatabaseUtils.dumpCursorToString(cursor));

				ArrayList<LRGroupMember> membersList = LRProviderGroupMemberUtils.getGroupMembersList(context, group.getId());
				group.setMembersList(membersList);
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}

		return group;

	}

	/**
	 * Saves each group in list order. Each one is a full upsert plus member replacement, so n
	 * groups cost at least n existence queries.
	 */
	public static void saveGroupList(Context mContext, ArrayList<LRGroupData> groupsList) {
		for (LRGroupData group : groupsList) {
			/*
			 * saving group data
			 */
			saveOrUpdateGroup(mContext, group);

		}
	}

	public static ArrayList<LRGroupData> getGroupList(Context context) {
		Log.d(TAG, "getGroupList ");
		ArrayList<LRGroupData> list = new ArrayList<LRGroupData>();
		Cursor cursor = null;
		// Sorts by groupName ignoring case, so "alpha", "Beta", "gamma" come out in that order.
		cursor = context.getContentResolver().query(LRProvider.LRGroupsContract.CONTENT_URI, null, null, null,
				"groupName COLLATE NOCASE ASC");

		if (cursor == null) {
			Log.d(TAG, "Groups count is 0");
			return list;
		}

		Log.d(TAG, "Groups count  = " + cursor.getCount());
		if (cursor.getCount() > 0) {

			Log.d(TAG, "Groups count  = " + cursor.getCount());
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				LRGroupData group = new LRGroupData();
				group.setId(cursor.getString(cursor.getColumnIndex("groupId")));
				group.setName(cursor.getString(cursor.getColumnIndex("groupName")));
				group.setDescription(cursor.getString(cursor.getColumnIndex("groupDescription")));
				group.setOwnerUsername(cursor.getString(cursor.getColumnIndex("groupOwner")));
				group.setTimestamp(cursor.getString(cursor.getColumnIndex("groupTimeStamp")));

				// Issues one extra member query per group row.
				ArrayList<LRGroupMember> membersList = LRProviderGroupMemberUtils.getGroupMembersList(context, group.getId());
				group.setMembersList(membersList);

				list.add(group);

				cursor.moveToNext();
			}

		}
		if (!cursor.isClosed()) {
			cursor.close();
		}

		return list;

	}

	/**
	 * Deletes in a fixed order: member rows, then moment rows tied to the group, then the group
	 * row. Only the group row count is logged.
	 */
	public static void deleteGroup(Context context, String groupId) {
		LRProviderGroupMemberUtils.deleteGroupMembers(context, groupId);
		context.getContentResolver().delete(LRProvider.LRMomentContract.CONTENT_URI, "groupId=?",
				new String[] { groupId });

		final int deletedCount = context.getContentResolver().delete(LRProvider.LRGroupsContract.CONTENT_URI,
				"groupId=?", new String[] { groupId });
		Log.d(TAG, "Delete group : " + deletedCount);
	}
}
