package com.tallevex.carmen.animations;

import android.view.View;
import android.view.ViewGroup;

/**
 * Helpers for the views the animations add on top of a layout.
 */
public class AnimationUtils {

    /**
     * Takes a view out of its parent; a view with no parent is left as it is.
     */
    public static void removeViewFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
