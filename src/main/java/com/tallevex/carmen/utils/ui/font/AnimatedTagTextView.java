/*
 * TextView that loads an asset font named in the TypefacedTextView styleable attribute, and holds
 * state for revealing text one character at a time. characterAdder shows the first mIndex
 * characters, increments mIndex and reposts itself every mDelay milliseconds until the whole text
 * is shown. mText must be set and mIndex reset before the runnable is posted.
 */
package com.tallevex.carmen.utils.ui.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.Log;

public class AnimatedTagTextView extends TextView {

    private long mDelay = 500; // Default 500ms delay
    private CharSequence mText;
    private int mIndex;
    /**
     * Bound to the constructing thread's looper, normally the UI thread, so the runnable may call
     * setText.
     */
    private Handler mHandler = new Handler();

    public AnimatedTagTextView(Context context) {
        super(context);
    }
    public AnimatedTagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);

    }

    public AnimatedTagTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet set) {
        TypedArray array = context.obtainStyledAttributes(set, R.styleable.TypefacedTextView);
        // Index 0 is the first attribute in the styleable. If the layout omits it, getString
        // returns null.
        String fontName = array.getString(0);
        setCustomFont(context, fontName);
        // The array must not be read after recycle, so the font name is copied out first.
        array.recycle();
    }

    /**
     * Returns false and leaves the current typeface if the asset cannot be loaded. No cache is
     * used here, so each call reads the file again.
     */
    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
            Log.e("AnimatedTextView", "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(tf);
        return true;
    }


    /**
     * Takes effect at the next repost of characterAdder.
     */
    public void setCharacterDelay(long millis) {
        mDelay = millis;
    }

    private Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // Example: for "abc" starting at mIndex 0, the runs show "", "a", "ab" and "abc".
            // After the fourth run mIndex is 4, which exceeds the length 3, so it stops.
            setText(mText.subSequence(0, mIndex++));
            if(mIndex <= mText.length()) {
                mHandler.postDelayed(characterAdder, mDelay);
            }
        }
    };


}
