package drawing;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.animation.Interpolator;

/**
 * The view side of the coloring surface as the filler sees it: fitting, zooming, redraws, the tap
 * effect and whether touches are taken.
 */
public interface Zoomable {
    void fitContent(boolean animate);

    void requestRedraw();

    void stopTapEffectAsync();

    void showTapEffectAsync(PointF point, int color);

    /**
     * Moves the view to rect over duration with the interpolator; onEnd follows the move.
     */
    void animateToRect(RectF rect, long duration, Interpolator interpolator, Runnable onEnd);

    /**
     * The same move without animation.
     */
    void zoomToRect(RectF rect);

    RectF getBounds();

    void setInteractive(boolean interactive);
}
