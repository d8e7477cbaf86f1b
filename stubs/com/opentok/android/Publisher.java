package com.opentok.android;

import android.content.Context;

/**
 * Stand-in for the OpenTok SDK's Publisher (camera publisher). No camera is opened here.
 */
public class Publisher extends PublisherKit {

    public enum CameraCaptureResolution {
        LOW,
        MEDIUM
    }

    public enum CameraCaptureFrameRate {
        FPS_15
    }

    public Publisher(Context context, String name, CameraCaptureResolution resolution,
                     CameraCaptureFrameRate frameRate) {
        super(context, name);
    }

    /**
     * There is no camera to switch.
     */
    public void cycleCamera() {
    }
}
