/*
 * Stand-in for Leonids' ParticleSystem (com.plattysoft.leonids), which no registry serves; written
 * from the app's calls (the animations package, games/GameEmoji).
 */
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.plattysoft.leonids.modifiers.ParticleModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Shows particles: each one an ImageView of the drawable, added to the parent view (the activity's
 * content view by default), moved, turned and faded for timeToLive ms, then removed. Emitter
 * positions are window coordinates. Speeds are in px/ms, accelerations in px/ms², rotation speed in
 * degrees/s; angles in degrees, 0 pointing right and 90 down. At most maxParticles live at once.
 */
public class ParticleSystem {

    private final ViewGroup mParentView;
    private final int mMaxParticles;
    private final Drawable mDrawable;
    private final long mTimeToLive;
    private final List<ParticleModifier> mModifiers = new ArrayList<ParticleModifier>();
    private final Random mRandom = new Random();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int[] mParentLocation = new int[2];

    private float mSpeedMin;
    private float mSpeedMax;
    private int mAngleMin;
    private int mAngleMax;
    private boolean mSpeedByComponents;
    private float mSpeedXMin;
    private float mSpeedXMax;
    private float mSpeedYMin;
    private float mSpeedYMax;
    private int mRotationMin;
    private int mRotationMax;
    private float mRotationSpeed;
    private float mAccelerationX;
    private float mAccelerationY;
    private long mFadeOutMillis;
    private int mActiveParticles;

    public ParticleSystem(Activity activity, int maxParticles, Drawable drawable, long timeToLive) {
        this((ViewGroup) activity.findViewById(android.R.id.content), maxParticles, drawable, timeToLive);
    }

    public ParticleSystem(ViewGroup parentView, int maxParticles, Drawable drawable, long timeToLive) {
        mParentView = parentView;
        mMaxParticles = maxParticles;
        mDrawable = drawable;
        mTimeToLive = timeToLive;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        mSpeedByComponents = false;
        mSpeedMin = speedMin;
        mSpeedMax = speedMax;
        mAngleMin = minAngle;
        mAngleMax = maxAngle;
        return this;
    }

    /** A speed in the range, in any direction. */
    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        return setSpeedModuleAndAngleRange(speedMin, speedMax, 0, 360);
    }

    public ParticleSystem setSpeedByComponentsRange(float speedMinX, float speedMaxX, float speedMinY, float speedMaxY) {
        mSpeedByComponents = true;
        mSpeedXMin = speedMinX;
        mSpeedXMax = speedMaxX;
        mSpeedYMin = speedMinY;
        mSpeedYMax = speedMaxY;
        return this;
    }

    public ParticleSystem setInitialRotationRange(int minAngle, int maxAngle) {
        mRotationMin = minAngle;
        mRotationMax = maxAngle;
        return this;
    }

    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        mRotationSpeed = rotationSpeed;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        mAccelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
        mAccelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
        return this;
    }

    /** Particles fade to transparent over the last milliseconds of their life. */
    public ParticleSystem setFadeOut(long milliseconds) {
        mFadeOutMillis = milliseconds;
        return this;
    }

    public ParticleSystem addModifier(ParticleModifier modifier) {
        mModifiers.add(modifier);
        return this;
    }

    /** Emits from the point (window coordinates) for emittingTime ms. */
    public void emit(int emitterX, int emitterY, int particlesPerSecond, int emittingTime) {
        startEmitting(new int[] {emitterX, emitterX, emitterY, emitterY}, particlesPerSecond, emittingTime);
    }

    /** Emits from the emitter's centre for emittingTime ms. */
    public void emit(View emitter, int particlesPerSecond, int emittingTime) {
        emitWithGravity(emitter, Gravity.CENTER, particlesPerSecond, emittingTime);
    }

    /**
     * Emits from the side of the emitter the gravity names (e.g. Gravity.BOTTOM: anywhere along its
     * bottom edge) for emittingTime ms.
     */
    public void emitWithGravity(View emitter, int gravity, int particlesPerSecond, int emittingTime) {
        startEmitting(emitterRange(emitter, gravity), particlesPerSecond, emittingTime);
    }

    /** Emits numParticles at once from the emitter's centre. */
    public void oneShot(View emitter, int numParticles) {
        int[] range = emitterRange(emitter, Gravity.CENTER);
        mParentView.getLocationInWindow(mParentLocation);
        for (int i = 0; i < numParticles; i++) {
            emitParticle(range);
        }
    }

    /** {minX, maxX, minY, maxY} in window coordinates. */
    private static int[] emitterRange(View emitter, int gravity) {
        int[] location = new int[2];
        emitter.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        int right = left + emitter.getWidth();
        int bottom = top + emitter.getHeight();
        int[] range = {left, right, top, bottom};
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                range[1] = left;
                break;
            case Gravity.RIGHT:
                range[0] = right;
                break;
            case Gravity.CENTER_HORIZONTAL:
                range[0] = range[1] = (left + right) / 2;
                break;
        }
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                range[3] = top;
                break;
            case Gravity.BOTTOM:
                range[2] = bottom;
                break;
            case Gravity.CENTER_VERTICAL:
                range[2] = range[3] = (top + bottom) / 2;
                break;
        }
        return range;
    }

    private void startEmitting(final int[] range, int particlesPerSecond, int emittingTime) {
        mParentView.getLocationInWindow(mParentLocation);
        // One particle leaves per interval, and the interval is whole milliseconds of at least 1:
        // 300 per second gives 1000 / 300 = 3 ms, about 333 a second, and any rate over 1000 gives
        // 1000. Leonids instead emits, on each update, as many particles as the elapsed time and
        // the rate call for, so it keeps the asked rate.
        final long interval = Math.max(1, 1000 / particlesPerSecond);
        final long end = SystemClock.uptimeMillis() + emittingTime;
        new Runnable() {
            @Override
            public void run() {
                emitParticle(range);
                if (SystemClock.uptimeMillis() + interval < end) {
                    mHandler.postDelayed(this, interval);
                }
            }
        }.run();
    }

    private void emitParticle(int[] range) {
        if (mActiveParticles >= mMaxParticles) {
            return;
        }
        mActiveParticles++;
        // Each particle here is its own ImageView added to the parent view and removed when its
        // animation ends, unlike Leonids, which draws all of a system's particles on one view it
        // adds to the parent.
        final ImageView view = new ImageView(mParentView.getContext());
        Drawable.ConstantState state = mDrawable.getConstantState();
        view.setImageDrawable(state != null ? state.newDrawable() : mDrawable);
        mParentView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final Particle particle = new Particle();
        particle.startX = random(range[0], range[1]) - mParentLocation[0] - mDrawable.getIntrinsicWidth() / 2f;
        particle.startY = random(range[2], range[3]) - mParentLocation[1] - mDrawable.getIntrinsicHeight() / 2f;
        if (mSpeedByComponents) {
            particle.speedX = random(mSpeedXMin, mSpeedXMax);
            particle.speedY = random(mSpeedYMin, mSpeedYMax);
        } else {
            float speed = random(mSpeedMin, mSpeedMax);
            double angle = Math.toRadians(random(mAngleMin, mAngleMax));
            particle.speedX = (float) (speed * Math.cos(angle));
            particle.speedY = (float) (speed * Math.sin(angle));
        }
        particle.rotation = random(mRotationMin, mRotationMax);
        particle.place(view, 0);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(mTimeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                particle.place(view, animation.getAnimatedFraction() * mTimeToLive);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mParentView.removeView(view);
                mActiveParticles--;
            }
        });
        animator.start();
    }

    private float random(float min, float max) {
        return min + mRandom.nextFloat() * (max - min);
    }

    /** Start state of one particle; place() shows it at an age. */
    private class Particle {
        float startX;
        float startY;
        float speedX;
        float speedY;
        float rotation;

        void place(View view, float millis) {
            // Translation is from the view's laid-out spot, so subtract it to land on parent coordinates.
            view.setTranslationX(startX + speedX * millis + mAccelerationX * millis * millis / 2 - view.getLeft());
            view.setTranslationY(startY + speedY * millis + mAccelerationY * millis * millis / 2 - view.getTop());
            view.setRotation(rotation + mRotationSpeed * millis / 1000);
            view.setAlpha(1f);
            for (ParticleModifier modifier : mModifiers) {
                // Modifiers here get the particle's ImageView, unlike Leonids, where
                // ParticleModifier.apply is given the library's Particle object.
                modifier.apply(view, (long) millis);
            }
            if (mFadeOutMillis > 0 && millis > mTimeToLive - mFadeOutMillis) {
                view.setAlpha(view.getAlpha() * (mTimeToLive - millis) / mFadeOutMillis);
            }
        }
    }
}
