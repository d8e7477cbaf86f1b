package com.opentok.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the OpenTok SDK's PublisherKit. No camera or renderer runs here: the view is a
 * plain View, and publishing through Session.publish only puts the named stream into the session.
 */
public class PublisherKit {

    public interface PublisherListener {

        void onStreamCreated(PublisherKit publisherKit, Stream stream);

        void onStreamDestroyed(PublisherKit publisherKit, Stream stream);

        void onError(PublisherKit publisherKit, OpentokError opentokError);
    }

    private final String name;
    private final View view;
    private PublisherListener publisherListener;
    Stream stream;

    protected PublisherKit(Context context, String name) {
        this.name = name;
        this.view = new View(context);
    }

    public String getName() {
        return name;
    }

    public View getView() {
        return view;
    }

    public void setPublisherListener(PublisherListener publisherListener) {
        this.publisherListener = publisherListener;
    }

    PublisherListener getPublisherListener() {
        return publisherListener;
    }

    /**
     * There is no renderer to style.
     */
    public void setStyle(String key, String value) {
    }

    /**
     * No audio is captured or sent here.
     */
    public void setPublishAudio(boolean publishAudio) {
    }

    /**
     * Takes the view off the screen; the publisher is not used afterwards.
     */
    public void destroy() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
