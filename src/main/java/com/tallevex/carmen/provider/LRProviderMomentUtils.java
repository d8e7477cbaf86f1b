/*
 * Reads and writes moment rows and their share rows through the app's content resolver, keyed by
 * session id. upsertMoment queries isMomentExistsById to choose between insert and update and
 * writes only the fields the MomentData carries. It then does the same check-then-write for each
 * ShareData, matched on object id and session id. The smaller helpers change single columns of a
 * moment row only when that row already exists, while the getters rebuild MomentData and ShareData
 * objects from cursor columns. Every query closes its cursor before returning.
 */
package com.tallevex.carmen.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tallevex.carmen.data.MomentData;
import com.tallevex.carmen.data.ShareData;
import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;

/**
 * Provider utils for moments
 */

public class LRProviderMomentUtils {

    public static final String TAG = "LRProviderMomentUtils";

    /**
     * Gets time stamp of last channel moment saved locally
     */
    public static long getChannelLastMomentTimeStamp(Context context, String channelId){
        // Filters by channel id and sorts by time ascending with a limit of one, so the single row
        // read is the one with the smallest time value for that channel.
        Cursor cursor = context.getContentResolver().query(LRProvider.LRMomentContract.CONTENT_URI, null, "channelId=?", new String[]{channelId},
                "time asc LIMIT 1");

        // Stays 0 when the resolver returns no cursor or the channel has no moments, so an unknown
        // channel yields 0 rather than an error.
        long timeStamp = 0;

        if(cursor == null) {
            Log.d(TAG, "No Moments exists in database");
        }else{
            // A fresh cursor sits before the first row, so isAfterLast is false whenever the count
            // is positive; moveToFirst is still needed before reading the column.
            if (cursor.getCount() > 0 && !cursor.isAfterLast()) {
                cursor.moveToFirst();
                timeStamp = cursor.getLong(cursor.getColumnIndex("time"));
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return timeStamp;
    }

    /**
     * Save a list of channel moments
     */
    public static void saveMomentsList(final Context context, ArrayList<MomentData> data){

        // Each moment gets its own existence query and write, so a list of n moments costs at
        // least 2n resolver calls, plus more for its shares.
        for(MomentData momentData : data) {
            upsertMoment(context, momentData);
        }
    }

    /**
     * Update or insert a channel moment
     */
    public static void upsertMoment(final Context context, final MomentData momentData){

        ContentValues mValues = new ContentValues();

        // The session id is the row key for both the lookup and the update selection, so data
        // without one is dropped silently before anything is written.
        if(momentData == null || momentData.getSessionId() == null){
            return;
        }

        mValues.put("sessionId", momentData.getSessionId());

        if(momentData.getMomentTag() != null)
            mValues.put("tag", momentData.getMomentTag());

        if(momentData.getMomentPicUrl() != null)
            mValues.put("imageId", momentData.getMomentPicUrl());

        // A blank or whitespace-only host name is left out, so an update keeps whatever username
        // the row already had.
        if(momentData.getHostUsername() != null && !momentData.getHostUsername().trim().isEmpty())
            mValues.put("username", momentData.getHostUsername());

        if(momentData.getChannelIds() != null)
            mValues.put("channelId", momentData.getChannelIds());

        if(momentData.getChannelName() != null)
            mValues.put("channelName", momentData.getChannelName());

        if(momentData.getGroupId() != null)
            mValues.put("groupId", momentData.getGroupId());

        if(momentData.getGroupName() != null)
            mValues.put("groupName", momentData.getGroupName());

        // The null check is on the string form of the status, but the column stores the integer
        // form; role below follows the same pattern.
        if(momentData.getMomentStatusString() != null)
            mValues.put("status", momentData.getMomentStatusInt());

        if(momentData.getMomentRoleString() != null)
            mValues.put("role", momentData.getMomentRoleInt());

        if(momentData.getVideoIdsString() != null)
            mValues.put("videoIds", momentData.getVideoIdsString());

        // -1 marks an absent timestamp, so 0 or any other value is still written.
        if(momentData.getTimeStamp() != -1){
            mValues.put("time", momentData.getTimeStamp());
        }

        // Hearts, viewers, and video share status count
        if(momentData.getHeartsCount() != null){
            // Each count is only written when present, so a MomentData lacking a count leaves the
            // stored counter untouched on update.
            mValues.put("heartsCount", momentData.getHeartsCount());
        }

        if(momentData.getLiveViewerCount() != null){
            mValues.put("liveViewerCount", momentData.getLiveViewerCount());
        }

        if(momentData.getReplayViewCount() != null){
            mValues.put("replayCount", momentData.getReplayViewCount());
        }

        if(momentData.getTotalViewerCount() != null){
            mValues.put("totalViewerCount", momentData.getTotalViewerCount());
        }

        Log.d(TAG, "Video share status = " + momentData.getVideosShareStatus());

        // A negative share status means unset; 0 and above are stored.
        if(momentData.getVideosShareStatus() > -1){
            mValues.put("videosShareStatus", momentData.getVideosShareStatus());
        }

        // Because ContentValues holds only the fields set above, the update touches just those
        // columns, and an insert leaves the others unset.
        if(isMomentExistsById(context, momentData.getSessionId())){
            Log.d(TAG, "Updating moment for session id" + momentData.getSessionId());
            int rowsUpdated = context.getContentResolver().update(LRProvider.LRMomentContract.CONTENT_URI, mValues, "sessionId=?",
                    new String[]{momentData.getSessionId()});
            Log.d(TAG, "rows effected = " + rowsUpdated);
        }else{
            Log.d(TAG, "Inserting moment for session id" + momentData.getSessionId());
            context.getContentResolver().insert(LRProvider.LRMomentContract.CONTENT_URI, mValues);
        }

        // share moments
        if(momentData.getShareDataArrayList().size() > 0){
            // The values are rebuilt for each share, so the moment's columns from above are never
            // sent to the share table.
            for(ShareData shareData : momentData.getShareDataArrayList()){
                mValues = new ContentValues();

                mValues.put("forwardingUsername", shareData.getForwardingUsername());
                mValues.put("invitedName", shareData.getName());
                mValues.put("objectId", shareData.getObjectId());
                mValues.put("shareId", shareData.get_id());
                mValues.put("sessionId", shareData.getSessionId());
                mValues.put("timestamp", shareData.getTimeStamp());
                mValues.put("typeOfInvitation", shareData.getTypeOfInvitation());

                if(isShareMomentExistsByObjectIdAndSessionId(context, shareData.getObjectId(), shareData.getSessionId())){
                    Log.d(TAG, "Updating share object for session id" + momentData.getSessionId() + " and objectId" + shareData.get_id());
                    // The update selection takes the session id from the parent moment and the
                    // object id from the share.
                    int rowsUpdated = context.getContentResolver().update(LRProvider.LRShareMomentContract.CONTENT_URI, mValues, "sessionId=? AND " +
                            "objectId = ?",
                            new String[]{momentData.getSessionId(), shareData.getObjectId()});
                    Log.d(TAG, "rows effected = " + rowsUpdated);
                }else{
                    Log.d(TAG, "Inserting share object for session id" + momentData.getSessionId());
                    context.getContentResolver().insert(LRProvider.LRShareMomentContract.CONTENT_URI, mValues);
                }

            }


        }

    }

    /**
     * Update status column
     */
    public static void upsertMomentStatus(final Context context, String momentId, int momentStatus) {
        ContentValues mValues = new ContentValues();

        if (momentId == null || momentId.isEmpty())
            return;

        mValues.put("status", momentStatus);

        // This never inserts: an unknown session id leaves the table unchanged and only the status
        // column is rewritten for a known one.
        if(isMomentExistsById(context, momentId)){
            Log.d(TAG, "Updating moment status end for session id" + momentId);
            int rowsUpdated = context.getContentResolver().update(LRProvider.LRMomentContract.CONTENT_URI, mValues, "sessionId=?",
                    new String[]{momentId});
            Log.d(TAG, "rows effected = " + rowsUpdated);
        }
    }

    /**
     * Update hearts and viewers count column
     */
    public static void updateMomentHeartsAndViewers(final Context context, String momentId, int heartsCount, int totalViewersCount) {
        ContentValues mValues = new ContentValues();

        if (momentId == null || momentId.isEmpty())
            return;

        // Only positive counts are written. For example, heartsCount 0 and totalViewersCount 12
        // update only totalViewerCount, while 0 and 0 leave the values empty, so no update is
        // sent.
        if(heartsCount > 0)
            mValues.put("heartsCount", heartsCount);
        if(totalViewersCount > 0)
            mValues.put("totalViewerCount", totalViewersCount);

        if(isMomentExistsById(context, momentId) && mValues.size() > 0){
            Log.d(TAG, "Updating moment status end for session id" + momentId);
            int rowsUpdated = context.getContentResolver().update(LRProvider.LRMomentContract.CONTENT_URI, mValues, "sessionId=?",
                    new String[]{momentId});
            Log.d(TAG, "rows effected = " + rowsUpdated);
        }
    }

    /**
     * Update replay viewers column
     */
    public static void updateMomentViewers(final Context context, String momentId, int replayViewersCount) {
        ContentValues mValues = new ContentValues();

        if (momentId == null || momentId.isEmpty())
            return;

        // A count of 0 or less is not written.
        if(replayViewersCount > 0)
            mValues.put("replayCount", replayViewersCount);

        if(isMomentExistsById(context, momentId)){
            Log.d(TAG, "Updating moment viewers for session id" + momentId);
            int rowsUpdated = context.getContentResolver().update(LRProvider.LRMomentContract.CONTENT_URI, mValues, "sessionId=?",
                    new String[]{momentId});
            Log.d(TAG, "rows effected = " + rowsUpdated);
        }
    }

    /**
     * Checks to see if moment exists by session id
     */
    public static boolean isMomentExistsById(Context context, String momentId) {


        Cursor cursor = null;
        boolean isMomentExists = false;

        // Fetches all columns just to count matches; any count above zero means the session id
        // exists, and a null cursor is treated as absent.
        cursor = context.getContentResolver().query(LRProvider.LRMomentContract.CONTENT_URI, null, "sessionId=?",
                new String[]{momentId}, null);

        if(cursor == null) {
            Log.d(TAG, "Moment doesn't exist in database for session id" + momentId);
        }else {
            isMomentExists = (cursor.getCount() > 0);
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return isMomentExists;
    }

    /**
     * Gets moment by session id
     */
    public static MomentData getMomentBySessionId(Context context, String momentId) {


        Cursor cursor = null;
        // This object is returned even when nothing matches, so callers get an empty MomentData
        // rather than null and must check its session id.
        MomentData momentData = new MomentData();

        cursor = context.getContentResolver().query(LRProvider.LRMomentContract.CONTENT_URI, null, "sessionId=?",
                new String[]{momentId}, null);

        if(cursor == null) {
            Log.d(TAG, "Moment doesn't exist in database for session id" + momentId);
        }else {

            // If several rows share the session id, only the first is read.
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();

                momentData.setSessionId(cursor.getString(cursor.getColumnIndex("sessionId")));
                momentData.setMomentTag(cursor.getString(cursor.getColumnIndex("tag")));
                momentData.setMomentPicUrl(cursor.getString(cursor.getColumnIndex("imageId")));
                momentData.setHostUsername(cursor.getString(cursor.getColumnIndex("username")));
                momentData.setChannelIds(cursor.getString(cursor.getColumnIndex("channelId")));
                momentData.setGroupId(cursor.getString(cursor.getColumnIndex("groupId")));

                momentData.setChannelName(cursor.getString(cursor.getColumnIndex("channelName")));
                momentData.setGroupName(cursor.getString(cursor.getColumnIndex("groupName")));

                // Status and role are read back as ints, the same form upsertMoment stores.
                momentData.setMomentStatus(cursor.getInt(cursor.getColumnIndex("status")));
                momentData.setMomentRole(cursor.getInt(cursor.getColumnIndex("role")));

                // Video ids
                momentData.setVideoIds(cursor.getString(cursor.getColumnIndex("videoIds")));
                momentData.setVideosShareStatus(cursor.getInt(cursor.getColumnIndex("videosShareStatus")));
                momentData.setTimeStamp(cursor.getLong(cursor.getColumnIndex("time")));

                // Hearts and viewers count
                momentData.setHeartsCount(cursor.getString(cursor.getColumnIndex("heartsCount")));
                // These counts are read with getString, so a NULL column gives null values on the
                // returned object.
                momentData.setLiveViewerCount(cursor.getString(cursor.getColumnIndex("liveViewerCount")));
                momentData.setReplayViewCount(cursor.getString(cursor.getColumnIndex("replayCount")));
                momentData.setTotalViewerCount(cursor.getString(cursor.getColumnIndex("totalViewerCount")));
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return momentData;
    }

    /**
     * Deletes user moments
     */
    public static void deleteMomentsByUser(Context context, String username){

        // Deletes every moment whose username column equals the given name exactly; the deleted
        // count is only logged.
        int rowEffected = context.getContentResolver().delete(LRProvider.LRMomentContract.CONTENT_URI, "username=?", new String[]{username});
        Log.d(TAG, "Delete moments by user = " + rowEffected);

    }

    /**
     * Delete moments for all channels
     */
    public static void deleteAllChannelsMoments(Context context){

        // The selection removes every row that has any channel id and keeps moments whose channel
        // id is NULL.
        int rowEffected = context.getContentResolver().delete(LRProvider.LRMomentContract.CONTENT_URI, "channelId NOT NULL", null);
        Log.d(TAG, "##################Delete moments for all channels = " + rowEffected);

    }

    /**
     * Checks to see if share moment exists by objectId an sessionId
     */
    public static boolean isShareMomentExistsByObjectIdAndSessionId(Context context, String objectId, String sessionId) {


        Cursor cursor = null;
        boolean isMomentExists = false;

        // Both ids must match; a null cursor counts as no match.
        cursor = context.getContentResolver().query(LRProvider.LRShareMomentContract.CONTENT_URI, null, "objectId=? AND sessionId=?",
                new String[]{objectId, sessionId}, null);

        if(cursor == null) {
            Log.d(TAG, "Share object doesn't exist in database for session id " + sessionId + " and objectId " + objectId);
        }else {
            isMomentExists = (cursor.getCount() > 0);
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return isMomentExists;
    }


    /**
     * Get list of moments shared
     */
    public static ArrayList<ShareData> getListShareBySessionId(Context context, String sessionId){

        Cursor cursor = null;

        ArrayList<ShareData> shareArrayList = new ArrayList<>();

        cursor = context.getContentResolver().query(LRProvider.LRShareMomentContract.CONTENT_URI, null, "sessionId=?",
                new String[]{sessionId}, null);

        // With no cursor there is nothing to close, so the empty list is returned at once.
        if (cursor == null) {
            Log.d(TAG, "Share moments doesn't exist in database for session Id" + sessionId);
            return shareArrayList;
        }
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ShareData shareData = new ShareData();

                shareData.setSessionId(cursor.getString(cursor.getColumnIndex("sessionId")));
                shareData.set_id(cursor.getString(cursor.getColumnIndex("shareId")));
                shareData.setForwardingUsername(cursor.getString(cursor.getColumnIndex("forwardingUsername")));
                shareData.setTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                shareData.setObjectId(cursor.getString(cursor.getColumnIndex("objectId")));
                shareData.setName(cursor.getString(cursor.getColumnIndex("invitedName")));
                // Looks the stored integer up in the TypeOfInvitation enum and takes its ordinal,
                // which gives back the same number; a stored value outside the enum's range throws
                // ArrayIndexOutOfBoundsException.
                shareData.setTypeOfInvitation(ShareData.TypeOfInvitation.values()[cursor.getInt(cursor.getColumnIndex("typeOfInvitation"))].ordinal());

                shareArrayList.add(shareData);

                cursor.moveToNext();
            }

        }

        // The cursor is non-null here because the null case returned above.
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return shareArrayList;
    }
}
