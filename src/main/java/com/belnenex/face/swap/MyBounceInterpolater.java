package com.belnenex.face.swap;

import android.view.animation.Interpolator;

/**
 * Damped bounce: overshoots 1 and settles there. amplitude sets how long the swing lasts and
 * frequency how many swings fit into the animation.
 */
public class MyBounceInterpolater implements Interpolator {

    private final double amplitude;
    private final double frequency;

    public MyBounceInterpolater(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        return (float) (1 - Math.exp(-time / amplitude) * Math.cos(frequency * time));
    }
}
