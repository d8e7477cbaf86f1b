/*
 * Stand-in for Leonids' ScaleModifier (com.plattysoft.leonids), which no registry serves; written
 * from the app's calls.
 */
package com.plattysoft.leonids.modifiers;

import android.view.View;

/** Moves a particle's scale from initialValue to finalValue between startMillis and endMillis of its life. */
public class ScaleModifier implements ParticleModifier {

    private final float mInitialValue;
    private final float mFinalValue;
    private final long mStartMillis;
    private final long mEndMillis;

    public ScaleModifier(float initialValue, float finalValue, long startMillis, long endMillis) {
        mInitialValue = initialValue;
        mFinalValue = finalValue;
        mStartMillis = startMillis;
        mEndMillis = endMillis;
    }

    @Override
    public void apply(View particle, long milliseconds) {
        float fraction = Math.max(0f, Math.min(1f, (milliseconds - mStartMillis) / (float) (mEndMillis - mStartMillis)));
        float scale = mInitialValue + (mFinalValue - mInitialValue) * fraction;
        particle.setScaleX(scale);
        particle.setScaleY(scale);
    }
}
