package com.tallevex.carmen.react;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Native view of the JS component ViewWithoutOverflow: a container that clips its children to its
 * own bounds and padding, so nothing drawn inside shows outside it.
 */
public class ViewWithoutOverflowLayout extends FrameLayout {

    public ViewWithoutOverflowLayout(Context context) {
        super(context);
        setClipChildren(true);
        setClipToPadding(true);
    }
}
