/*
 * Sends a view's touch events to two detectors. The scale detector sees every event. The gesture
 * detector sees only the events that arrive while no pinch is under way, so a pinch is not also
 * read as a tap or a drag.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public final class ZoomTouchListener implements View.OnTouchListener {
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;

    public ZoomTouchListener(ScaleGestureDetector scaleGestureDetector, GestureDetector gestureDetector) {
        this.scaleDetector = scaleGestureDetector;
        this.gestureDetector = gestureDetector;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        this.scaleDetector.onTouchEvent(motionEvent);
        // isInProgress is checked after the scale detector has seen the event, so the event that
        // starts a pinch is already kept from the gesture detector.
        if (!this.scaleDetector.isInProgress()) {
            this.gestureDetector.onTouchEvent(motionEvent);
        }
        // Every event is consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }
}
