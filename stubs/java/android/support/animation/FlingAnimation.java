/*
 * Stand-in for support-dynamic-animation's FlingAnimation (not served by Maven Central), written
 * from the app's callers: a fling that starts at the property's current value with the start
 * velocity (0 unless set) and slows down under friction until the movement per frame is no
 * longer visible.
 */
package android.support.animation;

import android.view.View;

public final class FlingAnimation extends DynamicAnimation {

    /** Exponential decay rate of the velocity, per second (friction 1). */
    private static final float DECAY_RATE = 4.2f;
    /** Below this speed (one pixel per 16 ms frame) the fling is at rest. */
    private static final float REST_VELOCITY = 1f * 1000f / 16f;

    public FlingAnimation(View view, ViewProperty property) {
        super(view, property);
    }

    @Override
    boolean updateValueAndVelocity(long deltaMs) {
        float seconds = deltaMs / 1000f;
        float k = DECAY_RATE;
        // v(t) = v0 * e^(-k t); the distance covered is the integral, (v0 - v(t)) / k.
        float newVelocity = (float) (mVelocity * Math.exp(-k * seconds));
        mValue += (mVelocity - newVelocity) / k;
        mVelocity = newVelocity;
        return Math.abs(mVelocity) < REST_VELOCITY;
    }
}
