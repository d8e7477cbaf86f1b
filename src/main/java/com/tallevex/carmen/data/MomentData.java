/*
 * Holds one moment's session, host, channel, video, count and share details, built from a cursor
 * row by fromCursor. Several values arrive as text and are kept both as a list and as a joined
 * string, for channel ids and video ids. fromCursor also loads the moment's share records from
 * LRProviderMomentUtils by session id, so the session id must be set first. The count getters
 * replace null with "0" in place, while getFinalViewCount returns the raw value.
 */
package com.tallevex.carmen.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.utils.LRDateUtils;
import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MomentData {

    private String sessionId;

    private String hostUsername;

    private String momentTag;
    /**
     * Milliseconds, boxed so that it stays null until one of the setTimeStamp overloads runs.
     */
    private Long timeStamp;


    private MomentStatus momentStatus;

    private String groupId;

    private String groupName;

    private MomentRole momentRole;

    /**
     * Starts empty. setChannelIds and setChannelIdList(List) append to it, while
     * setChannelIdList(ArrayList) replaces it.
     */
    private ArrayList<String> channelIdList = new ArrayList<>();

    private String videoIds;

    private ArrayList<String> videoIdsArrayList = new ArrayList<>();

    private String replayViewCount;

    private String totalViewerCount;

    private String liveViewerCount;

    private String heartsCount;

    private String channelName;

    private String momentPicUrl;

    /**
     * Stays -1 until a share status is set.
     */
    private int videosShareStatus = -1;
    public static final String TAG = "MomentData";

    private ArrayList<ShareData> shareDataArrayList=new ArrayList<>();

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getVideosShareStatus() {
        return videosShareStatus;
    }

    public void setVideosShareStatus(int videosShareStatus) {
        this.videosShareStatus = videosShareStatus;
    }

    public String getHostUsername() {
        return hostUsername;
    }

    public void setHostUsername(String hostUsername) {
        this.hostUsername = hostUsername;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Non-null text is converted by LRDateUtils.getMillisFromDateString. Null stores 0.
     */
    public void setTimeStamp(String date) {
        if (date != null) {
            timeStamp = LRDateUtils.getMillisFromDateString(date);
        } else {
            timeStamp = (long) 0;
        }

    }

    public String getMomentTag() {
        return momentTag;
    }

    public void setMomentTag(String momentTag) {
        this.momentTag = momentTag;
    }

    public String getMomentPicUrl() {
        return momentPicUrl;
    }

    public void setMomentPicUrl(String momentPicUrl) {
        this.momentPicUrl = momentPicUrl;
    }

    public MomentStatus getMomentStatus() {
        return momentStatus;
    }

    /**
     * momentStatus must be set first, otherwise ordinal() throws NullPointerException. The same
     * holds for getMomentStatusString and for the role getters with momentRole.
     */
    public int getMomentStatusInt() {
        return momentStatus.ordinal();
    }

    public String getMomentStatusString() {
        return String.valueOf(momentStatus.ordinal());
    }

    public void setMomentStatus(MomentStatus status) {
        momentStatus = status;
    }

    public void setMomentStatus(int status) {
        momentStatus = MomentStatus.fromInteger(status);
    }

    public int getMomentRoleInt() {
        return momentRole.ordinal();
    }
    public String getMomentRoleString() {
        return String.valueOf(momentRole.ordinal());
    }

    public void setMomentRole(int role) {
        momentRole = MomentRole.fromInteger(role);
    }

    public void setMomentRole(MomentRole role) {
        momentRole = role;
    }

    public ArrayList<String> getChannelIdList() {
        return channelIdList;
    }

    /**
     * Joins with bare commas, so [a, b] gives "a,b" and an empty list gives "".
     */
    public String getChannelIds() {
        return TextUtils.join(",", channelIdList);
    }

    public void setChannelIdList(ArrayList<String> channelIdList) {
        this.channelIdList = channelIdList;
    }

    /**
     * This raw List overload appends. An argument whose static type is ArrayList binds to the
     * overload above instead, which replaces the list.
     */
    public void setChannelIdList(List channelIdList) {
        this.channelIdList.addAll(channelIdList);
    }

    /**
     * Splits on commas and drops spaces around them, so "a , b,c" adds [a, b, c]. Null adds
     * nothing, while "" adds one empty entry.
     */
    public void setChannelIds(String channelIds) {

        if (channelIds != null) {
            this.channelIdList.addAll(Arrays.asList(channelIds.split("\\s*,\\s*")));
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getVideoIdsString() {

        return videoIds;
    }

    /**
     * A String is split like setChannelIds and appended to the list, and an ArrayList replaces the
     * list and is re-joined. Null matches neither branch and changes nothing.
     */
    public void setVideoIds(Object object) {
        if (object instanceof String) {
            videoIds = (String) object;
            Log.d(TAG, "Video Id's = " + videoIds);
            String[] videoIdsStringArray = videoIds.split("\\s*,\\s*");
            videoIdsArrayList.addAll(Arrays.asList(videoIdsStringArray));
        } else if (object instanceof ArrayList) {
            videoIdsArrayList = (ArrayList<String>) object;
            videoIds = TextUtils.join(",", videoIdsArrayList);
        }
    }

    public ArrayList<String> getVideoIdsArrayList() {
        return videoIdsArrayList;
    }

    public String getReplayViewCount() {
        return replayViewCount;
    }



    /**
     * Returns totalViewerCount unchanged, which may be null, unlike getTotalViewerCount.
     */
    public String getFinalViewCount() {
        return totalViewerCount;
    }

    public void setReplayViewCount(String replayViewCount) {
        this.replayViewCount = replayViewCount;
    }

    /**
     * A null value is replaced with "0" and stored, so later reads see "0" too.
     */
    public String getLiveViewerCount() {
        if (liveViewerCount == null) {
            liveViewerCount = "0";
        }
        return liveViewerCount;
    }

    public void setLiveViewerCount(String liveViewerCount) {
        this.liveViewerCount = liveViewerCount;
    }

    public String getHeartsCount() {
        if (heartsCount == null) {
            heartsCount = "0";
        }
        return heartsCount;
    }

    public void setHeartsCount(String heartsCount) {
        this.heartsCount = heartsCount;
    }

    /**
     * Only positive counts are stored. Zero or negative values leave the previous value, such as
     * one set from text.
     */
    public void setHeartsCountInt(int heartsCount) {
        if (heartsCount > 0)
            try {
                this.heartsCount = String.valueOf(heartsCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public ArrayList<ShareData> getShareDataArrayList() {
        return shareDataArrayList;
    }

    public void setShareDataArrayList(ArrayList<ShareData> shareDataArrayList) {
        this.shareDataArrayList = shareDataArrayList;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getTotalViewerCount() {
        if (totalViewerCount == null) {
            totalViewerCount = "0";
        }
        return totalViewerCount;
    }

    public void setTotalViewerCount(String totalViewerCount) {
        this.totalViewerCount = totalViewerCount;
    }

    public void setTotalViewerCountInt(int totalViewerCount) {
        if (totalViewerCount > 0)
            try {
                this.totalViewerCount = String.valueOf(totalViewerCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Every column read here must exist in the cursor. c.getLong returns a primitive long, which
     * boxes to Long, so the Long overload of setTimeStamp runs and stores the raw millis without
     * date parsing. Share data is fetched last, using the session id set on the first line.
     */
    public static MomentData fromCursor(Cursor c) {
        MomentData momentData = new MomentData();
        momentData.setSessionId(c.getString(c.getColumnIndex("sessionId")));
        momentData.setMomentTag(c.getString(c.getColumnIndex("tag")));
        momentData.setHostUsername(c.getString(c.getColumnIndex("username")));
        momentData.setChannelIds(c.getString(c.getColumnIndex("channelId")));
        momentData.setChannelName(c.getString(c.getColumnIndex("channelName")));
        momentData.setGroupId(c.getString(c.getColumnIndex("groupId")));
        momentData.setGroupName(c.getString(c.getColumnIndex("groupName")));
        momentData.setMomentStatus(c.getInt(c.getColumnIndex("status")));
        momentData.setMomentRole(c.getInt(c.getColumnIndex("role")));
        momentData.setVideoIds(c.getString(c.getColumnIndex("videoIds")));
        momentData.setVideosShareStatus(c.getInt(c.getColumnIndex("videosShareStatus")));
        momentData.setTimeStamp(c.getLong(c.getColumnIndex("time")));
        momentData.setHeartsCount(c.getString(c.getColumnIndex("heartsCount")));
        momentData.setLiveViewerCount(c.getString(c.getColumnIndex("liveViewerCount")));
        momentData.setReplayViewCount(c.getString(c.getColumnIndex("replayCount")));
        momentData.setTotalViewerCount(c.getString(c.getColumnIndex("totalViewerCount")));
        momentData.setMomentPicUrl(c.getString(c.getColumnIndex("imageId")));
        momentData.setShareDataArrayList(LRProviderMomentUtils.getListShareBySessionId(CarmenApp.getContext(),
                momentData.getSessionId()));

        return momentData;
    }


}
