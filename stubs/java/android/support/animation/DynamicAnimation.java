/*
 * Stand-in for support-dynamic-animation's DynamicAnimation (not served by Maven Central), written
 * from the app's callers: a physics-driven animation of one view property, stepped once per
 * display frame through the Choreographer until the subclass's physics says it has come to rest.
 */
package android.support.animation;

import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.view.Choreographer;
import android.view.View;

public abstract class DynamicAnimation {

    /**
     * A float property of a View that an animation drives.
     */
    public abstract static class ViewProperty {
        public abstract void setValue(View view, float value);

        public abstract float getValue(View view);
    }

    /**
     * The view's horizontal scroll offset, in pixels.
     */
    public static final ViewProperty SCROLL_X = new ViewProperty() {
        @Override
        public void setValue(View view, float value) {
            view.setScrollX((int) value);
        }

        @Override
        public float getValue(View view) {
            return view.getScrollX();
        }
    };

    final View mView;
    final ViewProperty mProperty;
    /** Current value of the property, in its own units. */
    float mValue;
    /** Current velocity, in property units per second. */
    float mVelocity;
    private boolean mRunning;
    private long mLastFrameTimeNanos;

    private final Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!mRunning) {
                return;
            }
            long deltaMs = mLastFrameTimeNanos == 0 ? 0 : (frameTimeNanos - mLastFrameTimeNanos) / 1000000L;
            mLastFrameTimeNanos = frameTimeNanos;
            boolean finished = updateValueAndVelocity(deltaMs);
            mProperty.setValue(mView, mValue);
            if (finished) {
                mRunning = false;
            } else {
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    };

    DynamicAnimation(View view, ViewProperty property) {
        mView = view;
        mProperty = property;
    }

    /**
     * Starts the animation from the property's current value. Must be called on the main thread;
     * does nothing while the animation is already running.
     */
    public void start() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new AndroidRuntimeException("Animations may only be started on the main thread");
        }
        if (mRunning) {
            return;
        }
        mRunning = true;
        mValue = mProperty.getValue(mView);
        mLastFrameTimeNanos = 0;
        Choreographer.getInstance().postFrameCallback(mFrameCallback);
    }

    /**
     * Advances mValue and mVelocity by deltaMs of physics; returns true when the motion has come to
     * rest.
     */
    abstract boolean updateValueAndVelocity(long deltaMs);
}
