/*
 * Keeps the first child of an activity's content frame sized to the visible part of the window, so
 * the layout shrinks when the on-screen keyboard covers the bottom and grows back when it goes
 * away. assistActivity's instance reads child 0 of android.R.id.content, so the content view must
 * already be set, and it registers a global layout listener. On each layout pass the listener
 * measures the visible frame and rewrites the child's height only when that height has changed.
 */
package com.tallevex.carmen.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AdjustSizeFullScreenKeyboard {

    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.

    public static void assistActivity(Activity activity) {
        new AdjustSizeFullScreenKeyboard(activity);
    }

    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass with any visible height always resizes.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    private AdjustSizeFullScreenKeyboard(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // Example: a 2000 px root with a 1200 px visible frame gives a difference of 800,
            // which is above 2000/4 = 500, so this branch sets 2000 - 800 = 1200.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = usableHeightNow;
            }
            mChildOfContent.requestLayout();
            // Remembering the applied height turns the layout pass triggered by requestLayout into
            // a no-op, so the listener does not loop.
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}
