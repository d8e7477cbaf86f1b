/*
 * Keeps the channel table behind LRProvider's channel content URI in step with channel and school
 * data, and reads it back for lists. Writes go through saveOrUpdateChannel, which builds column
 * values from an LRChannelData and then updates or inserts, depending on a query by channelId. The
 * school savers convert SchoolData into LRChannelData and pass it to saveOrUpdateChannel. Readers
 * query the same URI by channelId, schoolType, following status, owner or access, and map rows to
 * LRChannelData either by hand or with LRChannelData.fromCursor. Two methods instead read and
 * rewrite the user's own school, kept as Gson JSON under the "ownSchool" key of the default
 * SharedPreferences. Each method that opens a cursor closes it before returning normally.
 */
package com.tallevex.carmen.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Holds only static helpers and no instance state, so each call depends only on the Context, its
 * arguments and the stored data.
 */
public class LRProviderChannelUtils {

    /**
     * Tag passed to every Log.d call in this class.
     */
    public static final String TAG = "LRProviderChannelUtils";

    /**
     * Turns one LRChannelData into a row under channelId. Nullable fields are added only when set,
     * while a fixed group of counters and flags is always written.
     */
    public static void saveOrUpdateChannel(Context context, LRChannelData lrChannelData) {

        ContentValues cv = new ContentValues();

        // A null channel or a null id makes the method do nothing, because the id is the key for
        // both the existence check and the update's where clause.
        if (lrChannelData != null && lrChannelData.getId() != null) {
            cv.put("channelId", lrChannelData.getId());
            // Skipping null fields means an update leaves those stored columns as they were
            // instead of overwriting them with null.
            if (lrChannelData.getName() != null)
                cv.put("channelName", lrChannelData.getName());
            if (lrChannelData.getDescription() != null)
                cv.put("channelDescription", lrChannelData.getDescription());
            if (lrChannelData.getOwnerUsername() != null)
                cv.put("channelOwner", lrChannelData.getOwnerUsername());
            if (lrChannelData.getTimestamp() != null)
                cv.put("channelTimeStamp", lrChannelData.getTimestamp());
            if (lrChannelData.getType() != null)
                cv.put("channelType", lrChannelData.getTypeInt());
            if (lrChannelData.getAccess() != null)
                cv.put("channelAccess", lrChannelData.getAccessInt());
            if (lrChannelData.getFollowerCount() != null)
                cv.put("followerCount", lrChannelData.getFollowerCountInt());
            if (lrChannelData.getFollowersString() != null)
                cv.put("channelFollowers", lrChannelData.getFollowersString());
            // Publishers are also skipped when the string is empty, so an empty value never
            // replaces a stored one on update.
            if (lrChannelData.getPublishersString() != null && !lrChannelData.getPublishersString().isEmpty())
                cv.put("channelPublishers", lrChannelData.getPublishersString());
            if (lrChannelData.getFollowingStatus() != null)
                cv.put("followingStatus", lrChannelData.getFollowingStatusInt());
            // A channel type of -1 is stored as schoolType 1, and any other value, such as 2, is
            // stored unchanged. schoolType is the column that the school, game-of-the-day and
            // all-school queries below filter on.
            if (lrChannelData.getChannelType() == -1) {
                cv.put("schoolType", 1);
            } else {
                cv.put("schoolType", lrChannelData.getChannelType());
            }
            // These five columns are put on every save with whatever the object holds, so an
            // update always overwrites them.
            cv.put("liveStatus", lrChannelData.getStatus());
            cv.put("heartsPrice", lrChannelData.getChannelHeartsPrice());
            cv.put("heartsCount", lrChannelData.getHeartCount());
            cv.put("liveMomentCount", lrChannelData.getLiveMomentCount());
            cv.put("featured", lrChannelData.getFeatured());
            // ownChannel is 1 when the owner matches the stored username ignoring case, for
            // example "Ana" against "ana". It is 0 otherwise, including when the owner is null.
            if (lrChannelData.getOwnerUsername() != null && lrChannelData.getOwnerUsername().equalsIgnoreCase(CarmenApp.loadUsername()))
                cv.put("ownChannel", 1);
            else
                cv.put("ownChannel", 0);

            // Existence is checked with a separate query before writing. The update's where clause
            // then covers every row carrying this id.
            if (isChannelExistsById(context, lrChannelData.getId())) {
                Log.d(TAG, "Updating channel for id" + lrChannelData.getId());
                final int result = context.getContentResolver().update(LRProvider.LRChannelsContract.CONTENT_URI, cv, "channelId=?", new String[]{lrChannelData.getId()});
                Log.d(TAG, "rows effected = " + result);
            } else {
                Log.d(TAG, "Inserting channel for id" + lrChannelData.getId());
                // An insert happens only when no row with this id was found, so repeated saves of
                // one id keep a single row.
                context.getContentResolver().insert(LRProvider.LRChannelsContract.CONTENT_URI, cv);
            }
        }
    }

    /**
     * Returns true when the query yields at least one row for the id. A null cursor counts as
     * absent. Both save paths use this to choose between update and insert, or to skip the write.
     */
    public static boolean isChannelExistsById(Context context, String id) {

        Cursor cursor = context.getContentResolver().query(LRProvider.LRChannelsContract.CONTENT_URI, null, "channelId=?", new String[]{id}, null);

        if (cursor == null) {
            Log.d(TAG, "Channel doesn't exist in database for id" + id);
            return false;
        } else {
            // The count is read before the cursor is closed, because a closed cursor cannot report
            // it.
            boolean isExists = cursor.getCount() > 0;
            if (cursor.isClosed() == false)
                cursor.close();
            return isExists;
        }
    }

    /**
     * Always returns a non-null LRChannelData. When the cursor is null, or the id matches no rows
     * or several rows, no setter runs and the object is returned as newly constructed.
     */
    public static LRChannelData getChannelById(Context context, String id) {

        LRChannelData lrChannelData = new LRChannelData();

        Cursor cursor = context.getContentResolver().query(LRProvider.LRChannelsContract.CONTENT_URI, null, "channelId=?", new String[]{id}, null);

        if (cursor == null) {
            Log.d(TAG, "Channel doesn't exist in database for id" + id);
        } else {
            // Only an exact single match is mapped, so a duplicated id is treated the same as a
            // missing one.
            if (cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    // Maps the same columns as getChannelList. It does not read liveStatus,
                    // heartsPrice, schoolType, liveMomentCount or sessionId, so those are never
                    // set on the returned object.
                    lrChannelData.setId(cursor.getString(cursor.getColumnIndex("channelId")));
                    lrChannelData.setName(cursor.getString(cursor.getColumnIndex("channelName")));
                    lrChannelData.setDescription(cursor.getString(cursor.getColumnIndex("channelDescription")));
                    lrChannelData.setOwnerUsername(cursor.getString(cursor.getColumnIndex("channelOwner")));
                    lrChannelData.setTimestamp(cursor.getString(cursor.getColumnIndex("channelTimeStamp")));
                    lrChannelData.setTypeInt(cursor.getInt(cursor.getColumnIndex("channelType")));
                    lrChannelData.setAccessInt(cursor.getInt(cursor.getColumnIndex("channelAccess")));
                    lrChannelData.setFollowingStatusInt(cursor.getInt(cursor.getColumnIndex("followingStatus")));
                    lrChannelData.setFollowerCountInt(cursor.getInt(cursor.getColumnIndex("followerCount")));
                    lrChannelData.setFollowers(cursor.getString(cursor.getColumnIndex("channelFollowers")));
                    lrChannelData.setPublishers(cursor.getString(cursor.getColumnIndex("channelPublishers")));
                    lrChannelData.setFeatured(cursor.getInt(cursor.getColumnIndex("featured")));
                    lrChannelData.setHeartCount(cursor.getLong(cursor.getColumnIndex("heartsCount")));

                }
            }
            if (cursor.isClosed() == false)
                cursor.close();
        }
        return lrChannelData;
    }

    /**
     * Converts each SchoolData into a channel and stores it through saveOrUpdateChannel, so
     * schools share the channel table keyed by channelId. After the loop, a single
     * MQTT_CHANNEL_TOPIC_SUBSCRIBE event is posted on the default EventBus, even for an empty
     * list, and it comes only after every row has been written.
     */
    public static void saveSchoolList(Context context, ArrayList<SchoolData> schoolArrayList) {

        for (SchoolData schoolData : schoolArrayList) {

            LRChannelData channelData = new LRChannelData();

            channelData.setName(schoolData.getSchoolName());
            channelData.setFollowerCountInt(schoolData.getSchoolStudentsCount());
            channelData.setId(schoolData.getSchoolId());
            channelData.setOwnerUsername(schoolData.getOwner());
            channelData.setHeartCount(schoolData.getHeartsSchoolCount());

            // The school's boolean following flag becomes the FOLLOWING or NOT_FOLLOWING status,
            // which saveOrUpdateChannel stores in followingStatus.
            if (schoolData.isFollowing())
                channelData.setFollowingStatus(LRChannelData.FollowingStatus.FOLLOWING);
            else
                channelData.setFollowingStatus(LRChannelData.FollowingStatus.NOT_FOLLOWING);

            if (schoolData.getDescription() != null && !schoolData.getDescription().isEmpty())
                channelData.setDescription(schoolData.getDescription());
            channelData.setChannelHeartsPrice(schoolData.getHeartsPrice());

            // The school's channel type is passed through, and saveOrUpdateChannel stores it as
            // schoolType, turning -1 into 1.
            channelData.setChannelType(schoolData.getChannelType());

            saveOrUpdateChannel(context, channelData);
        }

        EventBus.getDefault().post(new StateManagerEvent(LREventType.MQTT_CHANNEL_TOPIC_SUBSCRIBE, null));
    }

    /**
     * Stores the user's own school as a channel that is always marked FOLLOWING. Unlike
     * saveSchoolList, it sets no description, hearts price or channel type, and it posts no event.
     */
    public static void saveOwnSchool(Context context, SchoolData schoolData) {

        LRChannelData channelData = new LRChannelData();

        channelData.setName(schoolData.getSchoolName());
        channelData.setFollowerCountInt(schoolData.getSchoolStudentsCount());
        channelData.setId(schoolData.getSchoolId());
        channelData.setOwnerUsername(schoolData.getOwner());
        channelData.setFollowingStatus(LRChannelData.FollowingStatus.FOLLOWING);
        channelData.setHeartCount(schoolData.getHeartsSchoolCount());

        saveOrUpdateChannel(context, channelData);
    }

    /**
     * Reads the own school from JSON in the default SharedPreferences. When the key is missing,
     * the empty default makes Gson return null and the method returns an empty string. A stored
     * school without a name can still give null.
     */
    public static String getOwnSchoolName(Context context) {
        Log.d(TAG, "getOwnSchoolName");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String schoolDataObjectInString = preferences.getString("ownSchool", "");
        SchoolData schoolData = new Gson().fromJson(schoolDataObjectInString, SchoolData.class);

        String name = "";
        if (schoolData != null) {
            name = schoolData.getSchoolName();
        }
        return name;
    }

    /**
     * Compares channelId with the stored own school's school, grade and class ids, in that order
     * and ignoring case, and sets the live status and session id of the first level that matches.
     * For example, a channelId equal to the grade id updates only the grade fields.
     */
    public static void updateSchoolChannelLiveStatusAndSessionId(Context context, String channelId, int isLive, String sessionId) {
        Log.d(TAG, "updateSchoolChannelLiveStatusAndSessionId");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String schoolDataObjectInString = preferences.getString("ownSchool", "");
        SchoolData schoolData = new Gson().fromJson(schoolDataObjectInString, SchoolData.class);

        // A missing preference gives null from Gson, and then nothing is written back.
        if (schoolData != null) {

            if (schoolData.getSchoolId().equalsIgnoreCase(channelId)) {
                schoolData.setSchoolLiveStatus(isLive);
                schoolData.setSchoolLiveSessionId(sessionId);
            } else if (schoolData.getGradeId().equalsIgnoreCase(channelId)) {
                schoolData.setGradeLiveStatus(isLive);
                schoolData.setGradeLiveSessionId(sessionId);
            } else if (schoolData.getClassId().equalsIgnoreCase(channelId)) {
                schoolData.setClassLiveStatus(isLive);
                schoolData.setClassLiveSessionId(sessionId);
            }
            // The object is serialized again and saved with apply, which writes asynchronously,
            // even when no id matched and nothing changed.
            preferences.edit().putString("ownSchool", new Gson().toJson(schoolData)).apply();
        }
        else
            Log.d(TAG, "School is null");


    }

    /**
     * Returns true only when a row has both this channelId and schoolType 4. A null cursor or an
     * id that does not match gives false.
     */
    public static boolean isChannelGameOfTheDay(Context mContext, String channelId) {

        Cursor cursor = mContext.getContentResolver().query(LRProvider.LRChannelsContract.CONTENT_URI, null, "schoolType = ? AND channelId = ?",
                new String[]{String.valueOf(4), channelId}, null);

        boolean isGameOfTheDay = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isGameOfTheDay = true;
            } else {
                isGameOfTheDay = false;
            }
            if (!cursor.isClosed())
                cursor.close();
        }
        return isGameOfTheDay;
    }

    /**
     * Collects channels with schoolType 2, 3 or 4, sorted by schoolType descending, so type-4 rows
     * come first, then 3, then 2. No second sort key is given.
     */
    public static ArrayList<LRChannelData> getAllSchoolAndAllCountryChannels(Context mContext) {
        Log.d(TAG, "getAllSchoolAndAllCountryChannels");
        ArrayList<LRChannelData> lrChannelAllSchoolList = new ArrayList<LRChannelData>();

        String selection = "schoolType = ? OR "
                + "schoolType = ? OR "
                + "schoolType = ?";

        String order = "schoolType desc ";
        Cursor cursor = mContext.getContentResolver().query(LRProvider.LRChannelsContract.CONTENT_URI, null, selection,
                new String[]{String.valueOf(2), String.valueOf(3), String.valueOf(4)}, order);

        // moveToFirst returns false for an empty cursor, so the do-while never reads from a cursor
        // with no rows.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Rows here are built by LRChannelData.fromCursor rather than by the manual column
                // mapping used in getChannelById and the list readers.
                lrChannelAllSchoolList.add(LRChannelData.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return lrChannelAllSchoolList;
    }

    /**
     * Writes only liveStatus and sessionId and leaves all other columns as they are. An unknown id
     * is logged and skipped, with no row inserted, so the status for a channel that has not yet
     * been saved is not kept.
     */
    public static void saveChannelStatusAndSessionId(Context context, String channelId, int channelStatus, String sessionId) {

        Log.d(TAG, "saveChannelStatusAndSessionId");
        ContentValues contentValues = new ContentValues();

        contentValues.put("liveStatus", channelStatus);
        contentValues.put("sessionId", sessionId);

        if (isChannelExistsById(context, channelId)) {
            Log.d(TAG, "Updating channel for id -> " + channelId);
            final int result = context.getContentResolver().update(LRProvider.LRChannelsContract.CONTENT_URI, contentValues, "channelId=?", new String[]{channelId});
            Log.d(TAG, "rows effected = " + result);

        } else {
            Log.d(TAG, "Channel id does not exist -> " + channelId);
        }
    }

    /**
     * Returns only the rows with schoolType 2, with no sort order passed to the provider. A null
     * or empty cursor gives an empty list.
     */
    public static ArrayList<LRChannelData> getAllSchoolsChannels(Context mContext) {
        Log.d(TAG, "getAllSchoolsChannels");
        ArrayList<LRChannelData> lrChannelAllSchoolList = new ArrayList<LRChannelData>();

        String where = "schoolType = ? ";
        Cursor cursor = mContext.getContentResolver().query(LRProvider.LRChannelsContract.CONTENT_URI, null, where, new String[]{String.valueOf(2)}, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                lrChannelAllSchoolList.add(LRChannelData.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return lrChannelAllSchoolList;
    }

    /**
     * Returns channels whose followingStatus equals the ordinal of FOLLOWING. A positive limit
     * ranks them by featured, then liveMomentCount, then followerCount, and caps the row count. A
     * limit of zero or below returns every followed channel, ranked by followerCount alone.
     */
    public static ArrayList<LRChannelData> getChannelList(Context mContext, int limit) {
        Log.d(TAG, "getChannelList ");
        ArrayList<LRChannelData> channelList = new ArrayList<LRChannelData>();
        String followingStatus = String.valueOf(LRChannelData.FollowingStatus.FOLLOWING.ordinal());
        String orderBy = null;

        Cursor cursor;
        if (limit > 0) {
            // The cap is carried inside the sort string, because this query call has no separate
            // limit argument. For limit 5, the string becomes "featured DESC, liveMomentCount
            // DESC, followerCount DESC  LIMIT 5".
            orderBy = "featured DESC" + ", " + "liveMomentCount DESC, " + "followerCount DESC  LIMIT " + limit;
            String limitChannelList = "followingStatus = ?";

            cursor = mContext.getContentResolver().query(LRProvider.LRChannelsContract.CONTENT_URI, null, limitChannelList, new String[]{followingStatus}, orderBy);

        } else {

            orderBy = "followerCount DESC";
            String allChannelList = "followingStatus = ?";

            cursor = mContext.getContentResolver().query(LRProvider.LRChannelsContract.CONTENT_URI, null, allChannelList, new String[]{followingStatus}, orderBy);
        }

        if (cursor == null) {
            Log.d(TAG, "Channels count is 0");
        } else {
            Log.d(TAG, "Channels count  = " + cursor.getCount());
            if (cursor.getCount() > 0) {
                Log.d(TAG, "Channels count  = " + cursor.getCount());
                // Rows are mapped by hand with the same columns as getChannelById, heartsCount
                // included.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    LRChannelData lrChannelData = new LRChannelData();

                    lrChannelData.setId(cursor.getString(cursor.getColumnIndex("channelId")));
                    lrChannelData.setName(cursor.getString(cursor.getColumnIndex("channelName")));
                    lrChannelData.setDescription(cursor.getString(cursor.getColumnIndex("channelDescription")));
                    lrChannelData.setOwnerUsername(cursor.getString(cursor.getColumnIndex("channelOwner")));
                    lrChannelData.setTimestamp(cursor.getString(cursor.getColumnIndex("channelTimeStamp")));
                    lrChannelData.setTypeInt(cursor.getInt(cursor.getColumnIndex("channelType")));
                    lrChannelData.setAccessInt(cursor.getInt(cursor.getColumnIndex("channelAccess")));
                    lrChannelData.setFollowingStatusInt(cursor.getInt(cursor.getColumnIndex("followingStatus")));
                    lrChannelData.setFollowerCountInt(cursor.getInt(cursor.getColumnIndex("followerCount")));
                    lrChannelData.setFollowers(cursor.getString(cursor.getColumnIndex("channelFollowers")));
                    lrChannelData.setPublishers(cursor.getString(cursor.getColumnIndex("channelPublishers")));
                    lrChannelData.setFeatured(cursor.getInt(cursor.getColumnIndex("featured")));
                    lrChannelData.setHeartCount(cursor.getLong(cursor.getColumnIndex("heartsCount")));

                    channelList.add(lrChannelData);

                    // Moving past the last row makes isAfterLast true, which ends the loop.
                    cursor.moveToNext();
                }
            }
            if (cursor.isClosed() == false)
                cursor.close();
        }
        return channelList;
    }

    /**
     * Returns channels whose channelOwner equals the stored username in the SQL comparison, with
     * featured channels first and then by followerCount. Its mapping leaves out heartsCount, which
     * getChannelList reads.
     */
    public static ArrayList<LRChannelData> getOwnChannelList(Context mContext) {

        Log.d(TAG, "getChannelList ");
        ArrayList<LRChannelData> channelList = new ArrayList<LRChannelData>();
        final String where = "channelOwner" + "== ? ";
        final String order = "featured DESC" + ", " + "followerCount DESC ";
        final Cursor cursor = mContext.getContentResolver().query(LRProvider.LRChannelsContract.CONTENT_URI, null, where, new String[]{CarmenApp.loadUsername()}, order);

        if (cursor == null) {
            Log.d(TAG, "Channels count is 0");
        } else {
            Log.d(TAG, "Channels count  = " + cursor.getCount());
            if (cursor.getCount() > 0) {
                Log.d(TAG, "Channels count  = " + cursor.getCount());
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    LRChannelData lrChannelData = new LRChannelData();

                    lrChannelData.setId(cursor.getString(cursor.getColumnIndex("channelId")));
                    lrChannelData.setName(cursor.getString(cursor.getColumnIndex("channelName")));
                    lrChannelData.setDescription(cursor.getString(cursor.getColumnIndex("channelDescription")));
                    lrChannelData.setOwnerUsername(cursor.getString(cursor.getColumnIndex("channelOwner")));
                    lrChannelData.setTimestamp(cursor.getString(cursor.getColumnIndex("channelTimeStamp")));
                    lrChannelData.setTypeInt(cursor.getInt(cursor.getColumnIndex("channelType")));
                    lrChannelData.setAccessInt(cursor.getInt(cursor.getColumnIndex("channelAccess")));
                    lrChannelData.setFollowingStatusInt(cursor.getInt(cursor.getColumnIndex("followingStatus")));
                    lrChannelData.setFollowerCountInt(cursor.getInt(cursor.getColumnIndex("followerCount")));
                    lrChannelData.setFollowers(cursor.getString(cursor.getColumnIndex("channelFollowers")));
                    lrChannelData.setPublishers(cursor.getString(cursor.getColumnIndex("channelPublishers")));
                    lrChannelData.setFeatured(cursor.getInt(cursor.getColumnIndex("featured")));


                    channelList.add(lrChannelData);

                    cursor.moveToNext();
                }
            }
            if (cursor.isClosed() == false)
                cursor.close();
        }
        return channelList;
    }

    /**
     * Returns channels whose access is the PUBLIC ordinal and whose type is the OPEN ordinal,
     * ranked like getOwnChannelList. It then removes, in Java, any channel whose owner matches the
     * username ignoring case, so the list holds open public channels owned by others.
     */
    public static ArrayList<LRChannelData> getMyPublishablePublicChannelList(Context mContext) {

        Log.d(TAG, "getChannelList ");
        ArrayList<LRChannelData> channelList = new ArrayList<LRChannelData>();
        final String where = "channelAccess" + "== ? AND " + "channelType" + " == ?";
        final String order = "featured DESC" + ", " + "followerCount DESC ";
        final Cursor cursor = mContext.getContentResolver().query(LRProvider.LRChannelsContract.CONTENT_URI, null, where, new String[]{String.valueOf(LRChannelData.ChannelAccess.PUBLIC.ordinal()), String.valueOf(LRChannelData.ChannelType.OPEN.ordinal())}, order);

        if (cursor == null) {
            Log.d(TAG, "Channels count is 0");
        } else {
            Log.d(TAG, "Channels count  = " + cursor.getCount());
            if (cursor.getCount() > 0) {
                Log.d(TAG, "Channels count  = " + cursor.getCount());
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    LRChannelData lrChannelData = new LRChannelData();

                    lrChannelData.setId(cursor.getString(cursor.getColumnIndex("channelId")));
                    lrChannelData.setName(cursor.getString(cursor.getColumnIndex("channelName")));
                    lrChannelData.setDescription(cursor.getString(cursor.getColumnIndex("channelDescription")));
                    lrChannelData.setOwnerUsername(cursor.getString(cursor.getColumnIndex("channelOwner")));
                    lrChannelData.setTimestamp(cursor.getString(cursor.getColumnIndex("channelTimeStamp")));
                    lrChannelData.setTypeInt(cursor.getInt(cursor.getColumnIndex("channelType")));
                    lrChannelData.setAccessInt(cursor.getInt(cursor.getColumnIndex("channelAccess")));
                    lrChannelData.setFollowingStatusInt(cursor.getInt(cursor.getColumnIndex("followingStatus")));
                    lrChannelData.setFollowerCountInt(cursor.getInt(cursor.getColumnIndex("followerCount")));
                    lrChannelData.setFollowers(cursor.getString(cursor.getColumnIndex("channelFollowers")));
                    lrChannelData.setPublishers(cursor.getString(cursor.getColumnIndex("channelPublishers")));
                    lrChannelData.setFeatured(cursor.getInt(cursor.getColumnIndex("featured")));


                    // Skip the current user's own channels

                    if (!lrChannelData.getOwnerUsername().equalsIgnoreCase(CarmenApp.loadUsername()))
                        channelList.add(lrChannelData);

                    cursor.moveToNext();
                }
            }
            if (cursor.isClosed() == false)
                cursor.close();
        }
        return channelList;
    }

    /**
     * Passes no selection, so the delete covers every row under the channels URI, and the returned
     * count is only logged. The list readers return empty lists until channels are saved again.
     */
    public static void deleteAllChannels(Context mContext) {
        int result = mContext.getContentResolver().delete(LRProvider.LRChannelsContract.CONTENT_URI, null, null);
        Log.d(TAG, "#################delete all channels result = " + result);
    }

    /**
     * Adds incrementOrDecrementAmount to the stored liveMomentCount by reading the value first and
     * then issuing a separate update. A null cursor skips both steps.
     */
    public static void updateLiveMomentCountOfChannel(Context mContext, String channelId, int incrementOrDecrementAmount) {
        // First find the live moment count
        int liveMomentCount = 0;

        Cursor cursor = mContext.getContentResolver().query(LRProvider.LRChannelsContract.CONTENT_URI, null, "channelId=?", new String[]{channelId}, null);
        if (cursor == null) {
            Log.d(TAG, "Channel doesn't exist in database for id" + channelId);
        } else {

            if (cursor.getCount() == 1) {

                if (cursor.moveToFirst()) {
                    liveMomentCount = cursor.getInt(cursor.getColumnIndex("liveMomentCount"));
                }
            }

            // The count is only written back when the new value is not below zero. A missing row
            // or a duplicate id reads as 0. For example, 3 with an amount of -1 becomes 2.
            if (liveMomentCount + incrementOrDecrementAmount >= 0) {
                // Change the live moment count
                ContentValues contentValues = new ContentValues();
                contentValues.put("liveMomentCount", liveMomentCount + incrementOrDecrementAmount);
                // When no row has this id, the update matches nothing. For example, incrementing a
                // missing channel computes 0 + 1 but changes no data.
                mContext.getContentResolver().update(LRProvider.LRChannelsContract.CONTENT_URI, contentValues, "channelId=?", new String[]{channelId});
            }


            if (cursor.isClosed() == false)
                cursor.close();
        }
    }
}
