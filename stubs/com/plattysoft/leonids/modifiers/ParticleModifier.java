/*
 * Stand-in for Leonids' ParticleModifier (com.plattysoft.leonids), which no registry serves;
 * written from the app's calls (ParticleSystem.addModifier with Alpha/ScaleModifier).
 */
package com.plattysoft.leonids.modifiers;

import android.view.View;

/** Changes a particle's look as it ages. */
public interface ParticleModifier {

    /** Called on each frame with the particle's age in milliseconds. */
    void apply(View particle, long milliseconds);
}
