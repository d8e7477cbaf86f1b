package com.tallevex.carmen.session;

import android.content.Context;

import com.opentok.android.Publisher;

@SuppressWarnings("unused")
public class TalleVexPublisher extends Publisher {

    /**
     * -1 means no name view position is set yet. viewPortIndex has no such marker and starts at 0.
     */
    private int nameViewPortIndex = -1;
    private int viewPortIndex;

    public TalleVexPublisher(final Context context, final String name, final CameraCaptureResolution resolution,
                             final CameraCaptureFrameRate frameRate) {
        super(context, name, resolution, frameRate);
    }

    /**
     * @return View Position of Publisher View.
     */
    public int getViewPortIndex() {
        return viewPortIndex;
    }

    /**
     * Set View Position for Publisher View.
     */
    public void setViewPortIndex(final int viewPortIndex) {
        this.viewPortIndex = viewPortIndex;
    }

    /**
     * @return View Position of Publisher Name View.
     */
    public int getNameViewPortIndex() {
        return nameViewPortIndex;
    }

    /**
     * Set View Position for Publisher Name View.
     */
    public void setNameViewPortIndex(final int nameViewPortIndex) {
        this.nameViewPortIndex = nameViewPortIndex;
    }

}
