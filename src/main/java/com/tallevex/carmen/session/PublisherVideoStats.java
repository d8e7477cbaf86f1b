/*
 * Records one video event for a publisher: the username, a reason and the event type. A view port
 * number can be attached later. The enum lists four states: a warning that video will be disabled,
 * disabled, the warning lifted, and enabled.
 */
package com.tallevex.carmen.session;

public class PublisherVideoStats {

    private String username;
    private VideoEventType videoEventType;
    /**
     * Stays 0 until setViewPortNumber is called.
     */
    private int viewPortNumber;
    private String reason;

    public PublisherVideoStats(String username, String reason, VideoEventType videoEventType) {
        this.username = username;
        this.reason = reason;
        this.videoEventType = videoEventType;
    }

    public String getReason() {
        return reason;
    }

    public String getUsername() {
        return username;
    }

    public VideoEventType getVideoEventType() {
        return videoEventType;
    }

    public int getViewPortNumber() {
        return viewPortNumber;
    }

    public void setViewPortNumber(int viewPortNumber) {
        this.viewPortNumber = viewPortNumber;
    }

    /**
     * Video event type for Publisher Video.
     */
    public enum VideoEventType {
        VIDEO_DISABLE_WARNING,
        VIDEO_DISABLED,
        VIDEO_DISABLE_WARNING_LIFTED,
        VIDEO_ENABLED
    }

}
