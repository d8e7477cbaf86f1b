/*
 * TextView that applies the font named in its layout attributes through CustomFontHelper and
 * FontCache. The constructor without attributes, used when the view is created in code, keeps the
 * default typeface.
 */
package com.tallevex.carmen.utils.ui.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypefacedTextView extends TextView {
    public TypefacedTextView(Context context) {
        super(context);
    }
    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontHelper.setCustomFont(this, context, attrs);
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontHelper.setCustomFont(this, context, attrs);
    }


}
