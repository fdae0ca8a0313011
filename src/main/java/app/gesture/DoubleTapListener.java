/*
 * Gesture listener that holds a GestureHandler and claims every double tap by returning true from
 * onDoubleTap.
 */
package app.gesture;

import gestures.GestureHandler;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    public final GestureHandler owner;

    public DoubleTapListener(GestureHandler gestureHandler) {
        super();
        this.owner = gestureHandler;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        motionEvent.getX();
        motionEvent.getY();
        return true;
    }
}
