/*
 * Stand-in for Leonids' AlphaModifier (com.plattysoft.leonids), which no registry serves; written
 * from the app's calls.
 */
package com.plattysoft.leonids.modifiers;

import android.view.View;

/** Moves a particle's alpha (0..255) from initialValue to finalValue between startMillis and endMillis of its life. */
public class AlphaModifier implements ParticleModifier {

    private final int mInitialValue;
    private final int mFinalValue;
    private final long mStartMillis;
    private final long mEndMillis;

    public AlphaModifier(int initialValue, int finalValue, long startMillis, long endMillis) {
        mInitialValue = initialValue;
        mFinalValue = finalValue;
        mStartMillis = startMillis;
        mEndMillis = endMillis;
    }

    @Override
    public void apply(View particle, long milliseconds) {
        float fraction = Math.max(0f, Math.min(1f, (milliseconds - mStartMillis) / (float) (mEndMillis - mStartMillis)));
        particle.setAlpha((mInitialValue + (mFinalValue - mInitialValue) * fraction) / 255f);
    }
}
