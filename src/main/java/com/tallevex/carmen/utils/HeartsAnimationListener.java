/*
 * Cleans up after a flyer animation: it fades the reference view in when the animation starts and
 * removes the flyer view from its parent after the animation ends.
 */
package com.tallevex.carmen.utils;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public class HeartsAnimationListener implements Animation.AnimationListener{
	
	private View view = null;
	private ViewGroup parent = null;
	private View referenceView = null;
	
	
    public HeartsAnimationListener(ViewGroup parent,  View view, View referenceView ) {
        this.view = view;
        this.parent = parent;
        this.referenceView = referenceView;
    }

    /**
     * Removal is posted 10 ms later instead of done inside this callback, and a null parent or
     * view skips it; new Handler() needs a thread with a Looper.
     */
    public void onAnimationEnd(Animation arg0) {
    	if (parent != null && view != null) {
        	Handler fxFlyerHandler = new Handler();
    		fxFlyerHandler.postDelayed(new Runnable() {
    			public void run() {
    				parent.removeView(view);
    			}
    		}, 10);              
        	
        }
    }

    public void onAnimationRepeat(Animation animation) {
    	
    }

    /**
     * referenceView must be non-null here; it gets a 250 ms fade-in.
     */
    public void onAnimationStart(Animation animation) {
		Animation fadeInAnim = new AlphaAnimation(0,1); //fade in from invisible to visible
		fadeInAnim.setInterpolator(new DecelerateInterpolator());
		fadeInAnim.setDuration(250);
		referenceView.startAnimation(fadeInAnim);    	
    }
}
