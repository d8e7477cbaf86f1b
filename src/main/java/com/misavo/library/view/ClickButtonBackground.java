/*
 * Draws a rounded rectangle twice inside its bounds, once filled and once outlined, and switches
 * the fill colour when the view's drawable state gains or loses state_pressed. Sizes scale with
 * screen density, and the alpha set on the drawable multiplies the alpha of each colour.
 */
package com.misavo.library.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Background of the skin's click button: a rounded box outlined in the skin's text colour,
 * filled lighter while the button is pressed.
 */
class ClickButtonBackground extends Drawable {

    private static final int FILL_COLOR = 0x33FFFFFF;
    private static final int PRESSED_FILL_COLOR = 0x77FFFFFF;
    private static final int STROKE_COLOR = 0xFFCCCCCC;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float radius;
    private final float strokeWidth;
    private boolean pressed = false;
    private int alpha = 255;

    ClickButtonBackground(LinearSkinView skin) {
        // With density 2 the corner radius is 8 px and the outline is 2 px wide.
        float density = skin.getResources().getDisplayMetrics().density;
        radius = 4 * density;
        strokeWidth = density;
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        // A stroke is centred on its path, so insetting by half its width keeps the whole outline
        // inside the bounds; a 2 px stroke is inset 1 px.
        rect.inset(strokeWidth / 2, strokeWidth / 2);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? PRESSED_FILL_COLOR : FILL_COLOR);
        // setColor has just reset the paint's alpha to the colour's own, so it is scaled here by
        // the drawable alpha: fill 0x33 (51) at alpha 128 gives 51*128/255 = 25.
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(STROKE_COLOR);
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean nowPressed = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed) {
                nowPressed = true;
            }
        }
        // Returning false when the pressed flag did not change tells the framework that no redraw
        // is needed.
        if (nowPressed == pressed) {
            return false;
        }
        pressed = nowPressed;
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
