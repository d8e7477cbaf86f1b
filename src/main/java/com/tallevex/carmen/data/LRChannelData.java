/*
 * Holds one channel's details and moves them between three forms: a database cursor row
 * (fromCursor), an Android Parcel (the Parcel constructor and writeToParcel), and getter/setter
 * calls. Enum fields such as type, access and followingStatus are stored as constants but read and
 * written as ints through the nested enums' lookup methods and ordinal(). Followers and publishers
 * are each kept twice, as a comma-joined string and as a list, and setFollowers and setPublishers
 * keep the two forms in step. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.tallevex.carmen.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class LRChannelData implements Parcelable {

    public enum ChannelAccess {
        PRIVATE,
        PUBLIC;

        /**
         * Maps 0 to PRIVATE and 1 to PUBLIC, and any other value to null. These codes equal the
         * constants' ordinals, so passing getAccessInt's result back in returns the same constant.
         */
        public static ChannelAccess getAccessFromInt(int i) {
            ChannelAccess access = null;
            switch (i) {
                case 0:
                    access = ChannelAccess.PRIVATE;
                    break;

                case 1:
                    access = ChannelAccess.PUBLIC;
                    break;
            }
            return access;
        }
    }

    ;

    public enum ChannelType {
        CLOSED,
        OPEN;

        /**
         * Maps 0 to CLOSED and 1 to OPEN, and anything else to null. These codes equal the
         * ordinals that getTypeInt returns.
         */
        public static ChannelType getTypeFromInt(int i) {
            ChannelType type = null;
            switch (i) {
                case 0:
                    type = ChannelType.CLOSED;
                    break;

                case 1:
                    type = ChannelType.OPEN;
                    break;
            }
            return type;
        }
    }

    ;

    public enum FollowingStatus {
        NOT_FOLLOWING,
        FOLLOWING,
        PENDING_APPROVAL;

        /**
         * Maps codes in declaration order, so 2 gives PENDING_APPROVAL and 3 gives null. The codes
         * match getFollowingStatusInt's ordinals.
         */
        public static FollowingStatus getFollowStatusFromInt(int i) {
            FollowingStatus fs = null;
            switch (i) {
                case 0:
                    fs = FollowingStatus.NOT_FOLLOWING;
                    break;

                case 1:
                    fs = FollowingStatus.FOLLOWING;
                    break;

                case 2:
                    fs = FollowingStatus.PENDING_APPROVAL;
                    break;

            }
            return fs;
        }
    }


    private String id;

    private String name;

    private String description;

    private String ownerUsername;

    private String timestamp;

    private ChannelType type;

    private ChannelAccess access;

    /**
     * The count is kept as text. getFollowerCountInt parses it on demand, and setFollowerCountInt
     * stores the decimal text of an int.
     */
    private String followerCount;

    /**
     * This list mirrors the comma-joined followers string. Both are set together in setFollowers,
     * and the constructors start it as a list rather than null.
     */
    private ArrayList<String> followersList;

    private ArrayList<String> publishersList;

    private FollowingStatus followingStatus;

    private String city;

    private String state;

    private String countryCodeISO;

    /**
     * This is the comma-joined form of followersList, for example "ann,bob".
     */
    private String followers;

    private String publishers;

    private int liveMomentCount = 0;

    private int featured = 0;

    private long heartCount = 0;

    /**
     * This int is separate from the ChannelType field type. It stays -1 unless set, and fromCursor
     * fills it only from a "schoolType" column.
     */
    private int channelType = -1;

    private int channelHeartsPrice = 0;

    private int status = 0;

    private String sessionId = "";

    /**
     * This is a per-object selection flag. It is not written to the parcel, so a parceled copy
     * starts unselected.
     */
    private volatile AtomicBoolean isSelected = new AtomicBoolean(false);

    /**
     * Both lists start empty so that the String branches of setFollowers and setPublishers have a
     * list to add to.
     */
    public LRChannelData() {
        followersList = new ArrayList<>();
        publishersList = new ArrayList<>();
    }

    /**
     * Reads must follow writeToParcel's order exactly; reordering one side without the other
     * shifts every later value. type, access and followingStatus are not in the parcel, so a copy
     * made here has them null.
     */
    protected LRChannelData(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        ownerUsername = in.readString();
        timestamp = in.readString();
        city = in.readString();
        state = in.readString();
        countryCodeISO = in.readString();
        followerCount = in.readString();
        followers = in.readString();
        publishers = in.readString();
        followersList = in.createStringArrayList();
        publishersList = in.createStringArrayList();
        liveMomentCount = in.readInt();
        featured = in.readInt();
        heartCount = in.readLong();
        channelType = in.readInt();
        channelHeartsPrice = in.readInt();
        status = in.readInt();
        sessionId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(ownerUsername);
        dest.writeString(timestamp);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(countryCodeISO);
        dest.writeString(followerCount);
        dest.writeString(followers);
        dest.writeString(publishers);
        // writeStringList is paired with createStringArrayList in the Parcel constructor, which
        // rebuilds each list.
        dest.writeStringList(followersList);
        dest.writeStringList(publishersList);
        dest.writeInt(liveMomentCount);
        dest.writeInt(featured);
        dest.writeLong(heartCount);
        dest.writeInt(channelType);
        dest.writeInt(channelHeartsPrice);
        dest.writeInt(status);
        dest.writeString(sessionId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LRChannelData> CREATOR = new Creator<LRChannelData>() {
        @Override
        public LRChannelData createFromParcel(Parcel in) {
            return new LRChannelData(in);
        }

        @Override
        public LRChannelData[] newArray(int size) {
            return new LRChannelData[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    public String getTimestamp() {
        // A null timestamp is returned as "", so callers always get a non-null string.
        return timestamp != null ? timestamp : "";
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public ChannelType getType() {
        return type;
    }

    /**
     * Calls ordinal() on type, so type must already be set through setTypeInt with 0 or 1.
     * Otherwise type is null and this throws NullPointerException.
     */
    public int getTypeInt() {
        return type.ordinal();
    }

    public void setTypeInt(int typeInt) {
        this.type = ChannelType.getTypeFromInt(typeInt);
    }

    public ChannelAccess getAccess() {
        return access;
    }

    public int getAccessInt() {
        return access.ordinal();
    }

    public void setAccessInt(int accessInt) {
        this.access = ChannelAccess.getAccessFromInt(accessInt);
    }

    public String getFollowerCount() {
        return followerCount;
    }

    /**
     * Returns 0 for null or "". Otherwise it parses the text, so "12" gives 12, while non-numeric
     * text throws NumberFormatException.
     */
    public int getFollowerCountInt() {
        return !(followerCount == null || followerCount.isEmpty()) ? Integer.parseInt(followerCount) : 0;
    }

    public void setFollowerCount(String followerCount) {
        this.followerCount = followerCount;
    }

    public void setFollowerCountInt(int followerCountInt) {
        this.followerCount = String.valueOf(followerCountInt);
    }

    public String getFollowersString() {
        return followers != null ? followers : "";
    }

    /**
     * For a String, the method stores it and adds each comma-separated piece to the existing list:
     * "ann,bob" adds two entries, and "" adds none. Pieces are split on bare commas, so "ann, bob"
     * keeps the leading space in " bob". For an ArrayList, it replaces the list and rebuilds the
     * string, so [ann, bob] becomes "ann,bob". Any other argument, including null, changes
     * nothing.
     */
    public void setFollowers(Object object) {
        if (object instanceof String) {
            followers = (String) object;
            String[] followersStringArray = followers.isEmpty() ? new String[0] : followers.split(",");
            for (String followerUserName : followersStringArray) {
                followersList.add(followerUserName);
            }
        } else if (object instanceof ArrayList) {
            followersList = (ArrayList<String>) object;
            followers = TextUtils.join(",", followersList);
        }
    }

    /**
     * followingStatus must be set first. A null status, as in a parceled copy or after an
     * out-of-range code, makes ordinal() throw.
     */
    public int getFollowingStatusInt() {
        return followingStatus.ordinal();
    }

    public FollowingStatus getFollowingStatus() {
        return followingStatus;
    }

    public void setFollowingStatus(FollowingStatus followingStatus) {
        this.followingStatus = followingStatus;
    }

    public void setFollowingStatusInt(int followStatusInt) {
        this.followingStatus = FollowingStatus.getFollowStatusFromInt(followStatusInt);
    }

    public String getPublishersString() {
        return publishers != null ? publishers : "";
    }

    /**
     * Works the same way as setFollowers for publishers and publishersList: a String is split and
     * appended, and an ArrayList replaces the list and is re-joined.
     */
    public void setPublishers(Object object) {
        if (object instanceof String) {
            publishers = (String) object;
            String[] publishersStringArray = publishers.isEmpty() ? new String[0] : publishers.split(",");
            for (String publisherUserName : publishersStringArray) {
                publishersList.add(publisherUserName);
            }
        } else if (object instanceof ArrayList) {
            publishersList = (ArrayList<String>) object;
            publishers = TextUtils.join(",", publishersList);
        }
    }

    public boolean isFollowing() {
        return getFollowingStatus() == FollowingStatus.FOLLOWING;
    }


    public long getHeartCount() {
        return heartCount;
    }

    public void setHeartCount(long heartCount) {
        this.heartCount = heartCount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Reads the cursor's current row. Columns up to "heartsPrice" are looked up without a check,
     * so the cursor must contain them. The later columns are optional, detected by getColumnIndex
     * returning -1. When they are absent, status and heartCount become 0, sessionId keeps "" and
     * channelType keeps -1.
     */
    public static LRChannelData fromCursor(Cursor c) {
        LRChannelData channelData = new LRChannelData();
        channelData.setId(c.getString(c.getColumnIndex("channelId")));
        channelData.setName(c.getString(c.getColumnIndex("channelName")));
        channelData.setDescription(c.getString(c.getColumnIndex("channelDescription")));
        channelData.setOwnerUsername(c.getString(c.getColumnIndex("channelOwner")));
        channelData.setTimestamp(c.getString(c.getColumnIndex("channelTimeStamp")));
        channelData.setTypeInt(c.getInt(c.getColumnIndex("channelType")));
        channelData.setAccessInt(c.getInt(c.getColumnIndex("channelAccess")));
        channelData.setFollowingStatusInt(c.getInt(c.getColumnIndex("followingStatus")));
        channelData.setFollowerCount(c.getString(c.getColumnIndex("followerCount")));
        // A String is passed here, so setFollowers splits it into followersList.
        channelData.setFollowers(c.getString(c.getColumnIndex("channelFollowers")));
        channelData.setPublishers(c.getString(c.getColumnIndex("channelPublishers")));
        channelData.setFeatured(c.getInt(c.getColumnIndex("featured")));
        channelData.setChannelHeartsPrice(c.getInt(c.getColumnIndex("heartsPrice")));

        if (c.getColumnIndex("liveStatus") != -1) {
            channelData.setStatus(c.getInt(c.getColumnIndex("liveStatus")));
        } else {
            channelData.setStatus(0);
        }

        if (c.getColumnIndex("sessionId") != -1) {
            channelData.setSessionId(c.getString(c.getColumnIndex("sessionId")));
        }
        if (c.getColumnIndex("schoolType") != -1) {
            channelData.setChannelType(c.getInt(c.getColumnIndex("schoolType")));
        }

        if (c.getColumnIndex("heartsCount") != -1) {
            channelData.setHeartCount(c.getLong(c.getColumnIndex("heartsCount")));
        } else {
            channelData.setHeartCount(0);
        }
        return channelData;
    }

    public void setSelected(boolean selected) {
        isSelected.set(selected);
    }

    public boolean isSelected() {
        return isSelected.get();
    }

    /**
     * Negative counts are reported as 0. In the shown code, only the Parcel constructor assigns
     * liveMomentCount after construction.
     */
    public int getLiveMomentCount() {
        return liveMomentCount > 0 ? liveMomentCount : 0;
    }

    public int getFeatured() {
        return featured;
    }

    public void setFeatured(int featured) {
        this.featured = featured;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public int getChannelHeartsPrice() {
        return channelHeartsPrice;
    }

    public void setChannelHeartsPrice(int channelHeartsPrice) {
        this.channelHeartsPrice = channelHeartsPrice;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
