package gesture;

import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * A short effect drawn over the surface where a fill was tapped, in view pixels.
 */
public interface TapEffect {
    /**
     * Starts the effect at a point in view pixels, in the fill colour.
     */
    void show(PointF point, int color);

    void stop();

    void draw(Canvas canvas);
}
