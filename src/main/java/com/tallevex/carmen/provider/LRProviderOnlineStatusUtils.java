/*
 * Stores and reads each contact's online status in the contact table through the content resolver.
 * getOnlineStatusForUser matches the username case-insensitively and falls back to a blank
 * UserOnlineStatus when no row is found. insertOrUpdateOnlineStatusForUser writes the status
 * fields, reads the row back with an exact username match and returns it as ContactData, or null.
 */
package com.tallevex.carmen.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.UserOnlineStatus;

/**
 * Utils for reading and saving contacts online status
 *
 */
public class LRProviderOnlineStatusUtils {

    /**
     * Get contacts online status
     */
    public static UserOnlineStatus getOnlineStatusForUser(Context context, String username){

        // Case-insensitive match on username
        Cursor cursor = context.getContentResolver().query(LRProvider.LRContact.CONTENT_URI, null, "lower(username)=lower(?)", new String[]{String.valueOf(username)}, null);
        // Only the first matching row is used, and the cursor is closed after fromCursor, so it is
        // still open while the status is built.
        if (cursor != null && cursor.moveToFirst()) {
            UserOnlineStatus status = UserOnlineStatus.fromCursor(cursor);
            cursor.close();
            return status;
        }
        if (cursor != null) {
            cursor.close();
        }

        return new UserOnlineStatus();
    }

    /**
     * Insert or update a user contact with the current online status
     */
    public static ContactData insertOrUpdateOnlineStatusForUser(Context context, UserOnlineStatus onlineStatus) {
        // Only the four status columns are set, so an update leaves the contact's other columns as
        // they were.
        ContentValues contactValues = new ContentValues();
        contactValues.put("username", onlineStatus.getUsername());
        contactValues.put("onLineStatus", onlineStatus.getOnlineStatus().getNumber());
        contactValues.put("lastOnline", onlineStatus.getLastTimeOnline());
        contactValues.put("currentSessionId", onlineStatus.getSessionId());
        if (LRProviderUtils.isContactExistsByUsername(context, onlineStatus.getUsername())) {
            context.getContentResolver().update(LRProvider.LRContact.CONTENT_URI, contactValues, "username = ?",
                    new String[]{onlineStatus.getUsername()});
        } else {
            context.getContentResolver().insert(LRProvider.LRContact.CONTENT_URI, contactValues);
        }

        // The row is read back after the write so the caller receives the stored contact,
        // including columns not set here.
        Cursor cursor = context.getContentResolver().query(LRProvider.LRContact.CONTENT_URI, null, "username = ?", new String[]{onlineStatus.getUsername()}, null);
        if (cursor != null && cursor.moveToFirst()) {
            ContactData contact = ContactData.fromCursor(cursor);
            cursor.close();
            return contact;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;

    }
}
