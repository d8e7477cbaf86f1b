package com.opentok.android;

import android.content.Context;

/**
 * Stand-in for the OpenTok SDK's Subscriber.
 */
public class Subscriber extends SubscriberKit {

    public Subscriber(Context context, Stream stream) {
        super(context, stream);
    }
}
