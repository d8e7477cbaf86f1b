/*
 * Plays a one-off fireworks show on top of a host view group. A full-screen overlay holding seven
 * rocket images and seven emitter images is inflated once, attached when a show starts and
 * detached when it ends. startRocketAnimation waits for the overlay to be laid out, then moves the
 * rockets toward emitter positions or straight up, trailing flame particles. When the center
 * rocket lands, colored particle bursts fire at the emitter positions, and for the largest type
 * more bursts fire when the top-left rocket lands. A delayed text step then shows a count or a
 * user name, fades it, detaches the overlay and clears the showing flag that callers read through
 * isAnimationShowing.
 */
package com.tallevex.carmen.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.hanks.htextview.rainbow.RainbowTextView;
import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.Log;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.AlphaModifier;
import com.plattysoft.leonids.modifiers.ScaleModifier;

import java.util.Random;

/**
 * One instance can run shows repeatedly: the overlay and its child views are created once in the
 * constructor and reused, and each show re-adds the overlay if it is detached.
 */
public class FireworksAnimation {

    /**
     * Selects the finale: HEARTS_1K fires the bursts and shows "1000", HEARTS_5K fires the same
     * bursts with "5000", and HEARTS_10K adds two rockets toward the top corners, four more bursts
     * there, and "10000" or the stored user name.
     */
    public enum FireworksAnimationType {
        HEARTS_1K,
        HEARTS_5K,
        HEARTS_10K
    }

    private static final String TAG = FireworksAnimation.class.getSimpleName();

    /**
     * Context for inflation, drawables and particle systems, and source of the display size used
     * for the vertical rocket travel.
     */
    private Activity activity;
    /**
     * Host that receives the overlay at the start of each show; the overlay is later removed from
     * whatever parent it has at that time.
     */
    private ViewGroup parentView;

    /**
     * Root of the inflated overlay; a null parent is how the code tells that it is not currently
     * attached.
     */
    private View fireworksView;
    /**
     * rocket1 is the center rocket, whose end triggers the bursts for every type; rocket6 and
     * rocket7 move only for HEARTS_10K.
     */
    private ImageView rocket1;
    private ImageView rocket2;
    private ImageView rocket3;
    private ImageView rocket4;
    private ImageView rocket5;
    private ImageView rocket6;
    private ImageView rocket7;
    /**
     * Emitter views serve as targets: rockets 3, 4, 6 and 7 translate until their top-left corner
     * meets an emitter's position, and the bursts are emitted from these views.
     */
    private ImageView bottomRightEmitter;
    private ImageView bottomLeftEmitter;
    private ImageView topRightEmitter;
    private ImageView topLeftEmitter;
    private ImageView centerEmitter;
    private ImageView leftEmitter;
    private ImageView rightEmitter;
    /**
     * Animated text shown last; its fade-out end is the single point where a show is torn down.
     */
    private RainbowTextView textHeartsAnimation;


    /**
     * Set true when a show starts and set false only in the text fade-out's end callback.
     */
    private boolean isAnimationShowing;
    /**
     * Name shown instead of "10000" for the next HEARTS_10K text; cleared after one use so later
     * shows fall back to the number.
     */
    private String username = "";

    /**
     * Inflates and looks up every view at construction but attaches nothing; the overlay goes into
     * parentView on the first start call.
     */
    public FireworksAnimation(Activity activity, ViewGroup parentView) {
        this.activity = activity;
        this.parentView = parentView;
        this.isAnimationShowing = false;
        setViews();
    }


    public boolean isAnimationShowing() {
        return isAnimationShowing;
    }

    /**
     * Inflates the overlay without a root, so its layout params are set here by hand: full width
     * and height, centered horizontally, where -1 is the value RelativeLayout.TRUE holds for rule
     * verbs.
     */
    private void setViews() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        fireworksView = inflater.inflate(R.layout.fireworks_layout, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
        fireworksView.setLayoutParams(layoutParams);

        rocket1 = fireworksView.findViewById(R.id.rocketCenter);
        rocket2 = fireworksView.findViewById(R.id.rocketLeft);
        rocket3 = fireworksView.findViewById(R.id.rocketBottomLeft);
        rocket4 = fireworksView.findViewById(R.id.rocketBottomRight);
        rocket5 = fireworksView.findViewById(R.id.rocketRight);
        rocket6 = fireworksView.findViewById(R.id.rocketTopRight);
        rocket7 = fireworksView.findViewById(R.id.rocketTopLeft);

        bottomRightEmitter = fireworksView.findViewById(R.id.bottomRightEmitter);
        bottomLeftEmitter = fireworksView.findViewById(R.id.bottomLeftEmitter);
        topRightEmitter = fireworksView.findViewById(R.id.topRightEmitter);
        topLeftEmitter = fireworksView.findViewById(R.id.topLeftEmitter);
        centerEmitter = fireworksView.findViewById(R.id.centerEmitter);
        leftEmitter = fireworksView.findViewById(R.id.leftEmitter);
        rightEmitter = fireworksView.findViewById(R.id.rightEmitter);
        textHeartsAnimation = fireworksView.findViewById(R.id.textHeartsAnimation);
    }


    /**
     * Runs the HEARTS_10K show with a user name in place of the number.
     */
    public void startRocketAnimation(String username) {
        Log.d(TAG, "startRocketAnimation -> for username: " + username);

        isAnimationShowing = true;
        startRocketAnimation(FireworksAnimationType.HEARTS_10K);
        // Storing the name after the start call still works: it is only read in the text step,
        // which runs at least 3000 ms later from a posted callback.
        this.username = username;
    }


    /**
     * Starts one show of the given type. Rocket targets are computed once from current layout
     * positions, so the overlay must be attached and laid out first; otherwise the call defers
     * itself and returns. Calling again while a show runs starts new animators on the same views
     * alongside any still running.
     */
    public void startRocketAnimation(FireworksAnimationType type) {
        Log.d(TAG, "startRocketAnimation -> type: " + type);

        isAnimationShowing = true;
        // Attach only when detached, since adding a view that already has a parent throws
        // IllegalStateException.
        if (fireworksView.getParent() == null) {
            parentView.addView(fireworksView);
        }
        // Before the first layout, getLeft, getTop and getX return 0, which would give wrong
        // rocket targets, so the start is retried after the next layout pass.
        if (!ViewCompat.isLaidOut(fireworksView)) {
            fireworksView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removing itself keeps the retry to a single call even when more layout
                    // passes follow.
                    v.removeOnLayoutChangeListener(this);
                    // The view counts as laid out only once its layout listeners have returned.
                    v.post(() -> startRocketAnimation(type));
                }
            });
            return;
        }

        // Screen height in pixels decides how far the straight-up rockets climb: on a
        // 1920-pixel-high display they rise 960 pixels, using integer division before conversion
        // to float.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int heightDisplay = size.y;

        // Target is the emitter's x minus the rocket's layout left: with an emitter at x 900 and
        // the rocket's left at 500, the rocket shifts 400 pixels right, bringing its left edge to
        // the emitter's.
        ValueAnimator translateX4 = ObjectAnimator.ofFloat(rocket4, "translationX", 0f, bottomRightEmitter.getX() - rocket4.getLeft());
        translateX4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                rocket4.setTranslationX(animatedValue);
            }
        });

        // Only the y listener drops the flame trail, so each frame of the 1000 ms set adds one
        // particle at the rocket's current spot rather than two.
        ValueAnimator translateY4 = ObjectAnimator.ofFloat(rocket4, "translationY", 0f, bottomRightEmitter.getY() - rocket4.getTop());
        translateY4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                rocket4.setTranslationY(animatedValue);


                // A fresh particle system for every frame: at most one particle, living 600 ms,
                // growing from 1x to 2x between 200 and 600 ms, fading over its last 300 ms, with
                // a random start rotation.
                ParticleSystem flamePS = new ParticleSystem(activity, 1, ContextCompat.getDrawable(activity, R.drawable.firework_particle_flame), 600);
                flamePS.addModifier(new ScaleModifier(1f, 2f, 200, 600));
                flamePS.setFadeOut(300);
                flamePS.setInitialRotationRange(0, 360);
                flamePS.setRotationSpeed(2f);
                flamePS.oneShot(rocket4, 1);
            }
        });

        // Playing both axes together with one duration and the same default interpolator keeps the
        // path a straight diagonal line.
        AnimatorSet rocket4Animation = new AnimatorSet();
        rocket4Animation.playTogether(translateX4, translateY4);
        rocket4Animation.setDuration(1000);
        rocket4Animation.start();

        // Same diagonal flight as rocket4, aimed at the bottom-left emitter.
        ObjectAnimator translateX3 = ObjectAnimator.ofFloat(rocket3, "translationX", 0f, bottomLeftEmitter.getX() - rocket3.getLeft());
        translateX3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                rocket3.setTranslationX(animatedValue);
            }
        });

        ObjectAnimator translateY3 = ObjectAnimator.ofFloat(rocket3, "translationY", 0f, bottomLeftEmitter.getY() - rocket3.getTop());
        translateY3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                rocket3.setTranslationY(animatedValue);


                ParticleSystem flamePS = new ParticleSystem(activity, 1, ContextCompat.getDrawable(activity, R.drawable.firework_particle_flame), 600);
                flamePS.addModifier(new ScaleModifier(1f, 2f, 200, 600));
                flamePS.setFadeOut(300);
                flamePS.setInitialRotationRange(0, 360);
                flamePS.setRotationSpeed(2f);
                flamePS.oneShot(rocket3, 1);
            }
        });

        AnimatorSet rocket3Animation = new AnimatorSet();
        rocket3Animation.playTogether(translateX3, translateY3);
        rocket3Animation.setDuration(1000);
        rocket3Animation.start();

        //Rockets flying straight up
        ValueAnimator in2 = ValueAnimator.ofFloat(0, -heightDisplay / 2);
        // Rockets 2 and 5 change only translationY, climbing half the display height from their
        // layout spot and leaving a flame each frame.
        in2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                rocket2.setTranslationY(animatedValue);

                ParticleSystem flamePS = new ParticleSystem(activity, 1, ContextCompat.getDrawable(activity, R.drawable.firework_particle_flame), 600);
                flamePS.addModifier(new ScaleModifier(1f, 2f, 200, 600));
                flamePS.setFadeOut(300);
                flamePS.setInitialRotationRange(0, 360);
                flamePS.setRotationSpeed(2f);
                flamePS.oneShot(rocket2, 1);
            }
        });
        // An accelerate interpolator with factor 1.5 makes the climb start slow and speed up
        // toward the top.
        in2.setInterpolator(new AccelerateInterpolator(1.5f));
        in2.setDuration(1000);
        in2.start();

        // Mirrors rocket2's climb for rocket5.
        ValueAnimator in5 = ValueAnimator.ofFloat(0, -heightDisplay / 2);
        in5.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                rocket5.setTranslationY(animatedValue);

                ParticleSystem flamePS = new ParticleSystem(activity, 1, ContextCompat.getDrawable(activity, R.drawable.firework_particle_flame), 600);
                flamePS.addModifier(new ScaleModifier(1f, 2f, 200, 600));
                flamePS.setFadeOut(300);
                flamePS.setInitialRotationRange(0, 360);
                flamePS.setRotationSpeed(2f);
                flamePS.oneShot(rocket5, 1);
            }
        });
        in5.setInterpolator(new AccelerateInterpolator(1.5f));
        in5.setDuration(1000);
        in5.start();


        //Center rocket
        ValueAnimator in1 = ValueAnimator.ofFloat(0, -heightDisplay / 2);
        // The center rocket climbs like rockets 2 and 5, and its end drives the bursts for every
        // type.
        in1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                rocket1.setTranslationY(animatedValue);

                ParticleSystem flamePS = new ParticleSystem(activity, 1, ContextCompat.getDrawable(activity, R.drawable.firework_particle_flame), 600);
                flamePS.addModifier(new ScaleModifier(1f, 2f, 200, 600));
                flamePS.setFadeOut(300);
                flamePS.setInitialRotationRange(0, 360);
                flamePS.setRotationSpeed(2f);
                flamePS.oneShot(rocket1, 1);
            }
        });
        in1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible at start because the end callback hides it; without this a later
                // show would launch an invisible rocket.
                rocket1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden on landing; the other rockets keep their final translation and visibility
                // until the overlay is removed.
                rocket1.setVisibility(View.GONE);

                // HEARTS_10K passes false here, which fires only the base bursts; its text and
                // top-corner bursts wait for rocket7, which lands 500 ms later.
                if (type == FireworksAnimationType.HEARTS_1K) {
                    show1kHeartsAnimation(true);
                } else if (type == FireworksAnimationType.HEARTS_5K) {
                    show5kHeartsAnimation();
                } else if (type == FireworksAnimationType.HEARTS_10K) {
                    show10kHeartsAnimation(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        in1.setInterpolator(new AccelerateInterpolator(1.5f));
        in1.setDuration(1000);
        in1.start();


        // Extra rockets for the largest type fly for 1500 ms to the top corners, trailing orange
        // particles instead of the flame image.
        if (type == FireworksAnimationType.HEARTS_10K) {
            ValueAnimator translateX6 = ObjectAnimator.ofFloat(rocket6, "translationX", 0f, topRightEmitter.getX() - rocket6.getLeft());
            translateX6.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedValue();
                    rocket6.setTranslationX(animatedValue);
                }
            });

            ValueAnimator translateY6 = ObjectAnimator.ofFloat(rocket6, "translationY", 0f, topRightEmitter.getY() - rocket6.getTop());
            translateY6.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedValue();
                    rocket6.setTranslationY(animatedValue);


                    ParticleSystem flamePS = new ParticleSystem(activity, 1, ContextCompat.getDrawable(activity, R.drawable.firework_particle_orange), 600);
                    flamePS.addModifier(new ScaleModifier(1f, 2f, 200, 600));
                    flamePS.setFadeOut(300);
                    flamePS.setInitialRotationRange(0, 360);
                    flamePS.setRotationSpeed(2f);
                    flamePS.oneShot(rocket6, 1);
                }
            });

            AnimatorSet rocket6Animation = new AnimatorSet();
            rocket6Animation.playTogether(translateX6, translateY6);
            rocket6Animation.setDuration(1500);
            rocket6Animation.start();

            ValueAnimator translateX7 = ObjectAnimator.ofFloat(rocket7, "translationX", 0f, topLeftEmitter.getX() - rocket7.getLeft());
            translateX7.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedValue();
                    rocket7.setTranslationX(animatedValue);
                }
            });

            ObjectAnimator translateY7 = ObjectAnimator.ofFloat(rocket7, "translationY", 0f, topLeftEmitter.getY() - rocket7.getTop());
            translateY7.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedValue();
                    rocket7.setTranslationY(animatedValue);


                    ParticleSystem flamePS = new ParticleSystem(activity, 1, ContextCompat.getDrawable(activity, R.drawable.firework_particle_orange), 600);
                    flamePS.addModifier(new ScaleModifier(1f, 2f, 200, 600));
                    flamePS.setFadeOut(300);
                    flamePS.setInitialRotationRange(0, 360);
                    flamePS.setRotationSpeed(2f);
                    flamePS.oneShot(rocket7, 1);
                }
            });

            AnimatorSet rocket7Animation = new AnimatorSet();
            rocket7Animation.playTogether(translateX7, translateY7);
            rocket7Animation.setDuration(1500);
            rocket7Animation.start();

            // The listener is added after start but still receives the end event, which is
            // delivered on a later frame.
            rocket7Animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Fires the four top-corner bursts and schedules the text, 1500 ms after the
                    // show began.
                    show10kHeartsAnimation(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }


    /**
     * Fires nine bursts: two each at the center, left, right and bottom-right emitters and one at
     * the bottom-left emitter. Each picks its own color at random, so two bursts at one emitter
     * may share a color. showText is false when another step shows its own text.
     */
    private void show1kHeartsAnimation(boolean showText) {
        int[] drawableArray2 = {R.drawable.firework_particle_blue, R.drawable.firework_particle_green, R.drawable.firework_particle_orange,
                R.drawable.firework_particle_purple, R.drawable.firework_particle_red, R.drawable.firework_particle_cian, R.drawable.firework_particle_pink,
                R.drawable.firework_particle_white};
        Random random = new Random();
        // nextInt(8) yields 0 to 7, matching the eight entries of the array; adding or removing a
        // color requires changing this bound in every call.
        Drawable particleDrawable3 = ContextCompat.getDrawable(activity, drawableArray2[random.nextInt(8)]);
        // Up to 500 particles, each living 2000 ms.
        ParticleSystem explosionPS = new ParticleSystem(activity, 500, particleDrawable3, 2000);
        // Speed is drawn between 0.02 and 0.05 in a random direction, and a small constant
        // acceleration at 90 degrees bends the paths.
        explosionPS.setSpeedRange(0.02f, 0.05f);
        explosionPS.setAcceleration(0.00005f, 90);
        // Particles stay opaque for 500 ms, then fade to 0 by 2000 ms, while growing from 1x to
        // 2.5x between 100 and 2000 ms.
        explosionPS.addModifier(new AlphaModifier(255, 0, 500, 2000));
        explosionPS.addModifier(new ScaleModifier(1f, 2.5f, 100, 2000));
        // Emits 100 particles per second for 2000 ms, about 200 in all, under the cap of 500.
        explosionPS.emit(centerEmitter, 100, 2000);

        // A second system at the same emitter doubles the density there, with an independently
        // chosen color.
        Drawable particleDrawable2 = ContextCompat.getDrawable(activity, drawableArray2[random.nextInt(8)]);
        ParticleSystem explosionPS2 = new ParticleSystem(activity, 500, particleDrawable2, 2000);
        explosionPS2.setSpeedRange(0.02f, 0.05f);
        explosionPS2.setAcceleration(0.00005f, 90);
        explosionPS2.addModifier(new AlphaModifier(255, 0, 500, 2000));
        explosionPS2.addModifier(new ScaleModifier(1f, 2.5f, 100, 2000));
        explosionPS2.emit(centerEmitter, 100, 2000);

        Drawable particleDrawable1 = ContextCompat.getDrawable(activity, drawableArray2[random.nextInt(8)]);
        ParticleSystem explosionPS1 = new ParticleSystem(activity, 500, particleDrawable1, 2000);
        explosionPS1.setSpeedRange(0.02f, 0.05f);
        explosionPS1.setAcceleration(0.00005f, 90);
        explosionPS1.addModifier(new AlphaModifier(255, 0, 500, 2000));
        explosionPS1.addModifier(new ScaleModifier(1f, 2.5f, 100, 2000));
        explosionPS1.emit(leftEmitter, 100, 2000);

        Drawable particleDrawable0 = ContextCompat.getDrawable(activity, drawableArray2[random.nextInt(8)]);
        ParticleSystem explosionPS0 = new ParticleSystem(activity, 500, particleDrawable0, 2000);
        explosionPS0.setSpeedRange(0.02f, 0.05f);
        explosionPS0.setAcceleration(0.00005f, 90);
        explosionPS0.addModifier(new AlphaModifier(255, 0, 500, 2000));
        explosionPS0.addModifier(new ScaleModifier(1f, 2.5f, 100, 2000));
        explosionPS0.emit(leftEmitter, 100, 2000);

        Drawable particleDrawable5 = ContextCompat.getDrawable(activity, drawableArray2[random.nextInt(8)]);
        ParticleSystem explosionPS5 = new ParticleSystem(activity, 500, particleDrawable5, 2000);
        explosionPS5.setSpeedRange(0.02f, 0.05f);
        explosionPS5.setAcceleration(0.00005f, 90);
        explosionPS5.addModifier(new AlphaModifier(255, 0, 500, 2000));
        explosionPS5.addModifier(new ScaleModifier(1f, 2.5f, 100, 2000));
        explosionPS5.emit(rightEmitter, 100, 2000);

        Drawable particleDrawable4 = ContextCompat.getDrawable(activity, drawableArray2[random.nextInt(8)]);
        ParticleSystem explosionPS4 = new ParticleSystem(activity, 500, particleDrawable4, 2000);
        explosionPS4.setSpeedRange(0.02f, 0.05f);
        explosionPS4.setAcceleration(0.00005f, 90);
        explosionPS4.addModifier(new AlphaModifier(255, 0, 500, 2000));
        explosionPS4.addModifier(new ScaleModifier(1f, 2.5f, 100, 2000));
        explosionPS4.emit(rightEmitter, 100, 2000);

        //right Bottom
        Drawable particleDrawable6 = ContextCompat.getDrawable(activity, drawableArray2[random.nextInt(8)]);
        ParticleSystem explosionPS6 = new ParticleSystem(activity, 500, particleDrawable6, 2000);
        explosionPS6.setSpeedRange(0.02f, 0.05f);
        explosionPS6.setAcceleration(0.00005f, 90);
        explosionPS6.addModifier(new AlphaModifier(255, 0, 500, 2000));
        explosionPS6.addModifier(new ScaleModifier(1f, 2.5f, 100, 2000));
        explosionPS6.emit(bottomRightEmitter, 100, 2000);

        Drawable particleDrawableBR = ContextCompat.getDrawable(activity, drawableArray2[random.nextInt(8)]);
        ParticleSystem explosionPSBR = new ParticleSystem(activity, 500, particleDrawableBR, 2000);
        explosionPSBR.setSpeedRange(0.02f, 0.05f);
        explosionPSBR.setAcceleration(0.00005f, 90);
        explosionPSBR.addModifier(new AlphaModifier(255, 0, 500, 2000));
        explosionPSBR.addModifier(new ScaleModifier(1f, 2.5f, 100, 2000));
        explosionPSBR.emit(bottomRightEmitter, 100, 2000);


        //left Bottom
        Drawable particleDrawable7 = ContextCompat.getDrawable(activity, drawableArray2[random.nextInt(8)]);
        // Only one burst fires at the bottom-left emitter, against two at bottom-right.
        ParticleSystem explosionPS7 = new ParticleSystem(activity, 500, particleDrawable7, 2000);
        explosionPS7.setSpeedRange(0.02f, 0.05f);
        explosionPS7.setAcceleration(0.00005f, 90);
        explosionPS7.addModifier(new AlphaModifier(255, 0, 500, 2000));
        explosionPS7.addModifier(new ScaleModifier(1f, 2.5f, 100, 2000));
        explosionPS7.emit(bottomLeftEmitter, 100, 2000);

        // Only the 1K path shows text from here; 5K adds its own text, and 10K's text comes from
        // the top-corner step.
        if (showText) {
            animateHeartText(FireworksAnimationType.HEARTS_1K);
        }
    }

    /**
     * Same nine bursts as 1K, followed by the "5000" text.
     */
    private void show5kHeartsAnimation(){
        show1kHeartsAnimation(false);
        animateHeartText(FireworksAnimationType.HEARTS_5K);
    }

    /**
     * Called twice per HEARTS_10K show. With false, when the center rocket lands, it fires the
     * nine base bursts without text. With true, when rocket7 lands, it fires two bursts each at
     * the top-left and top-right emitters and then the text.
     */
    private void show10kHeartsAnimation(boolean showText) {
        if (!showText) {
            show1kHeartsAnimation(false);
        } else {
            int[] drawableArray3 = {R.drawable.firework_particle_blue, R.drawable.firework_particle_green, R.drawable.firework_particle_orange,
                    R.drawable.firework_particle_purple, R.drawable.firework_particle_red, R.drawable.firework_particle_cian, R.drawable.firework_particle_pink,
                    R.drawable.firework_particle_white};
            // Same burst settings as the base bursts; only the emitters differ.
            Random random = new Random();
            Drawable particleDrawable10 = ContextCompat.getDrawable(activity, drawableArray3[random.nextInt(8)]);
            ParticleSystem explosionPS10 = new ParticleSystem(activity, 500, particleDrawable10, 2000);
            explosionPS10.setSpeedRange(0.02f, 0.05f);
            explosionPS10.setAcceleration(0.00005f, 90);
            explosionPS10.addModifier(new AlphaModifier(255, 0, 500, 2000));
            explosionPS10.addModifier(new ScaleModifier(1f, 2.5f, 100, 2000));
            explosionPS10.emit(topLeftEmitter, 100, 2000);

            Drawable particleDrawable11 = ContextCompat.getDrawable(activity, drawableArray3[random.nextInt(8)]);
            ParticleSystem explosionPS11 = new ParticleSystem(activity, 500, particleDrawable11, 2000);
            explosionPS11.setSpeedRange(0.02f, 0.05f);
            explosionPS11.setAcceleration(0.00005f, 90);
            explosionPS11.addModifier(new AlphaModifier(255, 0, 500, 2000));
            explosionPS11.addModifier(new ScaleModifier(1f, 2.5f, 100, 2000));
            explosionPS11.emit(topLeftEmitter, 100, 2000);

            Drawable particleDrawable12 = ContextCompat.getDrawable(activity, drawableArray3[random.nextInt(8)]);
            ParticleSystem explosionPS12 = new ParticleSystem(activity, 500, particleDrawable12, 2000);
            explosionPS12.setSpeedRange(0.02f, 0.05f);
            explosionPS12.setAcceleration(0.00005f, 90);
            explosionPS12.addModifier(new AlphaModifier(255, 0, 500, 2000));
            explosionPS12.addModifier(new ScaleModifier(1f, 2.5f, 100, 2000));
            explosionPS12.emit(topRightEmitter, 100, 2000);

            Drawable particleDrawable13 = ContextCompat.getDrawable(activity, drawableArray3[random.nextInt(8)]);
            ParticleSystem explosionPS13 = new ParticleSystem(activity, 500, particleDrawable13, 2000);
            explosionPS13.setSpeedRange(0.02f, 0.05f);
            explosionPS13.setAcceleration(0.00005f, 90);
            explosionPS13.addModifier(new AlphaModifier(255, 0, 500, 2000));
            explosionPS13.addModifier(new ScaleModifier(1f, 2.5f, 100, 2000));
            explosionPS13.emit(topRightEmitter, 100, 2000);

            // This text step is what ends a 10K show.
            animateHeartText(FireworksAnimationType.HEARTS_10K);
        }
    }

    /**
     * After 1500 ms, sets the text for the type, keeps it fully shown for 5 s, fades it over 1 s
     * and sends dust particles from it. The fade's end detaches the overlay and clears the showing
     * flag.
     */
    private void animateHeartText(FireworksAnimationType type) {
        // new Handler() binds to the calling thread's Looper, the one the animator callbacks run
        // on, so the runnable and its view updates stay on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case HEARTS_5K:
                        textHeartsAnimation.animateText("5000");
                        break;
                    case HEARTS_10K:
                        // An empty name selects the number; after a name is shown it is reset to
                        // empty, so only one 10K show uses it.
                        if (username.isEmpty()) {
                            textHeartsAnimation.animateText("10000");
                        } else {
                            textHeartsAnimation.animateText(username);
                            username = "";
                        }
                        break;
                    // HEARTS_1K lands here.
                    default:
                        textHeartsAnimation.animateText("1000");
                }


                textHeartsAnimation.setVisibility(View.VISIBLE);
                // Alpha goes from 1 to 0 over 1000 ms after a 5000 ms offset. The text is gone 6 s
                // after this runnable runs, about 7.5 s after the text step was scheduled.
                Animation animation = new AlphaAnimation(1f, 0f);
                animation.setDuration(1000);
                animation.setStartOffset(5000);


                // At most 4 dust particles are alive, each living 3000 ms.
                ParticleSystem explosionPS16 = new ParticleSystem(activity, 4, ContextCompat.getDrawable(activity, R.drawable.dust), 3000);
                // Horizontal speed lies between -0.025 and 0.025 and vertical speed between -0.06
                // and -0.08, negative on screen axes, so the dust drifts upward with slight
                // sideways spread.
                explosionPS16.setSpeedByComponentsRange(-0.025f, 0.025f, -0.06f, -0.08f);
                explosionPS16.setAcceleration(0.00001f, 30);
                explosionPS16.setInitialRotationRange(0, 360);
                // Dust grows from 0.5x to 2x in its first second and fades out over the remaining
                // two seconds.
                explosionPS16.addModifier(new AlphaModifier(255, 0, 1000, 3000));
                explosionPS16.addModifier(new ScaleModifier(0.5f, 2f, 0, 1000));
                // Emits 4 particles per second for 1000 ms from the edge of the text view chosen
                // by the gravity value 80.
                explosionPS16.emitWithGravity(textHeartsAnimation, 80, 4, 1000);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // INVISIBLE rather than GONE keeps the text's space in the layout; the
                        // next text step sets it VISIBLE again.
                        textHeartsAnimation.setVisibility(View.INVISIBLE);

                        // Removes the overlay from its current parent, not necessarily parentView,
                        // so the next show re-attaches it.
                        if (fireworksView.getParent() != null) {
                            Log.d(TAG, "remove fireworksView");
                            ((ViewGroup) fireworksView.getParent()).removeView(fireworksView);
                        }
                        // Cleared only here, so isAnimationShowing stays true from the start call
                        // until the text has faded.
                        isAnimationShowing = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                textHeartsAnimation.startAnimation(animation);
            }
        }, 1500);
    }
}
