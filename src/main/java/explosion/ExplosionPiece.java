/*
 * Runs from 0 to 1 and draws a 12 by 12 grid of pixel samples from the bitmap as shrinking, fading
 * circles. Each circle starts at the centre of bound and flies out along its own random velocity,
 * while a gravity term pulls it down. The caller starts the animator and calls draw from the
 * container's own drawing. Each animation frame invalidates the container, so the next draw sees
 * the new animated value.
 */
package explosion;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import java.util.Random;

/**
 * A view's picture broken into dots of its colours that fly apart, fall and fade; the animator
 * redraws the container on each frame.
 */
public class ExplosionPiece extends ValueAnimator {
    public static final long DEFAULT_DURATION = 1000;
    private static final int GRID = 12;

    private final View container;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[][] dots;
    private final int[] colors;
    private final float size;

    public ExplosionPiece(View container, Bitmap bitmap, Rect bound) {
        this.container = container;
        setFloatValues(0f, 1f);
        setInterpolator(new AccelerateInterpolator(0.6f));
        Random random = new Random();
        // The radius is half a grid cell of bound's width, but never under 2 px; for example,
        // width 240 gives 240 / 12 / 2 = 10.
        size = Math.max(2f, bound.width() / (float) GRID / 2);
        dots = new float[GRID * GRID][];
        colors = new int[GRID * GRID];
        int n = 0;
        // The index n runs over i (columns) and j (rows), so colors[n] and dots[n] describe the
        // same dot. Vertical speed uses nextFloat() - 0.8, which lies between -0.8 and 0.2 of 1.5
        // times the height, so most dots start upward.
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                // Each sample is the top-left pixel of its cell. The integer division keeps x
                // below the bitmap width and y below its height.
                int x = bitmap.getWidth() * i / GRID, y = bitmap.getHeight() * j / GRID;
                colors[n] = bitmap.getPixel(x, y);
                // start x, start y, velocity x, velocity y
                dots[n++] = new float[]{bound.centerX(), bound.centerY(),
                        (random.nextFloat() - 0.5f) * bound.width() * 1.5f,
                        (random.nextFloat() - 0.8f) * bound.height() * 1.5f};
            }
        }
        addUpdateListener(animation -> this.container.invalidate());
    }

    public void draw(Canvas canvas) {
        // Before start() there is no animated value to read, so nothing is drawn.
        if (!isStarted()) return;
        float t = (Float) getAnimatedValue();
        for (int i = 0; i < dots.length; i++) {
            // Fully transparent samples are skipped, so empty parts of the bitmap leave no dots.
            if (Color.alpha(colors[i]) == 0) continue;
            float[] d = dots[i];
            paint.setColor(colors[i]);
            paint.setAlpha(Math.round(Color.alpha(colors[i]) * (1 - t)));
            // The position is start + velocity·t, plus a drop of 0.3 × container height × t². At t
            // = 0.5 a dot has covered half its velocity and fallen 7.5% of the height. Its alpha
            // is halved and its radius is 0.75 of size.
            canvas.drawCircle(d[0] + d[2] * t, d[1] + d[3] * t + container.getHeight() * 0.3f * t * t, size * (1 - t * 0.5f), paint);
        }
    }
}
