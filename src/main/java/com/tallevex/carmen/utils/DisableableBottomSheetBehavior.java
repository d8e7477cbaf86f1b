/*
 * A BottomSheetBehavior whose user dragging can be switched off. While userDraggingAllowed is
 * false, it declines to intercept touches and refuses nested scrolls, so neither a direct drag nor
 * a scroll in the sheet's content moves the sheet. When the flag is true, both calls defer to the
 * material behavior. The (Context, AttributeSet) constructor lets CoordinatorLayout create it from
 * layout XML.
 */
package com.tallevex.carmen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class DisableableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V>
{
    private static final String TAG = DisableableBottomSheetBehavior.class.getSimpleName();
    /**
     * The field is public, so writing it directly has the same effect as the setter, just without
     * the log line.
     */
    public boolean userDraggingAllowed = true;

    public DisableableBottomSheetBehavior()
    {
        super();
    }

    public DisableableBottomSheetBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setUserDraggingAllowed(boolean allowed)
    {
        Log.d(TAG,"diable user drag");
        userDraggingAllowed = allowed;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event)
    {
        if (!userDraggingAllowed)
        {
            Log.d(TAG,"user drag DISABLED");
            // Returning false leaves the gesture with the child views, so the sheet never starts a
            // drag.
            return false;
        }

        Log.d(TAG,"user drag enabled");
        return super.onInterceptTouchEvent( parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild,
                                       View target, int axes, int type)
    {
        if (!userDraggingAllowed)
        {
            // Declining here means this behavior receives none of the later nested-scroll
            // callbacks for that scroll.
            return false;
        }
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }
}
