/*
 * Scatters a given number of copies of one drawable at random screen spots inside a parent view
 * group. Each copy blinks and spins without end until it is removed. One CountDownTimer attaches a
 * view every 300 ms and starts a fresh animation set on each one. A second timer starts right
 * after it. When that second timer ends, it cancels the first timer, then clears and detaches
 * every view in the list.
 */
package com.tallevex.carmen.animations;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;
import java.util.Random;

public class RandomGlowAnimation {
    private static final String TAG = "RandomGlowAnimation";

    public static void showRandomGlowAnimation(Activity activity, final ViewGroup parentView, Drawable drawable, int viewsCount, long duration) {
        Log.d(TAG, "showRandomGlowAnimation");
        final ArrayList<ImageView> viewList = new ArrayList<>();

        for (int i = 0; i < viewsCount; i++) {
            viewList.add(new ImageView(activity));
        }

        for (ImageView view : viewList) {
            view.setImageDrawable(drawable);
        }

        // The display size bounds the random margins. The drawable's intrinsic size is subtracted
        // so each copy lands fully on screen, which means the screen must be larger than the
        // drawable or nextInt throws.
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int width = drawable.getIntrinsicWidth();
        final int height = drawable.getIntrinsicHeight();

        // Same tick scheme as above: (n + 1) * 300 ms, adding indices n - 1 down to 0. With
        // viewsCount 0 nothing is added.
        final CountDownTimer addingTimer = new CountDownTimer((viewList.size() + 1) * 300, 300) {

            @Override
            public void onTick(long millisUntilFinished) {
                int number = (int) millisUntilFinished / 300;

                number--;
                if (number < viewList.size() && number >= 0) {
                    ImageView imageView = viewList.get(number);

                    parentView.addView(imageView);
                    // Each view gets its own set from getAnimationSet, so every copy spins at its
                    // own randomly chosen speed.
                    imageView.startAnimation(getAnimationSet());


                    // this is the coordinate where the image will be showed
                    int randomWidth = new Random().nextInt(metrics.widthPixels - width);
                    int randomHeight = new Random().nextInt(metrics.heightPixels - height);

                    // The parent's default layout params must be MarginLayoutParams for this cast
                    // to succeed.
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                    params.setMargins(randomWidth, randomHeight, 0, 0);
                }

            }

            @Override
            public void onFinish() {
            }
        };

        addingTimer.start();

        // Runs alongside the adding timer, e.g. duration 5000 with 10 views fires at 6000 ms. Only
        // views attached by then are shown; adding takes up to (n + 1) * 300 ms and stops here.
        CountDownTimer removeTimer = new CountDownTimer(duration + viewList.size() * 100, 100) {

            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                Log.d(TAG, "showRandomGlowAnimation end -> remove views");
                // Cancelling here stops the adding timer from attaching more views after cleanup,
                // so any view it has not reached yet is never shown.
                addingTimer.cancel();
                for (ImageView imageView : viewList) {
                    // Both the blink and the rotation repeat forever and never end on their own,
                    // so they must be cleared explicitly.
                    imageView.clearAnimation();
                    AnimationUtils.removeViewFromParent(imageView);
                    Log.d(TAG, "showRandomGlowAnimation imageView removed: " + imageView);
                }
            }
        };

        removeTimer.start();
    }

    private static AlphaAnimation getBlinkAnimation() {
        // Alpha goes from 1.0 to 0.25 over 1000 ms and, with REVERSE and endless repeats, back
        // again, giving a 2000 ms pulse.
        AlphaAnimation blinkAnimation = new AlphaAnimation(1.0f, 0.25f);
        blinkAnimation.setDuration(1000);
        blinkAnimation.setInterpolator(new LinearInterpolator());
        blinkAnimation.setRepeatCount(-1);
        blinkAnimation.setRepeatMode(Animation.REVERSE);

        return blinkAnimation;
    }

    private static RotateAnimation getRotateAnimation() {
        RotateAnimation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setFillAfter(true);
        // nextInt(1500) yields 0 to 1499, so each half turn about the view's center takes between
        // 500 and 1999 ms.
        rotate.setDuration(500 + new Random().nextInt(1500));
        rotate.setRepeatCount(-1);
        rotate.setInterpolator(new LinearInterpolator());

        return rotate;
    }

    private static AnimationSet getAnimationSet() {
        // Passing false keeps each child's own LinearInterpolator rather than a shared one.
        AnimationSet animationSet = new AnimationSet(false);

        animationSet.addAnimation(getBlinkAnimation());
        animationSet.addAnimation(getRotateAnimation());

        return animationSet;
    }

}
