/*
 * Applies an asset font named by the TypefacedTextView styleable attribute to any TextView,
 * loading it through FontCache. If the attribute is missing or the font cannot be loaded, the
 * view's typeface stays unchanged.
 */
package com.tallevex.carmen.utils.ui.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tallevex.carmen.R;

public class CustomFontHelper {

    public static void setCustomFont(TextView textView, Context ctx, AttributeSet attrs) {
        TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
        String customFont = ta.getString(0);
        setCustomFont(textView, customFont, ctx);
        ta.recycle();
    }

    public static void setCustomFont(TextView tv, String font, Context ctx) {
        // Null here means the layout did not set the font attribute.
        if(font == null) return;

        Typeface tf = FontCache.get(font, ctx);
        if(tf != null) {
            tv.setTypeface(tf);
        }

    }

}
