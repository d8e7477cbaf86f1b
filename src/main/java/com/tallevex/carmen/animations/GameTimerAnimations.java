/*
 * Drives the tint of a view whose background is a GradientDrawable, along with shake and bounce
 * effects. The instance methods share one animator field. setBackgroundColorAnimation fades
 * through three colors once. setBackgroundColorIntermittent cancels whatever that field holds and
 * replaces it with an endless back-and-forth flash. cancelValueAnimator stops the current
 * animator. The static methods keep no state, and resetBackgroundColor puts the tint back to
 * black_20_alpha, the color both animators start from.
 */
package com.tallevex.carmen.animations;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.Animation;

import androidx.core.content.ContextCompat;

import com.tallevex.carmen.R;

public class GameTimerAnimations {
    /**
     * Holds whichever animator started last, so a later intermittent call or cancelValueAnimator
     * can stop it.
     */
    private ValueAnimator valueAnimator;
    public void setBackgroundColorAnimation(Context context, View monitoredView, int duration) {
        // The background must be a GradientDrawable or this cast throws ClassCastException; the
        // same holds in the intermittent method.
        GradientDrawable gradientDrawable = (GradientDrawable) monitoredView.getBackground();

        valueAnimator = new ValueAnimator();
        // ArgbEvaluator blends colors channel by channel, and with three evenly spaced values the
        // middle color is reached halfway through.
        valueAnimator.setIntValues(ContextCompat.getColor(context, R.color.black_20_alpha), Color.parseColor("#33FF8000"), Color.parseColor("#33FF0000"));
        valueAnimator.setEvaluator(new ArgbEvaluator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                gradientDrawable.setColor((Integer) animator.getAnimatedValue());
            }
        });
        // The fade ends 5000 ms short of the given duration, e.g. 20000 gives a 15000 ms fade,
        // after which the tint stays on the last color.
        valueAnimator.setDuration(duration - 5000);
        valueAnimator.start();
    }

    public void setBackgroundColorIntermittent(Context context, View monitoredView) {
        GradientDrawable gradientDrawable = (GradientDrawable) monitoredView.getBackground();

        // Cancelling first stops the one-shot fade, so its listener no longer writes to the same
        // drawable while the flash runs.
        if (valueAnimator != null) {
            valueAnimator.cancel();
            valueAnimator = null;
        }

        gradientDrawable.setColor(Color.parseColor("#33FF0000"));

        valueAnimator = ObjectAnimator.ofInt(gradientDrawable,
                "Color",
                ContextCompat.getColor(context, R.color.black_20_alpha),
                Color.parseColor("#33FF0000"));

        valueAnimator.setEvaluator(new ArgbEvaluator());
        valueAnimator.setDuration(300);
        // Each 300 ms pass runs forward and then backward, so the tint swings between the two
        // colors until the animator is cancelled.
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                gradientDrawable.setColor((int) animator.getAnimatedValue());
            }
        });

        valueAnimator.start();
    }
    public static void setShakeAnimation(Context context, final View view) {
        // A view that is still shaking is left alone. The end listener clears the animation so
        // that the next call can shake it again.
        if (view.getAnimation() == null) {
            GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground();
            if (gradientDrawable != null) {
                gradientDrawable.setColor(Color.parseColor("#33FF0000"));
            }

            Animation bounce = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.timer_shake);
            bounce.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (view != null) {
                        view.clearAnimation();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(bounce);
        }
    }
    public static void cancelShakeAnimation(View view) {
        if (view != null) {
            view.clearAnimation();
        }
    }

    public static void setBounceAnimation(Context context, View view) {
        Animation bounce = android.view.animation.AnimationUtils.loadAnimation(context,R.anim.bounce);
        view.startAnimation(bounce);
    }

    public static void resetBackgroundColor(Context context, View view) {
        if (view != null) {
            GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground();
            if (gradientDrawable != null) {
                gradientDrawable.setColor(ContextCompat.getColor(context, R.color.black_20_alpha));
            }
        }
    }

    public void cancelValueAnimator() {
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
    }


}
