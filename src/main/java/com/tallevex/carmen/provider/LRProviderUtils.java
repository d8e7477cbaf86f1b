/*
 * Wraps the app's content provider in static helpers for four tables: contacts, blocked users,
 * moments and the user profile. Each reader queries a provider URI, copies columns by name into a
 * ContactData, list, Bundle or UserProfileData, and closes the cursor. Each writer builds
 * ContentValues and calls insert, update or delete. Inserts report success only when the returned
 * URI is non-null, does not end in "-1" and gets a MIME type back from the provider. Some writes
 * run on a new thread, and the blocked-user read runs on an executor but still blocks the caller
 * until it finishes.
 */
package com.tallevex.carmen.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.ContactAvailability;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.LRUserData;
import com.tallevex.carmen.data.MomentRole;
import com.tallevex.carmen.data.MomentStatus;
import com.tallevex.carmen.data.UserProfileData;
import com.tallevex.carmen.mqtt.MqttProto;
import com.tallevex.carmen.rest.MomentSessionEntity;
import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LRProviderUtils {
    public static final String TAG = "LRProviderUtils";

    public LRProviderUtils() {

    }

    /**
     * Returns every contact whose status is anything but OFFLINE, so any status other than OFFLINE
     * counts, not just ONLINE. Rows are ordered by username ignoring case. A null cursor yields an
     * empty list.
     */
    public static ArrayList<ContactData> getAllOnlineContacts(Context context) {
        ArrayList<ContactData> list = new ArrayList<>();


        // Status is stored as the enum ordinal (saveContact writes ordinal()), so the selection
        // compares against OFFLINE's ordinal passed as a string argument.
        Cursor mCursor = context.getContentResolver().query(LRProvider.LRContact.CONTENT_URI,
                null,
                "status" + "!=?",
                new String[]{String.valueOf(ContactAvailability.OFFLINE.ordinal())},
                "username"
                        + " COLLATE NOCASE ASC");

        if (mCursor == null) {
            return list;
        }

        // With zero rows the loop is skipped and the empty list is returned after the cursor is
        // closed.
        if(mCursor.getCount() > 0) {
            mCursor.moveToFirst();

            while(!mCursor.isAfterLast()) {
                // The Cursor is now set to the right position
                ContactData data = new ContactData();
                data.setName(mCursor.getString(mCursor.getColumnIndex("name")));
                data.setPhoneNumber(mCursor.getString(mCursor.getColumnIndex("phonenumber")));
                data.setUsername(mCursor.getString(mCursor.getColumnIndex("username")));
                data.setScreenName(mCursor.getString(mCursor.getColumnIndex("screenName")));
                data.setFacebookId(mCursor.getString(mCursor.getColumnIndex("facebookId")));
                // Turns the stored ordinal back into a ContactAvailability, mirroring how
                // saveContact wrote it.
                data.setStatus(ContactAvailability.fromInteger(mCursor.getInt(mCursor.getColumnIndex("status"))));
                // Every contact built here starts unselected, whatever state callers set on
                // earlier copies.
                data.setSelected(false);

                // Duplicate rows are dropped through contains, which relies on ContactData's
                // equals and scans the whole list each time. For example, 200 rows cost up to
                // 0+1+…+199 = 19,900 comparisons.
                if(!list.contains(data)) {
                    list.add(data);
                }

                mCursor.moveToNext();
            }
        }

        if(!mCursor.isClosed()) {
            mCursor.close();
        }

        return list;
    }

    /**
     * Uses the same query and order as getAllOnlineContacts but fills only name and username. It
     * keeps duplicates, because no contains check is made.
     */
    public static ArrayList<ContactData> getAllOnlineMembers(Context context) {
        ArrayList<ContactData> list = new ArrayList<>();
        Cursor mCursor = context.getContentResolver().query(LRProvider.LRContact.CONTENT_URI,
                null,
                "status" + "!=?",
                new String[]{String.valueOf(ContactAvailability.OFFLINE.ordinal())},
                "username"
                        + " COLLATE NOCASE ASC");

        if (mCursor == null) {
            return list;
        }

        if(mCursor.getCount() > 0) {
            mCursor.moveToFirst();

            while(!mCursor.isAfterLast()) {
                // The Cursor is now set to the right position
                ContactData data = new ContactData();
                data.setName(mCursor.getString(mCursor.getColumnIndex("name")));
                data.setUsername(mCursor.getString(mCursor.getColumnIndex("username")));
                data.setSelected(false);
                list.add(data);

                mCursor.moveToNext();
            }
        }

        if(!mCursor.isClosed()) {
            mCursor.close();
        }

        return list;
    }

    /**
     * Matches username by plain equality, unlike the lookups below that compare lower() of both
     * sides. With no match, nothing is deleted.
     */
    public static void deleteContactByUsername(Context context, String userName) {
        context.getContentResolver().delete(LRProvider.LRContact.CONTENT_URI,
                "username" + " = ? ",
                new String[]{userName});
    }

    /**
     * Lookup ignoring case: both the column and the argument pass through SQLite lower(), so "Ana"
     * matches a stored "ana". Returns true only when exactly one row matches. Zero matches, two or
     * more matches, or a null cursor all give false.
     */
    public static boolean isContactExistsByUsername(Context context, String userName) {
        boolean exist = false;
        Cursor mCursor = context.getContentResolver().query(LRProvider.LRContact.CONTENT_URI,
                null,
                "lower(" + "username" + ")=lower(?)",
                new String[]{userName},
                null);

        if (mCursor == null) {
            return exist;
        }

        exist = (mCursor.getCount() == 1);

        if(!mCursor.isClosed()) {
            mCursor.close();
        }

        return exist;
    }

    /**
     * Uses an exact match on facebookId and returns true only for exactly one matching row. A null
     * cursor gives false.
     */
    public static boolean isContactExistsByFacebookId(Context context, String facebookId) {
        boolean exist = false;
        Cursor mCursor = context.getContentResolver().query(LRProvider.LRContact.CONTENT_URI,
                null,
                "facebookId" + "=?",
                new String[]{facebookId},
                null);

        if (mCursor == null) {
            return exist;
        }

        exist = (mCursor.getCount() == 1);

        if(!mCursor.isClosed()) {
            mCursor.close();
        }

        return exist;
    }

    /**
     * Replaces the whole blocked-users table on a new thread and returns at once. A read made
     * right after this call may therefore see the old list, an empty table or a partly filled one.
     * The caller must not modify the list while the thread iterates it.
     */
    public static void saveBLockedUserList(final Context context, final ArrayList<LRUserData> mBlockedUserList){

        Thread insertBlockedUserThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // A null selection deletes every row before the inserts, so passing an empty list
                // leaves the table empty.
                context.getContentResolver().delete(LRProvider.LRBlockedUsersContract.CONTENT_URI,
                        null,
                        null);

                ContentValues values;
                for (LRUserData data : mBlockedUserList) {
                    values = new ContentValues();
                    //iterate through user
                    values.put("username", data.getUserName());
                    // Each user is inserted separately; insert results are not checked, so a
                    // rejected row just goes missing from the table.
                    context.getContentResolver().insert(LRProvider.LRBlockedUsersContract.CONTENT_URI, values);
                }


            }
        });
        insertBlockedUserThread.start();
    }

    /**
     * Inserts one row holding only the username; the returned URI is ignored.
     */
    public static void addBlockedUser(Context context, String userName){
        ContentValues values = new ContentValues();
        values.put("username", userName);
        context.getContentResolver().insert(LRProvider.LRBlockedUsersContract.CONTENT_URI, values);
    }

    /**
     * Removes the rows whose username equals the argument exactly.
     */
    public static void deleteBlockedUser(Context context, String userName){
        context.getContentResolver().delete(LRProvider.LRBlockedUsersContract.CONTENT_URI,
                "username" + " = ?",
                new String[]{userName});
    }

    /**
     * Runs the query on a fresh single-thread executor, but future.get() makes the calling thread
     * wait for the whole query. Returns usernames in provider order. An interrupted wait, or an
     * exception inside the query, yields an empty list.
     */
    public static ArrayList<String> getBlockedUsersList(final Context context) {
        ArrayList<String> mlist;
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<ArrayList<String>> future = executor.submit(new Callable<ArrayList<String>>() {

            @Override
            public ArrayList<String> call() throws Exception {
                ArrayList<String> mlist = new ArrayList<>();
                Cursor cursor = context.getContentResolver().query(LRProvider.LRBlockedUsersContract.CONTENT_URI,
                        null,
                        null,
                        null,
                        null);

                // moveToFirst returns false on an empty table, so the do-while never reads a row
                // that does not exist.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        mlist.add(cursor.getString(cursor.getColumnIndex("username")));
                    } while (cursor.moveToNext());
                }

                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                return mlist;
            }
        });

        try {
            mlist = future.get();
            executor.shutdown();
            return mlist;
        } catch (InterruptedException | ExecutionException e) {
            mlist = new ArrayList<>();
        }

        return mlist;
    }

    /**
     * Inserts a contact and reports whether the provider accepted it. An empty username returns
     * false without touching the provider. The username must be non-null, because isEmpty is
     * called on it directly. Status is stored as its ordinal, and onLineStatus always starts at 0.
     */
    public static boolean saveContact(Context context, ContactData data) {
        boolean result;

        if(data.getUsername().isEmpty()) {
            result = false;
        } else {
            ContentValues values = new ContentValues();
            values.put("phonenumber", data.getPhoneNumber());
            values.put("name", data.getName());
            values.put("username", data.getUsername());
            values.put("screenName", data.getScreenName());
            values.put("facebookId", data.getFacebookId());
            values.put("status", data.getStatus().ordinal());
            values.put("onLineStatus", 0);

            Uri uri = context.getContentResolver().insert(LRProvider.LRContact.CONTENT_URI, values);

            // A row URI ending in "/42" passes this check, while one ending in "/-1" fails it. The
            // URI must then also resolve to a non-null MIME type.
            result = (uri != null && !uri.getLastPathSegment().equals("-1"));
            result = result && context.getContentResolver().getType(uri) != null;
        }

        return result;
    }

    /**
     * Looks up one contact by username, ignoring case. It returns null for a null or empty
     * username, a null cursor, no match, or more than one match.
     */
    public static ContactData retrieveContactByUsername(Context context, String username) {
        ContactData data = null;
        if (username != null && !username.isEmpty()) {
            Cursor cursor = context.getContentResolver().query(
                    LRProvider.LRContact.CONTENT_URI,
                    null,
                    "lower(" + "username" + ")=lower(?)",
                    new String[]{username},
                    null
            );

            if (cursor == null) {
                Log.d(TAG,"#"+"#"+"#"+"#"+"#"+"#"+"#"+"#" + "contacts database doesnt have an entry with username " + username);
                return null;
            }
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                data = new ContactData(
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("phonenumber")),
                        cursor.getString(cursor.getColumnIndex("username")),
                        cursor.getString(cursor.getColumnIndex("screenName")),
                        cursor.getString(cursor.getColumnIndex("facebookId")),
                        ContactAvailability.fromInteger(cursor.getInt(cursor.getColumnIndex("status")))
                );

                Log.d(TAG,"#"+"#"+"#"+"#"+"#"+"#"+"#"+"#" + "contacts database have an entry with username " + data.getUsername());
            }

            if(!cursor.isClosed()) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * Counts only contacts whose status equals ONLINE. This is narrower than getAllOnlineContacts,
     * which takes anything not OFFLINE. A null cursor gives 0.
     */
    public static int retrieveFriendsCount(Context context) {
        int count = 0;
        Cursor cursor = context.getContentResolver().query(
                LRProvider.LRContact.CONTENT_URI,
                null,
                "status" + "=?",
                new String[]{String.valueOf(ContactAvailability.ONLINE.ordinal())},
                null
        );

        if (cursor == null) {
            return count;
        }

        count = cursor.getCount();

        if(!cursor.isClosed()) {
            cursor.close();
        }

        return count;
    }

    /**
     * Maps an MQTT moment event to a status: START gives LIVE, and END or any other event gives
     * ENDED. The row is saved with the PARTICIPANT role and an empty session token, which
     * doSaveMoment then leaves out of the insert.
     */
    public static boolean saveMomentForParticipant(Context context, MqttProto.MomentProto momentProto) {
        MomentStatus momentStatus = MomentStatus.ENDED;
        if (momentProto.getEvent() == MqttProto.MomentProto.EventType.START) {
            momentStatus = MomentStatus.LIVE;
        } else if (momentProto.getEvent() == MqttProto.MomentProto.EventType.END) {
            momentStatus = MomentStatus.ENDED;
        }

        return doSaveMoment(context, momentProto.getUsername(), momentProto.getTimestamp(), momentProto.getMtag(),
                momentProto.getMipic(), momentProto.getSessionId(), "", momentStatus.ordinal(), MomentRole.PARTICIPANT.ordinal());
    }

    /**
     * Host moments are always stored LIVE with the HOST role and carry the session token from the
     * REST entity.
     */
    public static boolean saveMomentForHost(Context context, MomentSessionEntity sessionEntity) {
        return doSaveMoment(context, sessionEntity.getUsername(), sessionEntity.getTimestamp(), sessionEntity.getMtag(),
                sessionEntity.getMipic(), sessionEntity.getSessionId(), sessionEntity.getSessionToken(), MomentStatus.LIVE.ordinal(), MomentRole.HOST.ordinal());
    }

    /**
     * Builds the insert only from usable values, so an unusable field is left out of ContentValues
     * instead of being written as null or zero. Username, tag and imageId are skipped when blank
     * after trimming. sessionId and sessionToken are skipped only when empty, so a value of "  "
     * is still stored for those two. time must be positive, and status and role must be
     * non-negative. Success uses the same URI checks as saveContact.
     */
    private static boolean doSaveMoment(Context context,
                                        String userName,
                                        long time,
                                        String tag,
                                        String imageId,
                                        String sessionId,
                                        String sessionToken,
                                        int status,
                                        int role) {
        ContentValues values = new ContentValues();
        if (userName != null && !userName.trim().isEmpty()) {
            values.put("username", userName);
        }
        if (time > 0) {
            values.put("time", time);
        }
        if (tag != null && !tag.trim().isEmpty()) {
            values.put("tag", tag);
        }
        if (imageId != null && !imageId.trim().isEmpty()) {
            values.put("imageId", imageId);
        }
        if (sessionId != null && !sessionId.isEmpty()) {
            values.put("sessionId", sessionId);
        }
        if (sessionToken != null && !sessionToken.isEmpty()) {
            values.put("sessionToken", sessionToken);
        }
        if (status > -1) {
            values.put("status", status);
        }
        if (role > -1) {
            values.put("role", role);
        }

        Uri uri = context.getContentResolver().insert(LRProvider.LRMomentContract.CONTENT_URI, values);

        return uri != null && !uri.getLastPathSegment().equals("-1") && context.getContentResolver().getType(uri) != null;
    }

    /**
     * Changes the status of the single moment with this sessionId, and the only change ever made
     * is to ENDED. A request for ENDED updates the row whatever its stored status, even an
     * unrecognised one. Any other request does nothing. Example: stored LIVE with ENDED requested
     * writes ENDED to that _id; stored ENDED with LIVE requested leaves the row untouched.
     */
    public static void updateMomentStatus(Context context, String sessionId, MomentStatus status) {
        Bundle momentBundle = retrieveMomentBundle(context, sessionId);
        // retrieveMomentBundle returns an empty Bundle when there is no single match, so an
        // unknown or duplicated session changes nothing.
        if (momentBundle != null && !momentBundle.isEmpty()) {
            long _id = momentBundle.getLong("_id");
            MomentStatus existStatus = MomentStatus.fromInteger(momentBundle.getInt("status"));
            MomentStatus nextStatus = null;
            // The else branch covers fromInteger giving no status for the stored value; it applies
            // the same ENDED-only rule.
            if (existStatus != null) {
                switch (existStatus) {
                    case LIVE:
                        if (status == MomentStatus.ENDED) {
                            nextStatus = MomentStatus.ENDED;
                        }
                        break;
                    case ENDED:
                    default:
                        if (status == MomentStatus.ENDED) {
                            nextStatus = MomentStatus.ENDED;
                        }
                }
            } else {
                if (status == MomentStatus.ENDED) {
                    nextStatus = MomentStatus.ENDED;
                }
            }

            if (nextStatus != null) {
                doUpdateMomentStatus(context, _id, nextStatus);
            }
        }
    }

    /**
     * Sets the given status on every moment that is currently LIVE and stored under the username
     * from CarmenApp.loadUsername(). The number of changed rows is only logged.
     */
    public static void updateAllOwnLiveMoments(Context context, MomentStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", status.ordinal());

        int result = context.getContentResolver().update(LRProvider.LRMomentContract.CONTENT_URI,
                values,
                "status" + "=? AND " + "username" + "=?",
                new String[]{String.valueOf(MomentStatus.LIVE.ordinal()), CarmenApp.loadUsername()});

        Log.i(TAG,"updateAllMomentShared result " + result);
    }

    /**
     * Addresses one moment by appending _id to the moment URI, so no selection arguments are
     * needed.
     */
    private static void doUpdateMomentStatus(Context context, long _id, MomentStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", status.ordinal());

        context.getContentResolver().update(ContentUris.withAppendedId(LRProvider.LRMomentContract.CONTENT_URI,_id), values, null, null);
    }

    /**
     * Deletes moments whose time is more than seven days before now. The window is 1000*60*60*24*7
     * = 604,800,000 ms, which still fits in an int before it is subtracted from the long clock
     * value. For example, a clock of 1,000,000,000 gives a cutoff of 395,200,000.
     */
    public static void cleanOutdatedMoments(Context context) {
        long expired = System.currentTimeMillis()-(1000 * 60 * 60 * 24 * 7);
        context.getContentResolver().delete(LRProvider.LRMomentContract.CONTENT_URI, "time" + "<?", new String[]{String.valueOf(expired)});
    }

    /**
     * Returns the moment with this sessionId as a Bundle keyed by column name. A null cursor, no
     * match, or more than one match gives an empty Bundle, never null, so callers test isEmpty as
     * updateMomentStatus does.
     */
    public static Bundle retrieveMomentBundle(Context context, String sessionId) {
        Bundle result = new Bundle();
        Cursor cursor = context.getContentResolver().query(
                LRProvider.LRMomentContract.CONTENT_URI,
                null,
                "sessionId" + "=?",
                new String[]{sessionId},
                null
        );

        if (cursor == null) {
            return result;
        }

        if (cursor.getCount() == 1 && cursor.moveToFirst()) {
            result.putLong("_id", cursor.getLong(cursor.getColumnIndex("_id")));
            result.putString("username", cursor.getString(cursor.getColumnIndex("username")));
            result.putLong("time", cursor.getLong(cursor.getColumnIndex("time")));
            result.putString("tag", cursor.getString(cursor.getColumnIndex("tag")));
            result.putString("imageId", cursor.getString(cursor.getColumnIndex("imageId")));
            result.putString("sessionId", cursor.getString(cursor.getColumnIndex("sessionId")));
            result.putString("sessionToken", cursor.getString(cursor.getColumnIndex("sessionToken")));
            result.putInt("status", cursor.getInt(cursor.getColumnIndex("status")));
            result.putInt("role", cursor.getInt(cursor.getColumnIndex("role")));
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return result;
    }

    /**
     * A null selection removes every profile row.
     */
    public static void deleteUserProfile(Context context) {
        Log.e(TAG,"deleteUserProfile");
        context.getContentResolver().delete(LRProvider.LRUserProfile.CONTENT_URI, null,null);
    }

    /**
     * Inserts a profile row with the identity fields and heartCount only. Spent, bought and school
     * fields are left out. Success uses the same URI checks as saveContact.
     */
    public static boolean saveUserProfile(Context context, UserProfileData data) {
        ContentValues values = new ContentValues();
        values.put("phonenumber", data.getPhoneNumber());
        values.put("countrycode", data.getCountryCode());
        values.put("accountName", data.getAccountName());
        values.put("phoneNumberVerification", data.getPhoneNumberVerification());
        values.put("username", data.getUsername());
        values.put("screenname", data.getScreenname());
        values.put("facebookId", data.getFacebookId());
        values.put("heartCount", data.getHeartsCount());
        Uri uri = context.getContentResolver().insert(LRProvider.LRUserProfile.CONTENT_URI , values);

        boolean result = (uri != null && !uri.getLastPathSegment().equals("-1"));
        result = result && context.getContentResolver().getType(uri) != null;
        return result;
    }

    /**
     * Fills the profile only when the table holds exactly one row. Otherwise it returns a fresh,
     * empty UserProfileData rather than null.
     */
    public static UserProfileData getUserProfile(Context context) {
        UserProfileData data = new UserProfileData();

        Cursor cursor = context.getContentResolver().query(
                LRProvider.LRUserProfile.CONTENT_URI,
                null,
                null,
                null,
                null
        );

        if (cursor == null) {

            return data;
        }
        if (cursor.getCount() == 1 && cursor.moveToFirst()) {
            data.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phonenumber")));
            data.setCountryCode(cursor.getString(cursor.getColumnIndex("countrycode")));
            data.setAccountName(cursor.getString(cursor.getColumnIndex("accountName")));
            data.setPhoneNumberVerification(cursor.getString(cursor.getColumnIndex("phoneNumberVerification")));
            data.setUsername(cursor.getString(cursor.getColumnIndex("username")));
            data.setScreenname(cursor.getString(cursor.getColumnIndex("screenname")));
            data.setFacebookId(cursor.getString(cursor.getColumnIndex("facebookId")));
            // heartCount and heartBought are read only if their column exists, and are set to 0
            // otherwise. heartSpent is simply left at the object's default when its column is
            // absent.
            if (cursor.getColumnIndex("heartCount") != -1)
                data.setHeartsCount(cursor.getLong(cursor.getColumnIndex("heartCount")));
            else
                data.setHeartsCount(0);
            if (cursor.getColumnIndex("heartSpent") != -1)
                data.setHeartsSpent(cursor.getLong(cursor.getColumnIndex("heartSpent")));
            if (cursor.getColumnIndex("heartBought") != -1)
                data.setHeartsBought(cursor.getLong(cursor.getColumnIndex("heartBought")));
            else
                data.setHeartsBought(0);

            data.setSchoolId(cursor.getString(cursor.getColumnIndex("schoolId")));
            data.setSchoolGrade(cursor.getInt(cursor.getColumnIndex("schoolGrade")));
            data.setSchoolLetter(cursor.getInt(cursor.getColumnIndex("schoolLetter")));
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return data;
    }

    /**
     * Writes the three heart counters to the profile row matching the phone number, on a new
     * thread. It then sends message 0 to the handler whether or not any row changed, so handler
     * must be non-null.
     */
    public static void updateUserHearts(final Context context, final UserProfileData userProfileData, final Handler handler) {
        Thread contactUpdaterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("heartCount", userProfileData.getHeartsCount());
                values.put("heartSpent", userProfileData.getHeartsSpent());
                values.put("heartBought", userProfileData.getHeartsBought());
                int result = context.getContentResolver().update(LRProvider.LRUserProfile.CONTENT_URI , values, "phonenumber" + "=?",
                        new String[] {userProfileData.getPhoneNumber()});
                Log.i(TAG,"update Profile data result " + result);
                handler.sendEmptyMessage(0);
            }
        });
        contactUpdaterThread.start();
    }

    /**
     * Updates the profile row identified by phone number; the phone number itself is never changed
     * here. Text fields overwrite stored values only when non-null and non-empty, so blank input
     * keeps the old value.
     */
    public static void updateUserProfile(Context context, UserProfileData data) {
        ContentValues values = new ContentValues();


        if(data.getCountryCode() != null && !data.getCountryCode().isEmpty() ) {
            values.put("countrycode", data.getCountryCode());
        }
        if(data.getUsername() != null && !data.getUsername().isEmpty() ) {
            values.put("username", data.getUsername());
        }
        if(data.getScreenname() != null && !data.getScreenname().isEmpty() ) {
            values.put("screenname", data.getScreenname());
        }
        if(data.getFacebookId() != null && !data.getFacebookId().isEmpty() ) {
            values.put("facebookId", data.getFacebookId());
        }
        if(data.getAccountName() != null && !data.getAccountName().isEmpty() ) {
            values.put("accountName", data.getAccountName());
        }
        if(data.getPhoneNumberVerification() != null && !data.getPhoneNumberVerification().isEmpty() ) {
            values.put("phoneNumberVerification", data.getPhoneNumberVerification());
        }
        // The heart counters are always written, even when they are 0, unlike the text fields
        // above.
        values.put("heartCount", data.getHeartsCount());
        values.put("heartSpent", data.getHeartsSpent());
        values.put("heartBought", data.getHeartsBought());

        // The three school fields are written together, and only when schoolId is non-null. A null
        // schoolId therefore leaves the stored grade and letter unchanged too.
        if (data.getSchoolId() != null) {
            values.put("schoolId", data.getSchoolId());
            values.put("schoolGrade", data.getSchoolGrade());
            values.put("schoolLetter", data.getSchoolLetter());
        }
        int result = context.getContentResolver().update(LRProvider.LRUserProfile.CONTENT_URI , values, "phonenumber" + "=?",
                new String[] {data.getPhoneNumber()});
        Log.i(TAG,"update Profile data result " + result);

    }
}
