/*
 * Each event goes first to ScaleGestureDetector, then the focus is taken as the mean of the
 * pointers that stay down. The focus's movement decides whether a drag starts and how far each
 * drag step goes. update() must run before onTouchEvent so the scale timing uses that event's
 * time. The return value reports whether a drag or pinch is in progress, so the caller can tell
 * those gestures apart from taps.
 */
package gesture;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns touches into pinch-zoom (through ScaleGestureDetector) and drags of the pointers' focus
 * point. A drag starts once the focus has moved past the touch slop.
 */
public class ScaleDetector {
    private final GestureListener listener;
    private final ScaleGestureDetector scaleDetector;
    private final float touchSlop;
    private VelocityTracker velocityTracker;
    private int pointers;
    private boolean dragging;
    private float startX, startY, lastX, lastY;
    /**
     * lastScaleTime is the updateTime of the previous scale callback, and the time between the two
     * gives the rate.
     */
    private long lastScaleTime;
    private long updateTime;

    public ScaleDetector(Context context, GestureListener listener) {
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // This sets the baseline, so the first onScale measures its time from the start of
                // the pinch.
                lastScaleTime = updateTime;
                ScaleDetector.this.listener.onScaleStart();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The time step is at least 1 ms, which avoids a division by zero. For example, a
                // factor of 1.05 over 16 ms gives a rate of 0.05 / 16 = 0.003125 per ms.
                float timeDelta = Math.max(1, updateTime - lastScaleTime);
                lastScaleTime = updateTime;
                float factor = detector.getScaleFactor();
                ScaleDetector.this.listener.onScale(factor, detector.getFocusX(), detector.getFocusY(),
                        (factor - 1) / timeDelta, timeDelta);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                ScaleDetector.this.listener.onScaleEnd();
            }
        });
    }

    /**
     * True while no pointer is down.
     */
    public boolean isEmpty() {
        return pointers == 0;
    }

    /**
     * Takes the time of the event about to be handled, for the scale rate.
     */
    public void update() {
        updateTime = SystemClock.uptimeMillis();
    }

    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The tracker is obtained lazily for each gesture and recycled on UP or CANCEL.
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);

        boolean up = action == MotionEvent.ACTION_POINTER_UP;
        // On POINTER_UP the lifting pointer is still in the event, so it is left out of the sum
        // and the divisor.
        int skip = up ? event.getActionIndex() : -1;
        float sumX = 0, sumY = 0;
        int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (i == skip) continue;
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        int div = up ? count - 1 : count;
        // Two pointers at (100,200) and (300,400) give a focus of (200,300). If the second one
        // lifts, the focus becomes (100,200).
        float focusX = sumX / div, focusY = sumY / div;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointers = 1;
                startX = lastX = focusX;
                startY = lastY = focusY;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                pointers = div;
                // Resetting the last focus when the pointer count changes keeps the jump of the
                // mean out of the next drag delta.
                lastX = focusX;
                lastY = focusY;
                break;
            case MotionEvent.ACTION_MOVE:
                // The slop is measured from where the first finger went down. Once it is exceeded,
                // dragging stays on until UP or CANCEL.
                if (!dragging && Math.hypot(focusX - startX, focusY - startY) > touchSlop) {
                    dragging = true;
                    listener.onDragStart();
                }
                if (dragging) {
                    listener.onDrag(focusX - lastX, focusY - lastY);
                }
                lastX = focusX;
                lastY = focusY;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // The units of 1000 give velocities in pixels per second. The fling is
                    // reported before onDragEnd.
                    velocityTracker.computeCurrentVelocity(1000);
                    listener.onFling(velocityTracker.getXVelocity(), velocityTracker.getYVelocity(), focusX, focusY);
                    listener.onDragEnd();
                }
                dragging = false;
                pointers = 0;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        // A tap that never leaves the slop and starts no pinch returns false.
        return dragging || scaleDetector.isInProgress();
    }
}
