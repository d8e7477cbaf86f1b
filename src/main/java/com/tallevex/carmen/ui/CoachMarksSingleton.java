/*
 * Shows hint bubbles next to views of a screen one at a time, each fading in, floating, then
 * fading out, with a pause before the next. showCoachMarks resets the run state, builds the three
 * chained animations once, and one second later calls startShowingCoachMarks, which finds the
 * bubble layout inside the given parent and turns the group's map into parallel lists of view ids
 * and strings. showProgressiveCoachMarks picks the next shown view whose stored count is below 2,
 * and renderCoachMarkWithAnimations and setCoachMarkLayoutDisplayLocation fill and place the
 * bubble. The fade-out's end listener posts the next showProgressiveCoachMarks call, and a run id
 * stops callbacks from an older run. stopShowingCoachMarks hides the bubble and clears the cached
 * layout and position state.
 */
package com.tallevex.carmen.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StartScreenActivityEvent;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Singleton that shows coach marks (hint bubbles) next to views of a screen.
 * Coach marks are grouped by a group id; each group maps view ids to coach mark strings.
 */
public class CoachMarksSingleton {
    /**
     * Reassigned on every getInstance call, so it is null until getInstance has run once.
     */
    private static String TAG;

	/**
	 * Created lazily by getInstance and then kept for the life of the process, together with the
	 * first context it was given.
	 */
	private static CoachMarksSingleton mInstance	 	= null;
	/**
	 * Sentinel for "no group" and "no view". Comparisons elsewhere use intValue() because this is
	 * a boxed Integer.
	 */
	public static final Integer		   NO_ID			= -1;
	private Context 				   mContext 		= null;
    //Dictionary< group id, Dictionary< view id, coach mars string> >
	private HashMap< Integer, HashMap< Integer, String > >	   mPageCoachMarks   = null;
	
	/**
	 * Position in mViewIds where the next search starts. It is -1 between runs, 0 when a run
	 * starts, and advanced past the shown entry by renderCoachMarkWithAnimations.
	 */
	private int 	   			   mCurrentShownCoachMarkIndex 	= -1;
	private Integer    			   mCurrentShownCoachMarkGroupId = NO_ID;
	private Integer				   mCurrentShownCoachMarkId		 = NO_ID;
	/**
	 * mViewIds and mCoachMarkStrings are built from the same map's keySet() and values(), which
	 * follow the same iteration order, so index i of both lists belongs to one entry.
	 */
	private ArrayList< Integer > 	   mViewIds						 = null;
	private ArrayList< String > 	   mCoachMarkStrings			 = null;
	private Animation				   mCoachMarksAnimationFadeIn	 = null;
	private Animation				   mCoachMarksAnimationFadeOut	 = null;
	private Animation				   mCoachMarksAnimationFloater	 = null;
	private boolean					   mLoopCoachMarks				 = false;
	private ViewGroup				   mParentRootLayout			 = null;
	private RelativeLayout			   mCoachMarkRootLayout			 = null;
	private RelativeLayout			   mCoachMarkLayout				 = null;
	private ImageView				   mCoachMarkNavImageUp			 = null;
	private ImageView				   mCoachMarkNavImageDown		 = null;
	private TypefacedTextView				   mCoachMarkTextView			 = null;
	private TypefacedButton				   mCoachMarksTutorialButton	 = null;
	private RelativeLayout			   mCoachMarksTutorialButtonLayout	= null;
	private TextView 				   mCoachMarkClose				= null;
	/**
	 * Counts wrap-arounds in loop mode. It is never reset here, so looping ends after the second
	 * wrap for the lifetime of the singleton.
	 */
	private int							   mCoachMarkLoopCount			= 0;
	/**
	 * Kept so the delayed fade-out callback can call showProgressiveCoachMarks with the same
	 * colour and tutorial flag as the run that started it.
	 */
	private Integer						   mBgColorResID				= null;
	private boolean						   mShowTutorial				= false;
	/**
	 * Bumped by each accepted showCoachMarks call. Delayed callbacks capture it and act only if it
	 * still matches.
	 */
	private int							   mCoachMarkRunId				= 0;
	
	/**
	 * Singleton constructor
	 * 
	 * @param context
	 */
	private CoachMarksSingleton(Context context) {
		mContext = context;
		mPageCoachMarks = new HashMap< Integer, HashMap< Integer, String >  >();
		
		mCurrentShownCoachMarkGroupId = NO_ID;
	}
	
	/**
	 * Singleton instance method
	 */
	public static CoachMarksSingleton getInstance(Context context) {
		// A null context is only a problem on the first call: with no instance yet, the method
		// returns null instead of creating one.
		TAG = CoachMarksSingleton.class.getSimpleName();
		if ( (CoachMarksSingleton.mInstance ==  null) && (context != null) )
			CoachMarksSingleton.mInstance = new CoachMarksSingleton(context);
		
		return CoachMarksSingleton.mInstance;
	}
	
	public boolean canShowCoachMarks()
    {
		boolean            bRetValue = false;
		
		// Coach marks are allowed only while the count from CarmenApp.getAppLaunchCount() is 2 or
		// less. For example, a count of 3 turns off every show path, because
		// startShowingCoachMarks, showProgressiveCoachMarks and getCoachMarks all check this.
		if (CarmenApp.getAppLaunchCount()  <= 2)
		{
			bRetValue = true;
		}
		
		return bRetValue;
    }
	/**
	 * Call this method from your activity to start showing coach marks
	 * 
	 * @param parentVG          - The parent root view group
	 * @param coachMarkGroupId  - The group INT id
	 * @param loop              - Bool, loop the coack marks
	 */
	public boolean showCoachMarks(final ViewGroup parentVG, 
								  final Integer   coachMarkGroupId,
								  final boolean   loop,
								  final Integer   bgColorResID,
								  final boolean   showTutorial ) {
		// True means the request was accepted and scheduled, not that a bubble appeared. The
		// actual start happens a second later and may still find nothing to show.
		boolean retValue = false;
		if ( (parentVG != null) && (parentVG.isShown()) && (coachMarkGroupId != null) )
		{
			if (mCoachMarkRootLayout != null)
			{
				// A visible bubble from an earlier call is stopped first. That also nulls
				// mCoachMarkRootLayout, so startShowingCoachMarks looks the child views up again.
				if (mCoachMarkRootLayout.getVisibility() == View.VISIBLE)
				{
					Log.d(TAG, "Coach Mark is already visible. Stopping current coack mark.");
					stopShowingCoachMarks(NO_ID);
				}
			}
			
			// The animations are built only once, keyed on the fade-in being null. Their listeners
			// read the singleton's fields, so later runs reuse them with the current state.
			if (mCoachMarksAnimationFadeIn == null)
			{
				mCoachMarksAnimationFadeOut = new AlphaAnimation(1.0f, 0f);
				mCoachMarksAnimationFadeOut.setInterpolator(new AccelerateInterpolator());
				mCoachMarksAnimationFadeOut.setDuration(2000);
				mCoachMarksAnimationFadeOut.setFillAfter(true);
				mCoachMarksAnimationFadeOut.setAnimationListener(new Animation.AnimationListener()
				{

					@Override
					public void onAnimationEnd(Animation animation)
					{
						// new Handler() binds to the calling thread's Looper, so this listener and
						// showCoachMarks must run on a thread that has one, such as the UI thread.
						final Handler handler = new Handler(); 
						final int runId = mCoachMarkRunId;
			            handler.postDelayed(new Runnable() { 
			                  public void run() { 
			                	  // Compares the run id captured when the fade-out ended with the
			                	  // current one. A showCoachMarks call made during the 5-second
			                	  // wait changes the id, so this callback does nothing.
			                	  if (runId == mCoachMarkRunId)
			                		  showProgressiveCoachMarks(mBgColorResID, mShowTutorial);
			                  } 
			            }, 5000);   // time in milliseconds (e.g. 5000 = 5 seconds)
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
						
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
						
					}
				});
				
				// Animation chain: fade-in (2 s) ends and starts the floater, the floater ends and
				// starts the fade-out (2 s), and the fade-out ends and schedules the next mark 5 s
				// later.
				mCoachMarksAnimationFloater = AnimationUtils.loadAnimation(mContext, R.anim.coachmark_floator);
				mCoachMarksAnimationFloater.setFillAfter(true);				
				mCoachMarksAnimationFloater.setAnimationListener(new Animation.AnimationListener()
				{

					@Override
					public void onAnimationEnd(Animation animation)
					{
						mCoachMarkLayout.startAnimation(mCoachMarksAnimationFadeOut);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
						
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
						
					}}
				);
				
				mCoachMarksAnimationFadeIn = new AlphaAnimation(0f, 1.0f);
				mCoachMarksAnimationFadeIn.setInterpolator(new DecelerateInterpolator());
				mCoachMarksAnimationFadeIn.setDuration(2000);
				mCoachMarksAnimationFadeIn.setFillAfter(true);				
				mCoachMarksAnimationFadeIn.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						mCoachMarkLayout.startAnimation(mCoachMarksAnimationFloater);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
						
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
						// Each fade-in start of a real mark adds one to that view id's stored
						// count. showProgressiveCoachMarks skips ids whose count has reached 2, so
						// a given hint appears at most twice.
						if (mCurrentShownCoachMarkId != NO_ID)
							CarmenApp.incrementCoachMarkCount(String.valueOf(mCurrentShownCoachMarkId));
					}

				});
			}
			// State is reset before the delayed start, and the run id moves on, so a pending
			// fade-out callback from an earlier run shows nothing.
			mParentRootLayout = null;
			mCurrentShownCoachMarkIndex = -1;
			
			mCurrentShownCoachMarkId = NO_ID;
			mCurrentShownCoachMarkGroupId = NO_ID;
			
			mLoopCoachMarks = loop;
			mBgColorResID = bgColorResID;
			mShowTutorial = showTutorial;
			mCoachMarkRunId++;
			
			// Runs startShowingCoachMarks one second later with the captured arguments.
			// bgColorResID is unboxed there into an int parameter.
			final Handler handler1 = new Handler(); 
            handler1.postDelayed(new Runnable() { 
                  public void run() { 
                	  startShowingCoachMarks(parentVG, coachMarkGroupId, bgColorResID, showTutorial);
                  } 
            }, 1000);
			
			retValue = true;
		}
		
		return retValue;
	}
	
	private boolean startShowingCoachMarks(ViewGroup parentVG, 
										   final Integer   coachMarkGroupId,
										   final int   bgColorResID,
										   final boolean   showTutorial )
	{
		boolean retValue = false;
		// Returns false without touching any view when the launch-count gate is closed.
		if (canShowCoachMarks())
		{
			// Child views are looked up and their click handlers set only when no root layout is
			// cached or the cached one is not the one in this parent.
			if ( (mCoachMarkRootLayout == null) || (parentVG.findViewById(R.id.coachmarkRootLayout) != mCoachMarkRootLayout) )
			{
				// Views are taken from the coachmarkRootLayout inside parentVG, so each screen
				// that uses this must include that layout and all the child ids looked up below.
				mCoachMarkRootLayout = (RelativeLayout)parentVG.findViewById(R.id.coachmarkRootLayout);
				if (mCoachMarkRootLayout != null)
				{
					mCoachMarkLayout	= (RelativeLayout)mCoachMarkRootLayout.findViewById(R.id.coachmarkLayout);
					mCoachMarkTextView	= (TypefacedTextView)mCoachMarkRootLayout.findViewById(R.id.coachmarkTextView);
					
					mCoachMarksTutorialButtonLayout = (RelativeLayout)mCoachMarkRootLayout.findViewById(R.id.coachmarksTutorialButtonLayout);					
					mCoachMarksTutorialButton = (TypefacedButton)mCoachMarkRootLayout.findViewById(R.id.coachmarkTutorialButton);
					
					mCoachMarkClose = (TextView)mCoachMarkRootLayout.findViewById(R.id.coachmarkclose);
					mCoachMarkClose.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							stopShowingCoachMarks(NO_ID);
						}
					});				
					// The tutorial button asks for the tutorial video through the default EventBus
					// and then closes the coach marks.
					mCoachMarksTutorialButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							EventBus.getDefault().post(new StartScreenActivityEvent(LREventType.PLAY_TUTORIAL_VIDEO, null));
							stopShowingCoachMarks(NO_ID);
						}
					});
					
					mCoachMarkNavImageUp	= (ImageView)mCoachMarkRootLayout.findViewById(R.id.coachmarkNavigationImageUp);
					mCoachMarkNavImageDown	= (ImageView)mCoachMarkRootLayout.findViewById(R.id.coachmarkNavigationImageDown);
				}
			}
			
			//We got at least the root layout of coach marks.
			if ( (mCoachMarkRootLayout != null) && (mCoachMarkTextView != null) )
			{
				//Dictionary< view id, coach mars string> >
				HashMap< Integer, String > coachMarkElements = getCoachMarks(coachMarkGroupId);
				// A missing or empty group leaves the run idle and returns false, with state still
				// reset from showCoachMarks.
				if ( (coachMarkElements != null) && (coachMarkElements.size() > 0) )
				{
					mViewIds = (coachMarkElements.keySet().isEmpty() ? null : new ArrayList< Integer >(coachMarkElements.keySet()));
					mCoachMarkStrings = (coachMarkElements.values().isEmpty() ? null : new ArrayList< String >(coachMarkElements.values()));
					
					if ( (mViewIds != null) && (!mViewIds.isEmpty()) )
						if ( (mCoachMarkStrings != null) && (!mCoachMarkStrings.isEmpty()) )
							{
								// These three fields are what showProgressiveCoachMarks checks.
								// Setting them here, before the first call, is what makes that
								// call show anything.
								mParentRootLayout = parentVG;
								mCurrentShownCoachMarkGroupId = coachMarkGroupId;
								mCurrentShownCoachMarkIndex = 0;
								
								 //Show coach layout
								mCoachMarkRootLayout.setVisibility(View.VISIBLE);
								retValue = showProgressiveCoachMarks(bgColorResID, showTutorial);
							}
				}
			}
		}
		return retValue;
	}
	
	/**
	 * Shows the next coach mark of the current group, or the tutorial button when showTutorial is set.
	 */
	private boolean showProgressiveCoachMarks(int bgColorRes, boolean showTutorial) {
		Log.d(TAG, "In showProgressiveCoachMarks()");
		boolean retValue = false;
		// Cleared up front so the fade-in listener counts nothing unless a view is actually chosen
		// below.
		mCurrentShownCoachMarkId = NO_ID;
		
		mCoachMarkLayout.setVisibility(View.GONE);
		
		if ( (canShowCoachMarks()) && (mParentRootLayout != null) && (mCurrentShownCoachMarkGroupId.intValue() != NO_ID.intValue()) )
		{
			// Reached when the previous mark was the last entry. Without looping the bubble is
			// hidden. With looping the search restarts at 0, but on the second wrap it returns
			// true without showing or hiding anything.
			if (mCurrentShownCoachMarkIndex >= mViewIds.size())
			{
				if (!mLoopCoachMarks)
				{
					mCoachMarkLayout.clearAnimation();
					mCoachMarkRootLayout.setVisibility(View.GONE);
					return true;
				}
				else
				{
					mCoachMarkLoopCount ++;
					mCurrentShownCoachMarkIndex = 0;
					if (mCoachMarkLoopCount >= 2)
						return true;
				}
			}
			
			if (!showTutorial)
			{
				View   coachMarkView = null;
				String coachMarkString = null;
				
				//Looking for view and coach mark string in order.
				for (int i = mCurrentShownCoachMarkIndex; i < mViewIds.size() && coachMarkView == null; i++)
				{
					//search for the view based on id
					coachMarkView = mParentRootLayout.findViewById(mViewIds.get(i));
					if ( (coachMarkView != null) && (!coachMarkView.isShown()) )
					{
						coachMarkView = null;
					}
					
					if (coachMarkView != null)
					{
						mCurrentShownCoachMarkId = mViewIds.get(i);
						mCurrentShownCoachMarkId = mViewIds.get(i);
						int coachMarkCount = CarmenApp.getCoachMarkCount(String.valueOf(mCurrentShownCoachMarkId));
						// For example, with ids [A, B, C], index 0 and A's count at 2, A is
						// skipped and B is chosen, so the index becomes 1.
						if (coachMarkCount < 2)
						{
							coachMarkString = mCoachMarkStrings.get(i);
							mCurrentShownCoachMarkIndex = i;
							break;
						}
						else
						{
							coachMarkView = null;
						}
					}
				}
				
				//Looking for view and coach mark string in loop. Only when the previous loop didnt work.
				if (coachMarkView == null && mLoopCoachMarks)
				{
					for (int i = 0; i < mViewIds.size() && coachMarkView == null; i++)
					{
						coachMarkView = mParentRootLayout.findViewById(mViewIds.get(i));
						if ( (coachMarkView != null) && (!coachMarkView.isShown()) )
						{
							coachMarkView = null;
						}
						if (coachMarkView != null)
						{
							mCurrentShownCoachMarkId = mViewIds.get(i);
							int coachMarkCount = CarmenApp.getCoachMarkCount(String.valueOf(mCurrentShownCoachMarkId));
							if (coachMarkCount < 2)
							{
								coachMarkString = mCoachMarkStrings.get(i);
								mCurrentShownCoachMarkIndex = i;
								break;
							}
							else
							{
								coachMarkView = null;
							}
						}
					}
				}
				
				//If view is found for text
				if(coachMarkView != null)
				{
					// The close control appears only in tutorial mode. Normal marks hide it.
					mCoachMarkClose.setVisibility(View.GONE);
					renderCoachMarkWithAnimations(coachMarkView, coachMarkString, bgColorRes, showTutorial);
					setCoachMarkLayoutDisplayLocation(mParentRootLayout, coachMarkView, bgColorRes, showTutorial);
					retValue = true;
				}
				else
				{
					// No qualifying view: the bubble is hidden and the chain stops here, because
					// no fade-in starts and so no fade-out callback is posted.
					mCurrentShownCoachMarkId = NO_ID;
					mCoachMarkLayout.clearAnimation();
					mCoachMarkRootLayout.setVisibility(View.GONE);
				}
			}
			else
			{
				// Tutorial mode skips the view search and anchors the bubble to
				// rootLayoutScreenContainer. If that view is absent, it returns false and the
				// layout stays hidden.
				mCoachMarkClose.setVisibility(View.VISIBLE);
				
				View view = mParentRootLayout.findViewById(R.id.rootLayoutScreenContainer);
				if (view != null)
				{
					setCoachMarkLayoutDisplayLocation(mParentRootLayout, view, bgColorRes, true);
					mCoachMarkLayout.setVisibility(View.VISIBLE);
					retValue = true;
				}
			}
		}
		return retValue;
	}
	
	private void renderCoachMarkWithAnimations(final View coachMarkView, final String coachMarkString, final int bgColorRes, final boolean showTutorial)
	{
		Log.d(TAG, "In renderCoachMarkWithAnimations()");
		mCoachMarkTextView.setText(coachMarkString);
		
		//changing the background color of the coachmark.
		mCoachMarkTextView.setBackgroundColor(mContext.getResources().getColor(bgColorRes));
		
		mCoachMarksTutorialButton.setBackgroundColor(mContext.getResources().getColor(bgColorRes));
		//Make coach mark visible
		mCoachMarkRootLayout.setVisibility(View.VISIBLE);
		mCoachMarkLayout.setVisibility(View.VISIBLE);
		// Starting the fade-in begins the animation chain. Its start listener records the count
		// for mCurrentShownCoachMarkId.
		mCoachMarkLayout.startAnimation(mCoachMarksAnimationFadeIn);
		// Moves past the shown entry so the next call resumes after it. For example, a view found
		// at i = 2 leaves the index at 3.
		mCurrentShownCoachMarkIndex ++;
		
	}
	
	private void setCoachMarkLayoutDisplayLocation(ViewGroup parentVG, View coachMarkView, final int bgColorRes, final boolean showTutorial)
	{
		int[] displayLocation = new int[2];
		coachMarkView.getLocationOnScreen(displayLocation);
		
		Log.d(TAG, "View location left:" + displayLocation[0] + ", top:" + displayLocation[1] + 
				", width:" + coachMarkView.getWidth() + 
				", height: " + coachMarkView.getHeight());
		
		//setup a measurement specs and measure the textview
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parentVG.getWidth(), View.MeasureSpec.AT_MOST);
		int unSpecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// The text view is measured against the parent width as an upper bound with unlimited
		// height, so the bubble size is known before it is drawn.
		mCoachMarkTextView.measure(widthMeasureSpec, unSpecified);
				
		int parentWidth = parentVG.getWidth();
		int parentHeight = parentVG.getHeight();
		// The 10 pixels are added to the measured text height. The bubble width is the measured
		// text width plus the layout's left and right margins.
		int coackMarkLayoutHeight = mCoachMarkTextView.getMeasuredHeight() + 10;
		
		RelativeLayout.MarginLayoutParams marginLayoutParams = (RelativeLayout.MarginLayoutParams)mCoachMarkLayout.getLayoutParams();
		int coackMarkLayoutWidth = mCoachMarkTextView.getMeasuredWidth() + marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
		
		// The arrow drawable's triangle layer is recoloured to match the bubble. The same
		// LayerDrawable is then set on whichever arrow is shown.
		LayerDrawable ld = (LayerDrawable)mContext.getResources().getDrawable(R.drawable.coach_mark_nav_up);
		GradientDrawable gradientDrawable = (GradientDrawable)((RotateDrawable)ld.findDrawableByLayerId(R.id.triangleCoach)).getDrawable();
		gradientDrawable.setColor(mContext.getResources().getColor(bgColorRes));
		
		// A view whose top is in the lower half of the parent's height gets the bubble above it
		// with the down arrow. For example, with height 1920, top 1200, bubble height 100 and
		// paddings 20+20, the new top is 1200+40-150=1090.
		if ( displayLocation[1] >= (parentHeight / 2) )
		{
			displayLocation[1] = displayLocation[1] + mCoachMarkTextView.getPaddingTop() + mCoachMarkTextView.getPaddingBottom() - (coackMarkLayoutHeight + 50);
			
			mCoachMarkNavImageUp.setVisibility(View.GONE);
			mCoachMarkNavImageDown.setImageDrawable(ld);
			mCoachMarkNavImageDown.setVisibility(View.VISIBLE);
		}
		else
		{
			// Bubble below with the up arrow. For example, with top 300, bubble height 100 and
			// paddings 20+20, the new top is 300+100-(60+40)=300.
			displayLocation[1] = displayLocation[1] + coackMarkLayoutHeight - (60 + (mCoachMarkTextView.getPaddingTop() + mCoachMarkTextView.getPaddingBottom()));
			
			mCoachMarkNavImageDown.setVisibility(View.GONE);
			mCoachMarkNavImageUp.setImageDrawable(ld);
			mCoachMarkNavImageUp.setVisibility(View.VISIBLE);
		}
		
		// The tutorial button row shows only in tutorial mode, which is the branch that passes
		// true here.
		mCoachMarksTutorialButtonLayout.setVisibility(showTutorial ? View.VISIBLE : View.GONE);
		
		//left edge of the coach mark, centered over the view
		int x = displayLocation[0] + ((coachMarkView.getWidth() / 2) - coackMarkLayoutWidth / 2);
	
		// If the bubble would spill past the right edge, it moves left by the overflow plus a
		// 30-pixel lane. For example, with width 1080, view x 1000, view width 80 and bubble width
		// 400, x goes 840, right 1240+30, x 650.
		int laneWidth = 30;
		int right = x + coackMarkLayoutWidth;
		if (right > parentWidth)
		{
			right = right + laneWidth;
			x = x - (right - parentWidth);
		}
		// After the shift, the left edge and the top are clamped to at least 0.
		if ( x < 0 )
		{
			x = 0;
		}
		if (displayLocation[1] < 0)
		{
			displayLocation[1] = 0;
		}
		// A top at or past the parent height falls back to the parent height minus the bubble
		// height.
		if (displayLocation[1] >= parentHeight)
		{
			displayLocation[1] = parentHeight - coackMarkLayoutHeight;
		}
		// The computed values from getLocationOnScreen are applied as the bubble's X and Y.
		mCoachMarkLayout.setX(x);
		mCoachMarkLayout.setY(displayLocation[1]);
		
		Log.d(TAG, "coack mark view location left:" + displayLocation[0] + ", top:" + displayLocation[1] + 
				", width:" + mCoachMarkTextView.getMeasuredWidth() + 
				", height: " + mCoachMarkTextView.getMeasuredHeight());
		
		//point the triangle at the center of the view
		int leftMarginForTriangle =  displayLocation[0] - x + (coachMarkView.getWidth() / 2) - 25;
		if (leftMarginForTriangle < 10)
			leftMarginForTriangle = 10;
		
		if (mCoachMarkNavImageUp.getVisibility() == View.VISIBLE)
		{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mCoachMarkNavImageUp.getLayoutParams();
			layoutParams.setMargins(leftMarginForTriangle, 0, 10, 0);
			mCoachMarkNavImageUp.setLayoutParams(layoutParams);
		}
		else
		{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mCoachMarkNavImageDown.getLayoutParams();
			layoutParams.setMargins(leftMarginForTriangle, 0, 10, 0);
			mCoachMarkNavImageDown.setLayoutParams(layoutParams);
		}
	}
	
	public void stopShowingCoachMarks(Integer coachMarkGroup)
	{
		Log.d(TAG, "In stopShowingCoachMarks()");
		// NO_ID stops any group, and any other id stops only the group now shown. The argument is
		// unboxed, so it must not be null.
		if ( (mCoachMarkRootLayout != null) && 
			 (coachMarkGroup.intValue() == NO_ID.intValue() || coachMarkGroup.intValue() == mCurrentShownCoachMarkGroupId.intValue()))
		{
			mCoachMarkLayout.clearAnimation();
			mCoachMarkRootLayout.setVisibility(View.GONE);
			mCoachMarkLayout.setVisibility(View.GONE);
			mCoachMarkTextView.setText("");
			
			// Dropping the cached root forces startShowingCoachMarks to look the views up again.
			// Nulling mParentRootLayout makes a pending fade-out callback's
			// showProgressiveCoachMarks call show nothing.
			mCoachMarkRootLayout = null;
			mParentRootLayout = null;
			mCurrentShownCoachMarkGroupId = NO_ID;
			mCurrentShownCoachMarkId = NO_ID;
			mCurrentShownCoachMarkIndex = -1;
		}
	}
	
	private HashMap< Integer, String > getCoachMarks(Integer groupId)
    {	
		HashMap< Integer, String > retValue = null;
		
		// Only non-negative group ids are looked up. The result is null when the gate is closed or
		// the group has no entry in mPageCoachMarks.
		if ( (canShowCoachMarks()) && (groupId > NO_ID) && (mPageCoachMarks != null) )
		{
			retValue = mPageCoachMarks.get(groupId);
		}
		
		return retValue;
    }	
}
