/*
 * Button that applies the font named in its layout attributes through CustomFontHelper. The
 * constructor without attributes, used when the button is created in code, keeps the default
 * typeface.
 */
package com.tallevex.carmen.utils.ui.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class TypefacedButton extends Button {
    public TypefacedButton(Context context) {
        super(context);
    }
    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontHelper.setCustomFont(this, context, attrs);
    }

    public TypefacedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontHelper.setCustomFont(this, context, attrs);
    }
}
