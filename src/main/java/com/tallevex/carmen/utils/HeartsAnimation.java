/*
 * Flies short-lived views up the screen from a reference view: either a copy of the reference
 * view's image tinted a random color, or a username drawn as rainbow text. Each flyer is added to
 * the root layout and runs a set of pop, rotation, fade-in, translation and fade-out animations
 * for 4 seconds, after which HeartsAnimationListener removes it. showFlyer and showHearts post
 * work that sends a message to mFlyerHandler, and its handler copies the reference image and calls
 * renderAnimation. The Handlers are created with no Looper argument, so the constructor and these
 * calls need a thread that has a Looper, such as the UI thread.
 */
package com.tallevex.carmen.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hanks.htextview.rainbow.RainbowTextView;
import com.tallevex.carmen.R;

import java.util.Random;

public class HeartsAnimation {

	private String TAG = HeartsAnimation.class.getSimpleName();

	private ViewGroup mRootLayout;
	private Activity mParentActivity = null;
	private View mReferenceView = null;
	private boolean mIsHost = false;
	/**
	 * The window size is read once in the constructor; the target Y of every flyer is one third of
	 * this height below its top.
	 */
	private Rect mDisplaySize = new Rect();

	private Handler mFlyerHandler = null;
	/**
	 * Recomputed from the start X on each animation; it bounds the random sideways drift.
	 */
	private int mXFlyRange = 0;
	private float mScale = 1;
	/**
	 * Edge length of the flyer bitmap in pixels: 10, scaled by the whole-number density in the
	 * constructor.
	 */
	private int mFxSize = 10;

	@SuppressLint("HandlerLeak")
	public HeartsAnimation(Activity activity, ViewGroup layout, View referenceView, boolean isHost) {
		mParentActivity = activity;
		mRootLayout = layout;
		mReferenceView = referenceView;
		mIsHost = isHost;

		Display display = mParentActivity.getWindowManager().getDefaultDisplay();
		Rect windowRect = new Rect();
		display.getRectSize(windowRect);
		mDisplaySize = windowRect;

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);       
		mScale = metrics.density;
		// For example, density 2.625 rounds to 3, which gives 30 px, and density 1.5 rounds to 2,
		// which gives 20 px.
		mFxSize = Math.round(mScale) * mFxSize;
		Log.d(TAG,"mScale :" + mScale + ", fxSize :" + mFxSize);

		final int[] mDrawables = {R.drawable.heart};

		@SuppressWarnings("unused")
		Handler balloonHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Random oRandom = new Random();
				int iRandomNumber = oRandom.nextInt(mDrawables.length);
				Bitmap originalBitmap = BitmapFactory.decodeStream(mParentActivity.getResources().openRawResource(mDrawables[iRandomNumber]));
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, mFxSize, mFxSize, false);         
				BitmapDrawable bitmapDrawable = new BitmapDrawable(mParentActivity.getResources(), scaledBitmap);

				renderAnimation(bitmapDrawable);
			}
		};

		// mReferenceView must be an ImageView holding a drawable with a constant state.
		// newDrawable().mutate() gives the flyer its own drawable state, so the color filter set
		// in renderAnimation does not tint the reference view's image.
		mFlyerHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				ImageView imageView = (ImageView) mReferenceView;
				Drawable drawable = imageView.getDrawable();
				renderAnimation(drawable.getConstantState().newDrawable().mutate());
			}
		};
	}

	/**
	 * Adds a RainbowTextView at 23 sp that shows username, and gives it the same motion that
	 * renderAnimation gives an image.
	 */
	public void renderUsernameAnimation(final Context context, final String username) {
		final RainbowTextView rainbowTxtView = new RainbowTextView(context);
		rainbowTxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		mRootLayout.addView(rainbowTxtView);

		int[] startLocation = new int[2];				
		mReferenceView.getLocationInWindow(startLocation);
		// The start point is in window coordinates: the horizontal centre minus 10 px per whole
		// unit of density, and a third of the way down. For example, left 100, width 200 and
		// density 3.0 give 100 + 100 - 30 = 170.
		startLocation[0] = startLocation[0] + (mReferenceView.getWidth() / 2) - ((int) mScale) * 10;
		startLocation[1] = startLocation[1] + (mReferenceView.getHeight() / 3);

		// Integer division makes the range grow in steps of 20 per full 100 px. A start X of 170
		// gives 20, so the target X falls in 150..190; a start X below 100 gives 0 and no drift.
		mXFlyRange = (startLocation[0] / 100) * 20;
		int[] targetLocation = new int[2];
		targetLocation[0] = startLocation[0] - getRandomPositiveNegativeValue(mXFlyRange, mXFlyRange);
		targetLocation[1] = mDisplaySize.top + (mDisplaySize.height() / 3);
		Log.d(TAG,"startX:" +  startLocation[0] + ", startY:" + startLocation[1] + ", targetX:" + targetLocation[0] + ", targetY:" + targetLocation[1]);

		// TranslateAnimation takes these values as offsets from the view's laid-out position;
		// fill-after holds the end state until the view is removed.
		TranslateAnimation translateAnim =  new TranslateAnimation(startLocation[0], targetLocation[0], startLocation[1],targetLocation[1]);
		translateAnim.setDuration(4000);
		translateAnim.setFillAfter(true);

		Animation popAnimation = AnimationUtils.loadAnimation(mParentActivity.getApplicationContext(),R.anim.pop_heart);
		popAnimation.setDuration(600);

		//look left or right to look beautiful
		int rotX = 50;
		int rotY = 50;
		// Turns from 0 to a random angle in -50..50 degrees about the point (25, 40) px in the
		// view.
		RotateAnimation rotation =  new RotateAnimation(0, getRandomPositiveNegativeValue(rotX, rotY), 25, 40);
		rotation.setDuration(2000);

		Animation fadeInAnim = new AlphaAnimation(0,1); //fade in from invisible to visible
		fadeInAnim.setInterpolator(new DecelerateInterpolator());
		fadeInAnim.setDuration(2000);     

		Animation fadeOutAnim = new AlphaAnimation(1, 0);
		fadeOutAnim.setInterpolator(new AccelerateInterpolator());
		// The offset is 4000 - 2000 = 2000 ms, so the fade-out ends together with the 4000 ms
		// translation.
		fadeOutAnim.setStartOffset(translateAnim.getDuration() - 2000);
		fadeOutAnim.setDuration(2000);
		// The listener removes the flyer from mRootLayout at the end and fades the reference view
		// in at the start.
		fadeOutAnim.setAnimationListener(new HeartsAnimationListener(mRootLayout,rainbowTxtView, mReferenceView));

		// false keeps each child's own interpolator instead of one shared by the whole set.
		AnimationSet animSet = new AnimationSet(false);
		animSet.addAnimation(popAnimation);
		animSet.addAnimation(rotation);
		animSet.addAnimation(fadeInAnim);
		animSet.addAnimation(translateAnim);
		animSet.addAnimation(fadeOutAnim);
		rainbowTxtView.animateText(username);
		rainbowTxtView.startAnimation(animSet);
	}

	private void renderAnimation(Drawable bitmapDrawable) {			 
		Random oRandom = new Random();			
		// SRC_IN keeps the drawable's alpha shape and fills it with a random opaque color.
		bitmapDrawable.setColorFilter(Color.argb(255, oRandom.nextInt(256), oRandom.nextInt(256), oRandom.nextInt(256)), PorterDuff.Mode.SRC_IN);

		LayoutInflater inflater = LayoutInflater.from(mParentActivity.getApplicationContext());
		// The view is inflated with no parent, so its layout params are set here: 30 times the
		// rounded density on each side, for example 90 px at density 3.
		View convertView  = inflater.inflate(R.layout.heart_image_layout,null);
		ImageView imageView = (ImageView) convertView;

		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		LinearLayout.LayoutParams linearParam =  new LinearLayout.LayoutParams(30 * getDisplayDensity(),30 * getDisplayDensity());
		imageView.setLayoutParams(linearParam);
		imageView.setImageDrawable(bitmapDrawable);           
		mRootLayout.addView(imageView);

		int[] startLocation = new int[2];				
		mReferenceView.getLocationInWindow(startLocation);
		startLocation[0] = startLocation[0] + (mReferenceView.getWidth() / 2) - ((int) mScale) * 10;
		startLocation[1] = startLocation[1] + (mReferenceView.getHeight() / 3);

		mXFlyRange = (startLocation[0] / 100) * 20;
		int[] targetLocation = new int[2];
		targetLocation[0] = startLocation[0] - getRandomPositiveNegativeValue(mXFlyRange, mXFlyRange);
		targetLocation[1] = mDisplaySize.top + (mDisplaySize.height() / 3);
		Log.d(TAG,"startX:" +  startLocation[0] + ", startY:" + startLocation[1] + ", targetX:" + targetLocation[0] + ", targetY:" + targetLocation[1]);

		TranslateAnimation translateAnim =  new TranslateAnimation(startLocation[0], targetLocation[0], startLocation[1],targetLocation[1]);
		translateAnim.setDuration(4000);
		translateAnim.setFillAfter(true);

		Animation popAnimation = AnimationUtils.loadAnimation(mParentActivity.getApplicationContext(),R.anim.pop_heart);
		popAnimation.setDuration(600);

		//look left or right to look beautiful
		int rotX = 50;
		int rotY = 50;
		RotateAnimation rotation =  new RotateAnimation(0, getRandomPositiveNegativeValue(rotX, rotY), 25, 40);
		rotation.setDuration(2000);

		Animation fadeInAnim = new AlphaAnimation(0,1); //fade in from invisible to visible
		fadeInAnim.setInterpolator(new DecelerateInterpolator());
		fadeInAnim.setDuration(2000);     

		Animation fadeOutAnim = new AlphaAnimation(1, 0);
		fadeOutAnim.setInterpolator(new AccelerateInterpolator());
		fadeOutAnim.setStartOffset(translateAnim.getDuration() - 2000);
		fadeOutAnim.setDuration(2000);
		fadeOutAnim.setAnimationListener(new HeartsAnimationListener(mRootLayout,imageView, mReferenceView));

		AnimationSet animSet = new AnimationSet(false);
		animSet.addAnimation(popAnimation);
		animSet.addAnimation(rotation);
		animSet.addAnimation(fadeInAnim);
		animSet.addAnimation(translateAnim);
		animSet.addAnimation(fadeOutAnim);

		imageView.startAnimation(animSet);  
	}

	private long lastTimestamp = 0;
	public void showFlyer(int count) {
		Log.d(TAG, "ShowFlyer(), isHost:" + mIsHost);
		// Throttle: a call goes ahead only if more than 200 ms have passed since the last call
		// that went ahead; other calls do nothing.
		if ((lastTimestamp+200) < System.currentTimeMillis()) {
			lastTimestamp = System.currentTimeMillis();		

			Handler fxFlyerHandler = new Handler();
			// Posted with zero delay, so the enabled check and the message run on a later turn of
			// the looper, after this call returns.
			fxFlyerHandler.postDelayed(new Runnable() {
				public void run() {
					if (mFlyerHandler != null) {
						if (mReferenceView.isEnabled()) {
							mFlyerHandler.sendEmptyMessage(1);
						}
					}  		               
				}
			}, 0); 
		}
	}

	public void showHearts(int count) {
		// Schedules count flyers 300 ms apart, so count 3 sends at 0, 300 and 600 ms. Each one
		// checks at its own run time that the reference view is still enabled.
		for (int index = 0; index < count; index++) {
			Handler fxFlyerHandler = new Handler();
			fxFlyerHandler.postDelayed(new Runnable() {
				public void run() {
					if (mFlyerHandler != null) {
						if (mReferenceView.isEnabled()) {
							mFlyerHandler.sendEmptyMessage(1);
						}
					}  		               
				}
			}, (index) * 300); 
		}
	}

	/**
	 * The density rounded to a whole number; for example, 1.5 gives 2.
	 */
	public int getDisplayDensity() {
		return Math.round(mScale);
	}

	/**
	 * Math.random() in [0,1), scaled by max + min + 1 and truncated, gives 0..max+min; shifting by
	 * -min gives -min..max, for example -50..50 for (50, 50).
	 */
	private static int getRandomPositiveNegativeValue(int max, int min) {
		// random value in the range [-min, max]
		return -min + (int)(Math.random() * (max - (-min) + 1 ));
	}
}
