/*
 * A RelativeLayout that stays square by measuring itself with the smaller of the two offered sizes
 * for both dimensions.
 */
package com.tallevex.carmen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    /**
     * Raw spec sizes from the last onMeasure, not the square result; -1 until the first measure.
     */
    private int width = -1;
    private int height = -1;

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // With width 300 and height 500, the width spec is passed twice and gives 300 by 300;
        // equal sizes take the else branch with the same result.
        if(width < height) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }else {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
    }

    public int getMHeight() {
        return height;
    }

    public int getMWidth() {
        return width;
    }
}
