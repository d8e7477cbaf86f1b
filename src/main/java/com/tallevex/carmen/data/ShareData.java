package com.tallevex.carmen.data;

import com.tallevex.carmen.utils.LRDateUtils;

/**
 * One share of a moment: to whom or where it was sent. typeOfInvitation holds the ordinal of
 * TypeOfInvitation.
 */
public class ShareData {

    /**
     * The order gives the stored codes: 0 a person, 1 a group, 2 a school or channel, 3 a grade,
     * 4 a class, 5 the game of the day.
     */
    public enum TypeOfInvitation {
        PERSONAL,
        GROUP,
        SCHOOL,
        GRADE,
        CLASS,
        GAME_OF_DAY
    }

    private String _id;
    private String forwardingUsername;
    private int typeOfInvitation;
    private String objectId;
    private String name;
    private String sessionId;
    private long timeStamp;

    public ShareData() {
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getForwardingUsername() {
        return forwardingUsername;
    }

    public void setForwardingUsername(String forwardingUsername) {
        this.forwardingUsername = forwardingUsername;
    }

    public int getTypeOfInvitation() {
        return typeOfInvitation;
    }

    public void setTypeOfInvitation(int typeOfInvitation) {
        this.typeOfInvitation = typeOfInvitation;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * An ISO date-time from the server; null gives 0.
     */
    public void setTimeStamp(String date) {
        if (date != null) {
            timeStamp = LRDateUtils.getMillisFromDateString(date);
        } else {
            timeStamp = 0;
        }
    }
}
