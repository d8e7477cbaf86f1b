/*
 * Starts a twinkle glow over a view by passing the twinkle drawable to RandomGlowAnimation.
 */
package com.tallevex.carmen.animations;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.tallevex.carmen.R;

public class TwinkleAnimation {

    public static void startEmittingTwinkle(Activity activity, ViewGroup sharedElement, View animationView, long startAnimationDelay) {

        // The caller's delay is added to the 5000 base, so a 2000 ms delay gives 7000.
        RandomGlowAnimation.showRandomGlowAnimation(activity, sharedElement, ContextCompat.getDrawable(activity, R.drawable.twinkle), 40, 5000 + startAnimationDelay);
    }
}
