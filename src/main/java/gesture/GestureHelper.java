/*
 * show cancels any running ring and starts a 300 ms animator. On each frame the animator stores
 * the fraction and asks the surface to redraw, and the surface's draw pass then calls draw. stop
 * clears the point, so draw renders nothing until the next show.
 */
package gesture;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import drawing.Zoomable;

/**
 * The default tap effect: a ring in the fill colour that grows from the tap and fades out.
 */
public class GestureHelper implements TapEffect {
    private final Zoomable surface;
    private final float maxRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private PointF point;
    private float fraction;

    public GestureHelper(Context context, Zoomable surface) {
        this.surface = surface;
        float density = context.getResources().getDisplayMetrics().density;
        // The ring grows to 30 dp, converted to pixels once here.
        maxRadius = 30 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
    }

    @Override
    public void show(PointF point, int color) {
        // Only one ring runs at a time, and the old animator is cancelled before its reference is
        // replaced.
        stop();
        this.point = point;
        paint.setColor(color);
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(300);
        animator.addUpdateListener(a -> {
            fraction = (Float) a.getAnimatedValue();
            surface.requestRedraw();
        });
        animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        point = null;
        surface.requestRedraw();
    }

    @Override
    public void draw(Canvas canvas) {
        PointF p = point;
        // The point is read into a local first. The ring is skipped once it has finished growing,
        // because at fraction 1 it would be fully transparent anyway.
        if (p == null || fraction >= 1) return;
        int alpha = paint.getAlpha();
        // The ring fades as it grows; at fraction 0.25 the alpha is 191 and the radius is 7.5 dp.
        // The previous alpha is restored afterwards, so the colour set by show keeps its own
        // alpha.
        paint.setAlpha(Math.round(255 * (1 - fraction)));
        canvas.drawCircle(p.x, p.y, maxRadius * fraction, paint);
        paint.setAlpha(alpha);
    }
}
