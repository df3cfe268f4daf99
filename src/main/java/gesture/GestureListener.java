package gesture;

/**
 * Drag and pinch events from ScaleDetector, in view pixels.
 */
public interface GestureListener {
    void onDragStart();

    void onDragEnd();

    void onScaleStart();

    void onScaleEnd();

    /**
     * scaleRate is the factor's change per millisecond; timeDelta is milliseconds since the last
     * step, at least 1.
     */
    void onScale(float scaleFactor, float focusX, float focusY, float scaleRate, float timeDelta);

    void onDrag(float dx, float dy);

    void onFling(float velocityX, float velocityY, float focusX, float focusY);
}
