/*
 * Shoots stars across a view from both of its top corners and lays a twinkle glow on top. Two
 * Leonids particle systems share the same settings but aim in opposite directions. Stars from the
 * left corner head right and stars from the right corner head left, while a slight acceleration at
 * 90 degrees pulls them downward.
 */
package com.tallevex.carmen.animations;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.Log;
import com.plattysoft.leonids.ParticleSystem;

public class StarShotAnimation {
    private static final String TAG = "StarShotAnimation";

    public static void showStarShotAnimation(Activity activity, ViewGroup sharedElement){
        Log.d(TAG, "showStarShotAnimation");
        int location[] = new int[2];
        // Window coordinates of the element's top-left corner, which both emitters start from.
        sharedElement.getLocationInWindow(location);

        ParticleSystem particleSystemStart = new ParticleSystem(sharedElement, 80, ContextCompat.getDrawable(activity, R.drawable.star), 10000);
        particleSystemStart
                .setSpeedModuleAndAngleRange(0, 0.1f, 0, 0)
                .setRotationSpeed(144)
                .setAcceleration(0.0001f, 90);

        // Ten stars per second for 6000 ms gives about 60 stars, within the cap of 80, and each
        // lives up to 10000 ms.
        particleSystemStart.emit(location[0],
                location[1],   10,  6000 );

        ParticleSystem particleSystemEnd = new ParticleSystem(sharedElement , 80, ContextCompat.getDrawable(activity, R.drawable.star), 10000);
        particleSystemEnd
                .setSpeedModuleAndAngleRange(0, 0.1f, 180, 180)
                .setRotationSpeed(144)
                .setAcceleration(0.0001f, 90);

        // Adding the width moves this emitter to the top-right corner.
        particleSystemEnd.emit(location[0]+sharedElement.getWidth(),
                location[1],   10,  6000 );

        RandomGlowAnimation.showRandomGlowAnimation(activity, sharedElement, ContextCompat.getDrawable(activity, R.drawable.twinkle),   15,  10000L );
    }
}
