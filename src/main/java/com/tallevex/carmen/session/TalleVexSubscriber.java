/*
 * Defines an OpenTok Subscriber for one stream that also tracks where its video and name views
 * sit, a display name, a video-enabled flag and a reason. Other code sets these through setters;
 * only viewPortIndex and the stream come from the constructor. Identity for equals is the display
 * name, so two subscribers with the same name compare equal.
 */
package com.tallevex.carmen.session;

import android.content.Context;

import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

@SuppressWarnings("unused")
public class TalleVexSubscriber extends Subscriber {

    /**
     * -1 until setNameViewPortIndex is called.
     */
    private int nameViewPortIndex = -1;
    private int viewPortIndex;
    /**
     * Kept so getPhoneNumber can read the stream name directly.
     */
    private final Stream stream;
    private String name;
    /**
     * False until setVideoEnabled is called.
     */
    private boolean isVideoEnabled;
    private String reason;

    public TalleVexSubscriber(Context context, Stream stream, int viewPortIndex) {
        super(context, stream);
        this.viewPortIndex = viewPortIndex;
        this.stream = stream;
    }

    @Override
    public Stream getStream() {
        return super.getStream();
    }

    /**
     * @return View Position of Subscriber View.
     */
    public int getViewPortIndex() {
        return viewPortIndex;
    }

    /**
     * Set View Position for Subscriber View.
     */
    public void setViewPortIndex(final int viewPortIndex) {
        this.viewPortIndex = viewPortIndex;
    }

    /**
     * Returns the stream's name as the phone number.
     */
    public String getPhoneNumber() {
        return stream.getName();
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        isVideoEnabled = videoEnabled;
    }

    public boolean isVideoEnabled() {
        return isVideoEnabled;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * @return View Position of Subscriber Name View.
     */
    public int getNameViewPortIndex() {
        return nameViewPortIndex;
    }

    /**
     * Set View Position for Subscriber Name View.
     */
    public void setNameViewPortIndex(final int nameViewPortIndex) {
        this.nameViewPortIndex = nameViewPortIndex;
    }

    @Override
    public String toString() {
        return "Name -> " + name + "; viewPortIndex -> " + viewPortIndex;
    }

    @Override
    public boolean equals(Object obj) {
        // True for the same object, or for another TalleVexSubscriber whose name equals this
        // non-null name. A subscriber with a null name equals only itself.
        return obj == this || (obj instanceof TalleVexSubscriber && name != null
                && name.equals(((TalleVexSubscriber) obj).getName()));
    }
}
