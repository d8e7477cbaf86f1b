/*
 * Holds the data of one moment session: the values a caller supplies (event, username, mtag,
 * mipic, private flag and heart counts) and the session-side values (timestamp, session id, token,
 * viewer and co-publisher counts, mId), which the constructor leaves at zero or null. Getters
 * expose them. hasMomentInfo reports whether a tag, session id and token are all present. Only
 * event and the two heart counts can change after construction. It is Serializable.
 */
package com.tallevex.carmen.rest;

import com.tallevex.carmen.data.BenefitsData;

import java.io.Serializable;

@SuppressWarnings({"unused", "MismatchedReadAndWriteOfArray"})
public class MomentSessionEntity implements Serializable {

    // An explicit value stops Java serialization from deriving a stream ID from the class shape.
    private static final long serialVersionUID = 0L;

    // The final fields here are assigned once in the constructor, and the session-side ones are
    // fixed at zero or null there.
    private final long timestamp;
    private final String mtag;
    private final String mipic;
    private final String sessionId;
    private final String sessionToken;
    private final int totalViewerCount;
    private int heartsCount;
    private long endMomentTimeStamp;
    private final int coPublisherCount;
    private final String mId;
// Neither benefits field is set by the constructor, so both getters return null unless something
// else fills the field.
private BenefitsData myBenefits;
    private BenefitsData benefits;

    private int event;
    private String username;
    private boolean isPrivateMoment = false;

    private int heartsNotUsed;
    private boolean isBetaUser = false;


    // The hearts argument is stored as heartsCount. Session id, token, timestamp, mId and both
    // counts start at null or zero, so hasMomentInfo is false for any object built here.
    public MomentSessionEntity(int event, String username, String mtag, String mipic,
                               boolean isPrivateMoment, int hearts, int heartsNotUsed) {
        this.event = event;
        this.username = username;
        this.timestamp = 0;
        this.mtag = mtag;
        this.mipic = mipic;
        this.sessionId = null;
        this.sessionToken = null;
        this.totalViewerCount = 0;
        this.heartsCount = hearts;
        this.endMomentTimeStamp = 0;
        this.isPrivateMoment = isPrivateMoment;
        this.coPublisherCount = 0;
        this.mId = null;
        this.heartsNotUsed = heartsNotUsed;
    }

    public String getUsername() {
        return username;
    }

    // An empty username still counts as present; only null is rejected.
    public boolean hasUsername() {
        return username != null;
    }

    public String getMipic(){
        return mipic;
    }

    public String getMtag() {
        return mtag;
    }

    public String getMomentId() {
        return this.mId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    // mtag is only null-checked, while session id and token must also be non-empty. For example,
    // mtag "", sessionId "s1" and token "t1" gives true, but sessionId "" gives false.
    public boolean hasMomentInfo() {
        return mtag != null && sessionId != null && !sessionId.isEmpty() && sessionToken != null && !sessionToken.isEmpty();
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public boolean isBetaUser() {
        return isBetaUser;
    }

    @Override
    public String toString() {

        // Lists every field except the two benefits fields.
        return "MomentSessionEntity{" +
                ", event=" + event +
                ", username='" + username + '\'' +
                ", timestamp=" + timestamp +
                ", mtag='" + mtag + '\'' +
                ", mipic='" + mipic + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", sessionToken='" + sessionToken + '\'' +
                ", totalViewerCount='" + totalViewerCount + '\'' +
                ", heartsCount='" + heartsCount + '\'' +
                ", heartsNotUsed='" + heartsNotUsed + '\'' +
                ", isPrivateMoment='" + isPrivateMoment + '\'' +
                ", endMomentTimeStamp='" + endMomentTimeStamp + '\'' +
                ", coPublisherCount='" + coPublisherCount + '\'' +
                ", mId='" + mId + '\'' +
                ", isBetaUser='" + isBetaUser + '\'' +
                '}';
    }

    // Together with setHeartsCount and setEvent, this is one of the few ways the object changes
    // after construction.
    public void setHeartsNotUsed(int heartsNotUsed) {
        this.heartsNotUsed = heartsNotUsed;
    }

    public void setHeartsCount(int heartsCount) {
        this.heartsCount = heartsCount;
    }

    public BenefitsData getBenefits() {
        return benefits;
    }

    public BenefitsData getMyBenefits() {
        return myBenefits;
    }

}
