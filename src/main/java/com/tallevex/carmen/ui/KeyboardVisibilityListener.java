package com.tallevex.carmen.ui;

/**
 * A helper for observing if the keyboard is hiding the input and buttons
 */

public interface KeyboardVisibilityListener {
    /**
     * Called to check keyboard visibility changes
     * @param visible - true, if keyboard is visible, false otherwise
     * @param height - keyboard height, if keyboard is visible
     */
    void onKeyboardVisibilityChanged(boolean visible, int height);

}
