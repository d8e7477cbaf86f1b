/*
 * Shows ten kiss images one at a time at random spots inside a parent view group, then fades them
 * out together, removes them and hides the parent. A CountDownTimer adds one image every 300 ms
 * and gives each the same three-step AnimationSet. When the timer ends, the set is started. The
 * end listener on the set's last step does the cleanup. The isAnimationShowing flag makes any call
 * that arrives before that cleanup return at once.
 */
package com.tallevex.carmen.animations;

import android.app.Activity;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.tallevex.carmen.R;

import java.util.ArrayList;
import java.util.Random;

public class KissAnimation {

    /**
     * Set when a run begins and cleared only by the final fade's end listener, so calls made while
     * kisses are on screen do nothing.
     */
    private boolean isAnimationShowing = false;

    /**
     * Kiss animation implementation
     * Shows kisses on random coordinates on the screen
     * then fades out
     *
     * @param parentView parent view element which will contain kisses and animate
     */

    public void showKissAnimation(Activity activity, final ViewGroup parentView) {

        if (isAnimationShowing) {
            return;
        }

        isAnimationShowing = true;

        // The ten views alternate between the kiss1 and kiss2 drawables. List order sets the
        // display order: ticks run from index 9 down to 0, so view10 (kiss2) appears first and
        // view1 appears last.
        ImageView view1 = new ImageView(activity);
        ImageView view2 = new ImageView(activity);
        ImageView view3 = new ImageView(activity);
        ImageView view4 = new ImageView(activity);
        ImageView view5 = new ImageView(activity);
        ImageView view6 = new ImageView(activity);
        ImageView view7 = new ImageView(activity);
        ImageView view8 = new ImageView(activity);
        ImageView view9 = new ImageView(activity);
        ImageView view10 = new ImageView(activity);

        view1.setImageResource(R.drawable.kiss1);
        view2.setImageResource(R.drawable.kiss2);
        view3.setImageResource(R.drawable.kiss1);
        view4.setImageResource(R.drawable.kiss2);
        view5.setImageResource(R.drawable.kiss1);
        view6.setImageResource(R.drawable.kiss2);
        view7.setImageResource(R.drawable.kiss1);
        view8.setImageResource(R.drawable.kiss2);
        view9.setImageResource(R.drawable.kiss1);
        view10.setImageResource(R.drawable.kiss2);

        final ArrayList<ImageView> KISSES = new ArrayList<ImageView>();

        KISSES.add(view1);
        KISSES.add(view2);
        KISSES.add(view3);
        KISSES.add(view4);
        KISSES.add(view5);
        KISSES.add(view6);
        KISSES.add(view7);
        KISSES.add(view8);
        KISSES.add(view9);
        KISSES.add(view10);

        // The shared set's timeline, measured from its start, is as follows. It fades in over
        // 0–500 ms and drops to half alpha over 3000–5500 ms. It then fades out over 6000–9000 ms,
        // so a run lasts 9000 ms from the set's start.
        final AlphaAnimation blinkFirst = new AlphaAnimation(0.0f, 1.0f);
        blinkFirst.setDuration(500);

        final AlphaAnimation blinkSecond = new AlphaAnimation(1.0f, 0.5f);

        blinkSecond.setDuration(2500);
        blinkSecond.setStartOffset(3000);

        // In the set the alphas multiply: this takes the 0.5 that blinkSecond holds down to 0.
        final AlphaAnimation blinkThird = new AlphaAnimation(1.0f, 0.0f);

        blinkThird.setDuration(3000);
        blinkThird.setStartOffset(6000);

        // Passing false lets each child keep its own interpolator instead of one shared by the
        // set.
        final AnimationSet blinks = new AnimationSet(false);
        blinks.addAnimation(blinkFirst);
        blinks.addAnimation(blinkSecond);
        blinks.addAnimation(blinkThird);

        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The size of kiss1 bounds the random margins below, so an image of that size stays fully
        // on screen.
        final int width = ContextCompat.getDrawable(activity, R.drawable.kiss1).getIntrinsicWidth();
        final int height = ContextCompat.getDrawable(activity, R.drawable.kiss1).getIntrinsicHeight();

        // Listening on the last step ties cleanup to the end of the 9000 ms timeline. The kisses
        // leave the parent, the flag clears so another run may start, and the parent is hidden
        // again.
        blinkThird.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                for (ImageView kiss : KISSES) {
                    parentView.removeView(kiss);
                }

                isAnimationShowing = false;
                parentView.setVisibility(View.GONE);
            }
        });

        // The parent is shown before the first kiss is attached, so each kiss is visible as soon
        // as it is added.
        parentView.setVisibility(View.VISIBLE);

        // 11 * 300 = 3300 ms, ticking every 300 ms. number is millisUntilFinished / 300 - 1, so
        // ticks give indices 9 down to 0. The first tick gives 10, which is out of range, and
        // index 0 is kept by number >= 0. A late tick can be skipped.
        CountDownTimer timer = new CountDownTimer((KISSES.size() + 1) * 300, 300) {

            @Override
            public void onTick(long millisUntilFinished) {
                int number = (int) millisUntilFinished / 300;

                number--;
                if (number < KISSES.size() && number >= 0) {
                    ImageView kiss = KISSES.get(number);

                    kiss.setClickable(false);
                    parentView.addView(kiss);
                    // A view keeps a single animation, so the three blinks go on as one set.
                    kiss.setAnimation(blinks);

                    // this is the coordinate where the kiss will be showen
                    int randomWidth = new Random().nextInt(metrics.widthPixels - width);
                    // The nextInt bound is the screen size minus the image size. For example, a
                    // 1080 px screen and a 120 px image give a left margin from 0 to 959, so the
                    // right edge stays at or inside pixel 1079. The screen must be larger than the
                    // image, or nextInt throws.
                    int randomHeight = new Random().nextInt(metrics.heightPixels - height);

                    // The cast needs the parent's default layout params to be MarginLayoutParams.
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) kiss.getLayoutParams();
                    params.setMargins(randomWidth, randomHeight, 0, 0);
                }

            }

            @Override
            public void onFinish() {
                // start() makes the shared set begin again on its next frame, so all the added
                // kisses follow one clock from this point.
                blinks.start();
            }
        };

        timer.start();
    }
}
