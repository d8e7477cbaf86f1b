/*
 * A RelativeLayout tagged with a screen name that reports that screen to analytics while it is
 * visible. The name comes from the ScreenIdElement styleable when the view is inflated from XML. A
 * global layout listener is registered in the constructor, registered again on attach, and removed
 * on detach. On each layout pass it calls trackFlow with the name if the view is shown.
 */
package com.tallevex.carmen.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.tallevex.carmen.R;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.utils.Log;

public class TalleVexRelativeLayout extends RelativeLayout {

    /**
     * Lets the anonymous listener refer to this view.
     */
    private TalleVexRelativeLayout instance;
    private String screenName = "";

    /**
     * When the view is built from code, the screen name stays empty.
     */
    public TalleVexRelativeLayout(Context context) {
        super(context);
        initialize();
    }

    public TalleVexRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray scan = context.obtainStyledAttributes(attrs, R.styleable.ScreenIdElement);
        // getString returns null when the first ScreenIdElement attribute is absent, and the null
        // replaces the "" default.
        screenName = scan.getString(0);
        scan.recycle();
        initialize();
    }

    public TalleVexRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray scan = context.obtainStyledAttributes(attrs, R.styleable.ScreenIdElement);
        screenName = scan.getString(0);
        scan.recycle();
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TalleVexRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray scan = context.obtainStyledAttributes(attrs, R.styleable.ScreenIdElement);
        screenName = scan.getString(0);
        scan.recycle();
        initialize();
    }

    private void initialize() {
        this.instance = this;
        // The listener is added at construction and on each attach, and removed in
        // onDetachedFromWindow.
        getViewTreeObserver().addOnGlobalLayoutListener(vtoListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewTreeObserver vto = getViewTreeObserver();
        // Removing before adding keeps exactly one registration on this observer, including when
        // the registration made in the constructor has been carried over at attach.
        vto.removeOnGlobalLayoutListener(vtoListener);
        vto.addOnGlobalLayoutListener(vtoListener);
    }

    public String getScreenName() {
        return screenName;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d("TalleVexLayout", "onDetachedFromWindow for screen: " + screenName);

        ViewTreeObserver vto = getViewTreeObserver();
        if (vto != null) {
            // Removal on detach means a detached view no longer reports its screen.
            vto.removeOnGlobalLayoutListener(vtoListener);
        }
        super.onDetachedFromWindow();
    }


    /**
     * Field initializers run before the constructor bodies, so this listener already exists when
     * initialize registers it.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener vtoListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The listener fires on every global layout pass, so trackFlow can run repeatedly
            // while the screen stays shown.
            if (instance.isShown()) {
                Log.d("TalleVexLayout", "onGlobalLayout Screen shown: " + screenName);
                TalleVexLocalytics.getInstance().trackFlow(screenName);
            }
        }
    };
}
