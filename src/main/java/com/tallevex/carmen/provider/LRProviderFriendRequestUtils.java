/*
 * Reads and writes friend request rows through the content resolver at the friend-request contract
 * URI, keyed either by username (compared case-insensitively with lower()) or by facebookId.
 * saveOrUpdateLRFriendRequest picks its path from the status lookups: it tries username first,
 * then facebookId, and updates the row whichever key finds. If neither finds one, it inserts a new
 * row through saveLRFriendRequest. The status lookups return an empty string to mean "no single
 * matching row", and the upsert depends on that. Received requests are rows with status "pending"
 * and type "received"; two queries with the same selection list and count them.
 */
package com.tallevex.carmen.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.tallevex.carmen.data.LRUserData;
import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;

/*
 * This is the Public API for LRFriendRequest Operations
 */
public class LRProviderFriendRequestUtils {

	public static final String TAG = "LRProviderFriendRequestUtils";

	/**
	 * Inserts one row with all four columns. Success is reported only when the resolver returns a
	 * URI whose last segment is not "-1" and whose MIME type it can resolve, so a null URI or a
	 * "-1" id gives false. The log line runs before that check and prints even on failure.
	 */
	public static boolean saveLRFriendRequest(Context context, String username, String facebookId, String status, String type) {
		boolean success = false;

		ContentValues values = new ContentValues();
		values.put("username", username);
		values.put("facebookId", facebookId);
		values.put("status", status);
		values.put("type", type);
		Uri insertUri = context.getContentResolver().insert(LRProvider.LRUserFriendRequestsContract.CONTENT_URI, values);
		Log.d(TAG, "friend request saved for username " + username);
		if (insertUri != null && !insertUri.getLastPathSegment().equals("-1")) {
			final String uriType = context.getContentResolver().getType(insertUri);
			success = (uriType != null);
		}
		return success;
	}

	/**
	 * Upsert. A row matching the username case-insensitively gets its facebookId and status
	 * overwritten, with type left alone. Otherwise a row matching facebookId gets its username and
	 * status overwritten. Otherwise a new row is inserted with the type. Either update sets
	 * success to true without checking the affected row count. Example: stored
	 * ("Ann","42","pending") with the call ("ann","99","accepted") updates that row to facebookId
	 * "99" and status "accepted".
	 */
	public static boolean saveOrUpdateLRFriendRequest(Context context, String username, String facebookId, String status,
			String type) {
		boolean success = false;
		String requestStatus = "";
		ContentValues values = new ContentValues();

		requestStatus = getLRFriendRequestStatusByUsername(context, username);
		// An empty result means the username lookup found zero or several rows, had an empty
		// username, or read an empty stored status, so the facebookId key is tried next.
		if (!requestStatus.isEmpty()) {
			values.put("facebookId", facebookId);
			values.put("status", status);
			context.getContentResolver().update(LRProvider.LRUserFriendRequestsContract.CONTENT_URI, values,
					"lower(username)=lower(?)", new String[] { username });
			success = true;
		}
		else {
			requestStatus = getLRFriendRequestStatusByFacebookId(context, facebookId);
			if (!requestStatus.isEmpty()) {
				values.put("username", username);
				values.put("status", status);
				context.getContentResolver().update(LRProvider.LRUserFriendRequestsContract.CONTENT_URI, values,
						"facebookId=?", new String[] { facebookId });
				success = true;
			}
			else {
				success = saveLRFriendRequest(context, username, facebookId, status, type);
			}
		}

		return success;
	}

	/**
	 * Returns the status of the single row whose username matches ignoring case. It returns ""
	 * when username is empty, the query returns null, or zero or several rows match. username must
	 * be non-null because isEmpty is called on it.
	 */
	public static String getLRFriendRequestStatusByUsername(Context context, String username) {
		String friendRequestStatus = "";
		Cursor cursor = null;

		if (username.isEmpty()) {
			return friendRequestStatus;
		}

		/*
		 * use lower for case insensitive
		 */
		final String selection = "lower(username)=lower(?)";
		final String[] selectionArgs = { username };
		cursor = context.getContentResolver().query(LRProvider.LRUserFriendRequestsContract.CONTENT_URI, null, selection,
				selectionArgs, null);
		if (cursor == null) {
			Log.d(TAG, "getLRFriendRequestStatusByUsername database reading failed");
			return friendRequestStatus;
		}

		// Two or more matches are treated like none and give "".
		if (cursor.getCount() == 1) {
			if (cursor.moveToFirst()) {
				friendRequestStatus = cursor.getString(cursor.getColumnIndex("status"));
			}

		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return friendRequestStatus;
	}

	/**
	 * Returns a new LRUserData holding username, facebookId and status from the single
	 * case-insensitive match. With no match, several matches or a null cursor, the object comes
	 * back unfilled rather than null, so callers must check its fields. String.valueOf turns a
	 * null username into the text "null".
	 */
	public static LRUserData getLRFriendRequestDataByUsername(Context context, String username) {

		LRUserData friendRequest = new LRUserData();

		Cursor cursor = null;

		/*
		 * use lower for case insensitive
		 */
		final String selection = "lower(username)=lower(?)";
		final String[] selectionArgs = { String.valueOf(username) };
		cursor = context.getContentResolver().query(LRProvider.LRUserFriendRequestsContract.CONTENT_URI, null, selection,
				selectionArgs, null);
		if (cursor == null) {
			Log.d(TAG, "No entry in friend request database for username" + username);
			return friendRequest;
		}

		if (cursor.getCount() == 1) {
			if (cursor.moveToFirst()) {
				friendRequest.setUserName(cursor.getString(cursor.getColumnIndex("username")));
				friendRequest.setFacebookId(cursor.getString(cursor.getColumnIndex("facebookId")));
				friendRequest.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				Log.d(TAG, "Entry exists in friend request database for username" + friendRequest.getUserName());
			}

		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return friendRequest;
	}

	/**
	 * Same single-row rule as the username lookup, but facebookId is matched exactly rather than
	 * case-insensitively.
	 */
	public static String getLRFriendRequestStatusByFacebookId(Context context, String facebookId) {
		String friendRequestStatus = "";

		Cursor cursor = null;
		if (facebookId.isEmpty()) {
			return friendRequestStatus;
		}

		cursor = context.getContentResolver().query(LRProvider.LRUserFriendRequestsContract.CONTENT_URI, null,
				"facebookId=?", new String[] { facebookId }, null);
		if (cursor == null) {

			return friendRequestStatus;
		}

		if (cursor.getCount() == 1) {
			if (cursor.moveToFirst()) {
				friendRequestStatus = cursor.getString(cursor.getColumnIndex("status"));
			}

		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return friendRequestStatus;
	}

	/**
	 * Builds one LRUserData per pending received row, setting only username and facebookId. The
	 * list is empty when the query returns null or nothing matches.
	 */
	public static ArrayList<LRUserData> getReceivedFriendRequests(Context context) {
		Log.d(TAG, "getReceivedFriendRequests= ");
		ArrayList<LRUserData> list = new ArrayList<LRUserData>();
		Cursor cursor = null;
		final String selection = "status=? and type=?";
		final String[] selectionArgs = { "pending", "received" };
		cursor = context.getContentResolver().query(LRProvider.LRUserFriendRequestsContract.CONTENT_URI, null, selection,
				selectionArgs, null);
		if (cursor == null) {
			Log.d(TAG, "FriendRequests count is 0");
			return list;
		}
		if (cursor.getCount() > 0) {

			Log.d(TAG, "FriendRequests count  = " + cursor.getCount());
			// Starts at the first row and advances once per pass until the cursor is past the last
			// row.
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				LRUserData newUser = new LRUserData();
				newUser.setUserName(cursor.getString(cursor.getColumnIndex("username")));
				newUser.setFacebookId(cursor.getString(cursor.getColumnIndex("facebookId")));
				list.add(newUser);
				Log.d(TAG, "new object added and its username = " + newUser.getUserName());

				cursor.moveToNext();
			}

		}
		if (!cursor.isClosed()) {
			cursor.close();
		}

		return list;
	}

	/**
	 * Runs the same pending/received selection as getReceivedFriendRequests but only reads the row
	 * count, so the count matches that list's size only while both selections stay identical.
	 */
	public static int getReceivedFriendRequestsCount(Context context) {

		Log.d(TAG, "getReceivedFriendRequests= ");
		Cursor cursor = null;
		final String selection = "status=? and type=?";
		final String[] selectionArgs = { "pending", "received" };
		cursor = context.getContentResolver().query(LRProvider.LRUserFriendRequestsContract.CONTENT_URI, null, selection,
				selectionArgs, null);
		if (cursor == null) {
			Log.d(TAG, "FriendRequests count is 0");
			return 0;
		}
		final int count = cursor.getCount();
		if (!cursor.isClosed()) {
			cursor.close();
		}

		return count;
	}

	/**
	 * Deletes every row whose username equals the argument by plain equality, not the lower()
	 * comparison the lookups use. It only logs the deleted row count.
	 */
	public static void deleteFriendRequest(Context context, String username) {
		int rows = context.getContentResolver().delete(LRProvider.LRUserFriendRequestsContract.CONTENT_URI,
				"username=?", new String[] { username });
		Log.d(TAG, "delete user by username result = " + rows);
	}

}
