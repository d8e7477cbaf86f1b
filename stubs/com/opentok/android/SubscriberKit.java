package com.opentok.android;

import android.content.Context;
import android.util.Size;
import android.view.View;

/**
 * Stand-in for the OpenTok SDK's SubscriberKit. No video arrives here: the view is a plain View.
 */
public class SubscriberKit {

    public interface VideoListener {

        void onVideoDataReceived(SubscriberKit subscriberKit);

        void onVideoDisabled(SubscriberKit subscriberKit, String reason);

        void onVideoEnabled(SubscriberKit subscriberKit, String reason);

        void onVideoDisableWarning(SubscriberKit subscriberKit);

        void onVideoDisableWarningLifted(SubscriberKit subscriberKit);
    }

    public interface StreamListener {

        void onReconnected(SubscriberKit subscriberKit);

        void onDisconnected(SubscriberKit subscriberKit);
    }

    private final Stream stream;
    private final View view;
    private boolean subscribeToVideo = true;

    protected SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        this.view = new View(context);
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        return view;
    }

    /**
     * There is no renderer to style.
     */
    public void setStyle(String key, String value) {
    }

    public boolean getSubscribeToVideo() {
        return subscribeToVideo;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
    }

    /**
     * No video arrives and no stream reconnects here, so neither listener is ever called.
     */
    public void setVideoListener(VideoListener videoListener) {
    }

    public void setStreamListener(StreamListener streamListener) {
    }

    /**
     * No preference was set: 0 frames per second.
     */
    public float getPreferredFrameRate() {
        return 0;
    }

    /**
     * No preference was set: 0x0.
     */
    public Size getPreferredResolution() {
        return new Size(0, 0);
    }
}
