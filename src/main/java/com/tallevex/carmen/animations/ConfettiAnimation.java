package com.tallevex.carmen.animations;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.tallevex.carmen.R;
import com.plattysoft.leonids.ParticleSystem;

public class ConfettiAnimation {
    public static void startEmittingConfetti(Context context, ViewGroup parentView, View view, long durationInMs) {
        // Window coordinates of the view's top-left corner. The two emitters start from its left
        // and right edges.
        int[] fromPosition = new int[2];

        // Set location of particle start position in to fromPosition array
        view.getLocationInWindow(fromPosition);

        // 1-st param - Animation view
        // 2-nd - Max number of particles to be showen at the momnet
        // 3-rd - Drawable
        // 4-th - Animation duration value
        ParticleSystem ps = new ParticleSystem(parentView, 80, ContextCompat.getDrawable(context, R.drawable.confetti1), durationInMs);

        //The particle speed and the emission and angle of emission.
        //Set the parameters of the emission. The first two parameters are the
        // initial speed and the standard deviation The third parameter is the initial
        // angle in degrees and the last parameter is the standard deviation of the initial angle.

        ps.setSpeedModuleAndAngleRange(0.0f, 0.1f, 0, 0);
        ps.setRotationSpeed(144);
        ps.setAcceleration(0.00005f, 90); // Acceleration of 0.00005 pixels/ms2 at 90 degrees

        // Emits 10 particles per second for 4000 ms, about 40 in all, below the cap of 80.
        ps.emit(fromPosition[0], fromPosition[1], 10, 4000);//Timeout parameter in ms

        ParticleSystem ps2 = new ParticleSystem(parentView, 80, ContextCompat.getDrawable(context, R.drawable.confetti2), durationInMs);
        // The angle is fixed at 180 degrees, so this stream leaves leftward while the first leaves
        // at 0 degrees. Both then fall under the 90-degree acceleration.
        ps2.setSpeedModuleAndAngleRange(0.0f, 0.1f, 180, 180);
        ps2.setRotationSpeed(144);
        ps2.setAcceleration(0.00005f, 90);

        // The second emitter sits at the view's right edge: window x plus its width.
        ps2.emit(fromPosition[0] + view.getWidth(), fromPosition[1], 10, 4000);//Timeout parameter in ms
    }
}
