/*
 * Renders a Drawable on a SurfaceView with pan and zoom, drawing on its own thread only when a
 * dirty flag is set. onLayout and the padding give a viewport, and updateBestFit fits the content
 * bounds into it and seeds transformMatrix. Gestures and animators edit transformMatrix.
 * updateMatrix then keeps the content over the viewport center, copies the result into drawMatrix
 * under a lock on holder, and tells the content callback. A drawable that implements
 * ContentCallback also gets drags, scales and taps in content coordinates, and can limit each
 * frame to a dirty rect. resume must run before pause, because pause joins the thread that resume
 * starts.
 */
package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.surface;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import drawing.Zoomable;

import gesture.GestureHelper;
import gesture.GestureListener;
import gesture.MatrixEvaluator;
import gesture.ScaleDetector;
import gesture.TapEffect;

import stats.FrameStats;

public class ColorSurface extends SurfaceView implements Runnable, SurfaceHolder.Callback, Zoomable {
    /**
     * Read on every pass of the render loop; volatile so that pause, running on another thread,
     * ends the loop.
     */
    public volatile boolean running;
    public Thread thread;
    public final SurfaceHolder holder;
    public final float density;
    public final float scaledDensity;
    public int backgroundColor;
    public Paint paint;
    public final ScaleDetector scaleDetector;
    public final GestureDetector gestureDetector;
    public TapEffect tapEffect;
    /**
     * Set to density * 12 in the constructor, so a density of 2.75 allows scales up to 33.
     */
    public final float maxScale;
    /**
     * Starts at 0.1 and is replaced by 80% of the best-fit scale in updateBestFit.
     */
    public float minScale = 0.1f;
    public Drawable content;
    /**
     * Maps the content bounds, centered, into the viewport; rebuilt on each layout or padding
     * change.
     */
    public Matrix bestFitMatrix;
    /**
     * Working matrix written by gestures and animators; updateMatrix copies it into drawMatrix
     * after clamping it.
     */
    public Matrix transformMatrix; // gesture
    /**
     * The only matrix the render thread reads; it is written and read under a lock on holder.
     */
    public Matrix drawMatrix;
    public Animator animator;
    /**
     * Static, so every instance shares one scratch array; its values hold only right after a
     * getValues call fills it.
     */
    public static final float[] matrixValues = new float[9];
    public ContentCallback contentCallback;
    /**
     * Set by markDirty and cleared by drawContent; the render loop draws only while it is true.
     */
    public boolean needsRedraw = true;
    public boolean interactive = true;
    public boolean debug = false;
    public boolean debugLayout = false;

    public final FrameStats frameStats = new FrameStats();

    public final GestureListener gestureListener = new GestureListener() {
        @Override
        public void onDragStart() {
            if (contentCallback != null) {
                contentCallback.onDragStart();
            }
        }

        @Override
        public void onDragEnd() {
            if (contentCallback != null) {
                contentCallback.onDragEnd();
            }
        }

        @Override
        public void onScaleStart() {
            if (contentCallback != null) {
                contentCallback.onScaleStart();
            }
        }

        @Override
        public void onScaleEnd() {
            if (contentCallback != null) {
                contentCallback.onScaleEnd();
            }
        }
        @Override
        public void onScale(float scaleFactor, float focusX, float focusY, float scaleRate, float timeDelta) {
            if (isEmpty()) return;

            transformMatrix.getValues(matrixValues);
            float postScale = scaleFactor;
            float curScale = (postScale * matrixValues[Matrix.MSCALE_X]);

            if (curScale > maxScale) {
                postScale = (maxScale / matrixValues[Matrix.MSCALE_X]);
            }

            if (curScale < minScale) {
                postScale = (minScale / matrixValues[Matrix.MSCALE_X]);
            }

            // When the scale already sits at a limit, postScale comes out as 1 and no update or
            // redraw is requested.
            if (postScale != 1) {
                transformMatrix.postScale(postScale, postScale, focusX, focusY);
                updateMatrix();
            }

        }

        @Override
        public void onDrag(float dx, float dy) {
            if (isEmpty()) return;
            // The drag is applied only while scaleDetector.isEmpty() returns false.
            if (scaleDetector.isEmpty()) return;

            if (transformMatrix != null) {
                transformMatrix.postTranslate(dx, dy);
                updateMatrix();
            }
        }

        @Override
        public void onFling(float velocityX, float velocityY, float focusX, float focusY) {
        }
    };

    public GestureDetector.OnGestureListener tapListener
            = new  GestureDetector.OnGestureListener() {

        @Override
        public void onLongPress(MotionEvent e) {
            if (isEmpty()) return;
            if (contentCallback != null) {
                // The touch is mapped back through the inverse of transformMatrix, so the callback
                // gets content coordinates.
                TouchPoint toTouchPoint = toContentPoint(e);
                if (toTouchPoint != null) {
                    contentCallback.onLongPress(toTouchPoint);
                }
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps before content and layout exist are reported as not handled.
            if (isEmpty()) return false;

            boolean handled = false;

            if (contentCallback != null) {
                TouchPoint toTouchPoint = toContentPoint(e);
                if (toTouchPoint != null) {
                    handled = contentCallback.onSingleTap(toTouchPoint);
                }
            }
            return handled;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
    };

    public final Rect layoutRect = new Rect();

    /**
     * Pixel insets taken off layoutRect to form the viewport that fitting, centering and
     * zoomToRect use.
     */
    public Rect padding = new Rect(40, 0, 40, 100);

    public ColorSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        density = displayMetrics.density;
        scaledDensity = displayMetrics.scaledDensity;
        // Both densities are read once here, so zoom limits and debug text sizes do not follow
        // later configuration changes.
        maxScale = density * 12;
        backgroundColor = Color.parseColor("#efefef");
        holder = getHolder();
        holder.addCallback(this);
        // The surface sits above the window, and the translucent format lets the surface keep an
        // alpha channel.
        setZOrderOnTop(true);
        setZOrderMediaOverlay(false);
        holder.setFormat(PixelFormat.TRANSLUCENT);
        scaleDetector = new ScaleDetector(context, gestureListener);
        gestureDetector = new GestureDetector(context, tapListener);
        tapEffect = new GestureHelper(getContext(), this);
    }

    /**
     * Rounds to two decimals for the debug overlay: 2.456 becomes round(245.6) = 246, then 2.46.
     */
    private float getScale() {
        float[] values = new float[9];
        transformMatrix.getValues(values);
        float value = values[Matrix.MSCALE_X];
        return Math.round(value * 100) / 100f;
    }

    /**
     * Returns null until layout gives a positive width. With layoutRect (0,0,1080,1920) and the
     * default padding, the result is (40,0,1040,1820).
     */
    private Rect getViewportRect() {
        // viewport
        if (layoutRect.width() <= 0) {
            return null;
        }
        Rect viewport = new Rect(layoutRect);
        viewport.left += padding.left;
        viewport.top += padding.top;
        viewport.right -= padding.right;
        viewport.bottom -= padding.bottom;
        return viewport;
    }

    /**
     * Maps the whole layout rect through the inverse transform, giving the region of content
     * coordinates now on screen.
     */
    private RectF getVisibleRect() {
        Matrix invertMatrix = new Matrix();
        transformMatrix.invert(invertMatrix);
        RectF visibleRect = new RectF(layoutRect);
        invertMatrix.mapRect(visibleRect);
        return visibleRect;
    }

    private void stopTapEffect() {
        if (tapEffect != null) {
            tapEffect.stop();
        }
    }

    private void showTapEffect(PointF point, int color) {
        if (tapEffect != null) {
            tapEffect.show(point, color);
        }
    }

    /**
     * Implemented by the drawable itself; setDrawable calls attachTo so the drawable can drive
     * this surface through Zoomable.
     */
    public interface ContentCallback {
        void attachTo(Zoomable zoomable);

        void updateTransform(Matrix matrix, RectF visibleRect, boolean isFullScale);

        void setBestFit(Matrix bestFitMatrix);

        boolean onSingleTap(TouchPoint e);

        void onLongPress(TouchPoint e);

        void onDragStart();

        void onDragEnd();

        void onScaleStart();

        void onScaleEnd();

        void onResume();

        void onPause();

        void onAnimationStart();

        void onAnimationFinished();

        Rect getDirtyRect();
    }

    /**
     * Pairs the raw event with its point in content coordinates.
     */
    public static class TouchPoint {
        public MotionEvent event;
        public PointF point;

        public TouchPoint(MotionEvent event, PointF point) {
            this.event = event;
            this.point = point;
        }
    }

    /**
     * Notifies the callback first, then stops the loop. It retries join after each interrupt until
     * the render thread has exited. Calling it without a prior resume leaves thread null, and join
     * then throws.
     */
    public void pause() {
        if (contentCallback != null) {
            contentCallback.onPause();
        }
        running = false;
        while (true) {
            try {
                thread.join();
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        thread = null;
    }

    public final void markDirty() {
        needsRedraw = true;
    }
    /**
     * running and the dirty flag are set before the thread starts, so the first pass of the loop
     * draws a frame. Any failure to start the thread is swallowed.
     */
    public void resume() {
        if (contentCallback != null) {
            contentCallback.onResume();
        }
        running = true;
        requestRedraw();
        thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        try {
            thread.start();
        }
        catch(Throwable ignored) {}
    }


    /**
     * Main-thread handler that tap-effect calls and animateToRect completion runnables are posted
     * to.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public ValueAnimator.AnimatorUpdateListener animationUpdateListener =
            new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Copies the interpolated value rather than holding the evaluator's object,
                    // then republishes it through updateMatrix.
                    Matrix m = (Matrix) animation.getAnimatedValue();
                    transformMatrix = new Matrix(m);
                    updateMatrix();
                }
            };

    /**
     * Shared listener. Only a normal end runs updateMatrix again; a cancel just reports that the
     * animation finished.
     */
    public Animator.AnimatorListener animationListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            if (contentCallback != null) {
                contentCallback.onAnimationStart();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (contentCallback != null) {
                contentCallback.onAnimationFinished();
            }
            updateMatrix();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            if (contentCallback != null) {
                contentCallback.onAnimationFinished();
            }
        }
    };

    /**
     * For example, content of 1000x2000 in viewport (40,0,1040,1820) scales by min(1.0, 0.91) =
     * 0.91 and is centered at x 85. That gives minScale = 0.728. transformMatrix is seeded only
     * when it is null, so a later layout keeps the user's zoom.
     */
    public final void updateBestFit() {
        Rect viewport = getViewportRect();
        if (viewport == null) return;

        Drawable drawable = content;
        if (drawable == null) return;

        Rect contentRect = drawable.getBounds();

        Matrix m = new Matrix();
        m.setRectToRect(new RectF(contentRect), new RectF(viewport), Matrix.ScaleToFit.CENTER);
        bestFitMatrix = m;

        float[] matrixValue = matrixValues;
        m.getValues(matrixValue);

        // minScale is taken from the best-fit scale so the content cannot shrink much below its
        // fitted size.
        minScale = matrixValue[Matrix.MSCALE_X] * 0.8f;

        if (contentCallback != null) {
            contentCallback.setBestFit(bestFitMatrix);
        }

        if (transformMatrix == null) {
            transformMatrix = new Matrix(bestFitMatrix);
            updateMatrix();
        }
    }

    /**
     * Returns early until both matrices exist and layout has happened.
     */
    public final void updateMatrix() {
        if (bestFitMatrix == null) return;
        if (transformMatrix == null) return;

        Rect viewport = getViewportRect();

        if (viewport == null) return;

        // Relies on content being set, which updateBestFit required before it created
        // bestFitMatrix.
        RectF contentRectF = new RectF(content.getBounds());

        transformMatrix.mapRect(contentRectF);

        /**
         *  make sure there's always something showing: ex: image's center is not in the view port.
         */
        float dx = 0, dy = 0;

        // If the viewport center is at x 540 and the mapped left edge is at 700, dx = -160 pulls
        // that edge back onto the center. Each axis is corrected by at most one shift.
        if (contentRectF.left > viewport.centerX()) {
            dx = viewport.centerX() - contentRectF.left;
        }

        if (contentRectF.right < viewport.centerX()) {
            dx = viewport.centerX() - contentRectF.right;
        }

        if (contentRectF.top > viewport.centerY()) {
            dy = viewport.centerY() - contentRectF.top;
        }

        if (contentRectF.bottom < viewport.centerY()) {
            dy = viewport.centerY() - contentRectF.bottom;
        }

        if (dx != 0 || dy != 0) {
            transformMatrix.postTranslate(dx, dy);
        }

        // drawMatrix is reused rather than reallocated on each update. The render thread reads
        // this same object in drawContent, under the same lock on holder.
        synchronized (holder) {
            if (drawMatrix == null) {
                drawMatrix = new Matrix(transformMatrix);
            } else {
                drawMatrix.set(transformMatrix);
            }
        }

        if (contentCallback != null) {

            // isFullScale means the scale exceeds 99% of maxScale; with maxScale 33 that is any
            // scale above 32.67.
            drawMatrix.getValues(matrixValues);
            float scale = matrixValues[Matrix.MSCALE_X] / maxScale;
            boolean isFullScale = scale > 0.99f;
            // Hands over the same drawMatrix object the render thread draws with.
            contentCallback.updateTransform(drawMatrix, getVisibleRect(), isFullScale);
        }

        // Only sets the dirty flag; the render thread draws the change on its next pass.
        requestRedraw();
    }

    /**
     * Does nothing while another animation runs. Without animation it jumps to bestFitMatrix; with
     * animation it interpolates from the current drawMatrix over 400 ms.
     */
    @Override
    public void fitContent(boolean animate) {
        if (this.animator != null && this.animator.isRunning()) {
            return;
        }

        if (!animate) {
            transformMatrix = new Matrix(bestFitMatrix);
            updateMatrix();
            return;
        }

        ValueAnimator animator = ValueAnimator.ofObject(
                new MatrixEvaluator(),
                new Matrix(drawMatrix),
                new Matrix(bestFitMatrix)
        );
        animator.setDuration(400);
        animator.addUpdateListener(animationUpdateListener);
        animator.addListener(animationListener);
        animator.start();

        this.animator = animator;
    }

    /**
     * cancel fires onAnimationCancel on any animationListener attached, which reports the
     * animation as finished. The field is cleared only if the animator was running.
     */
    public final void cancelAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void requestRedraw() {
        markDirty();
    }

    @Override
    public void stopTapEffectAsync() {
        if (tapEffect != null) {
            handler.post(this::stopTapEffect);
        }
    }


    /**
     * Unlike fitContent and zoomToRect, this cancels a running animation instead of yielding to
     * it. The whole content bounds are fitted into rect, which is in screen coordinates. The
     * runnable is posted to the main thread when the animation ends. animationListener is not
     * attached, so the callback gets no start or finish call.
     */
    @Override
    public void animateToRect(RectF rect,
                              long duration,
                              Interpolator interpolator,
                              Runnable runnable) {
        if (rect == null) return;
        if (content == null) return;

        // Cancelling first lets the new animation start from the drawMatrix the user last saw.
        cancelAnimation();

        Matrix m = new Matrix();

        m.setRectToRect(new RectF(content.getBounds()), rect, Matrix.ScaleToFit.CENTER);

        ValueAnimator animator = ValueAnimator.ofObject(
                new MatrixEvaluator(),
                new Matrix(drawMatrix),
                m
        );

        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }

        animator.setDuration(duration);
        animator.addUpdateListener(animationUpdateListener);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (runnable != null) {
                    handler.post(runnable);
                }
            }
        });
        animator.start();


        this.animator = animator;
    }

    @Override
    public void showTapEffectAsync(PointF point, int color) {
        if (tapEffect != null) {
            handler.post(() -> showTapEffect(point, color));
        }
    }

    /**
     * rect is in content coordinates and is fitted into the viewport. Fitting a rect 20 wide into
     * a viewport 1000 wide gives scale 50. Above maxScale 33 it is scaled by 0.66 about the
     * viewport center, so the target stays centered.
     */
    @Override
    public void zoomToRect(RectF rect) {
        Animator au = animator;
        if (au != null && au.isRunning()) {
            return;
        }
        if (transformMatrix == null) return;

        RectF visibleRect = getVisibleRect();
        // Decides between one direct move and a two-stage zoom out and in.
        boolean contains = visibleRect.contains(rect);

        RectF toRect = new RectF(getViewportRect());

        Matrix m = new Matrix();
        m.setRectToRect(rect, toRect, Matrix.ScaleToFit.CENTER);

        float[] floats = matrixValues;
        m.getValues(floats);

        if (floats[Matrix.MSCALE_X] > maxScale) {
            float diff = maxScale / floats[Matrix.MSCALE_X];
            m.postScale(diff, diff, toRect.centerX(), toRect.centerY());
        }

        if (contains) {
            // The direct path has no animationListener, so the callback gets no start or finish
            // notice for it.
            ValueAnimator updateTransformAnimation = ValueAnimator.ofObject(
                    new MatrixEvaluator(),
                    new Matrix(drawMatrix),
                    new Matrix(m)
            );
            updateTransformAnimation.setDuration(500);
            updateTransformAnimation.addUpdateListener(animationUpdateListener);
            updateTransformAnimation.start();
            this.animator = updateTransformAnimation;
        } else {
            // zoom out to show both the current view and the target, then zoom in on the target
            RectF unionRect = unionWithVisible(rect);

            // The first stage fits the union of the view and the target into the viewport, with no
            // cap on scale.
            Matrix subAnimation1Matrix = new Matrix();
            subAnimation1Matrix.setRectToRect(unionRect, toRect, Matrix.ScaleToFit.CENTER);

            ValueAnimator subAnimation1 = ValueAnimator.ofObject(
                    new MatrixEvaluator(),
                    new Matrix(drawMatrix),
                    new Matrix(subAnimation1Matrix)
            );

            subAnimation1.setDuration(400);
            subAnimation1.setInterpolator(new DecelerateInterpolator());
            subAnimation1.addUpdateListener(animationUpdateListener);
            subAnimation1.addListener(animationListener);

            ValueAnimator subAnimation2 = ValueAnimator.ofObject(
                    new MatrixEvaluator(),
                    new Matrix(subAnimation1Matrix),
                    new Matrix(m)
            );
            subAnimation2.setDuration(500);
            subAnimation2.addUpdateListener(animationUpdateListener);

            // Holds the zoomed-out view for 200 ms before zooming in.
            subAnimation2.setStartDelay(200);

            AnimatorSet animationSet = new AnimatorSet();
            animationSet.addListener(animationListener);
            animationSet.playSequentially(subAnimation1, subAnimation2);
            animationSet.start();

            this.animator = animationSet;
        }
    }

    /**
     * Smallest rect holding both. For example, visible (0,0,100,100) and rect (150,20,200,60) give
     * (0,0,200,100).
     */
    public final RectF unionWithVisible(RectF rect) {
        RectF visibleRect = getVisibleRect();
        return new RectF(
                Math.min(visibleRect.left, rect.left),
                Math.min(visibleRect.top, rect.top),
                Math.max(visibleRect.right, rect.right),
                Math.max(visibleRect.bottom, rect.bottom)
        );
    }

    @Override
    public RectF getBounds() {
        if (layoutRect == null) return null;
        return new RectF(layoutRect);
    }

    /**
     * Content bounds in screen coordinates as last published; requires updateMatrix to have
     * created drawMatrix.
     */
    public RectF getContentBounds() {
        if (content == null) return null;
        RectF rect = new RectF(content.getBounds());
        drawMatrix.mapRect(rect);
        return rect;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // layoutRect takes the coordinates passed to onLayout, and the best fit is then recomputed
        // from them.
        layoutRect.set(left, top, right, bottom);

        updateBestFit();
        requestRedraw();
    }

    /**
     * Touches are ignored while not interactive or before content and layout exist.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interactive) {
            return false;
        }
        if (isEmpty()) return false;
        boolean handled = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ViewParent parent = getParent();
            if (parent != null) {
                // Stops a scrolling parent from taking over the gesture once it begins.
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }

        if (scaleDetector != null) {
            scaleDetector.isEmpty();
            // Each event goes to both detectors; it counts as handled if either one consumes it.
            scaleDetector.update();
            if (scaleDetector.onTouchEvent(event)) {
                handled = true;
            }
        }

        if (gestureDetector != null) {
            if (gestureDetector.onTouchEvent(event)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Loops without pausing until running is cleared. A pass draws only once bestFitMatrix exists,
     * the surface is valid, and a redraw is pending. Debug mode times each drawFrame for the
     * overlay's frame count.
     */
    @Override
    public void run() {
        while (running) {
            if (bestFitMatrix == null) continue;
            if (holder.getSurface().isValid() && needsRedraw) {
                if (debug) {
                    Long begin = System.currentTimeMillis();
                    drawFrame();
                    Long end = System.currentTimeMillis();
                    frameStats.recordFrame(end - begin);
                    frameStats.endFrame();
                } else {
                    drawFrame();
                }
            }
        }
    }

    public void setBgColor(int color) {
        backgroundColor = color;
        requestRedraw();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setDebugLayout(boolean debugLayout) {
        this.debugLayout = debugLayout;
    }



    public void setDrawable(Drawable drawable) {
        this.content = drawable;
        // A drawable that implements ContentCallback becomes the callback and is attached before
        // the best fit is computed.
        if (drawable instanceof ContentCallback) {
            this.contentCallback = (ContentCallback) drawable;
            this.contentCallback.attachTo(this);
        }
        updateBestFit();
        requestRedraw();
    }


    @Override
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Copies the rect, so later edits to the caller's object have no effect. The best fit changes,
     * but an existing transformMatrix is left as it is.
     */
    public void setPadding(Rect padding) {
        this.padding = new Rect(padding);
        updateBestFit();
    }

    public void setTapEffect(TapEffect tapEffect) {
        this.tapEffect = tapEffect;
    }

    /**
     * Draws at once on the calling thread, without waiting for the dirty flag.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        drawFrame();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        drawFrame();
    }

    /**
     * Only stops the animation; the render loop skips drawing while the surface is invalid.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cancelAnimation();
    }

    /**
     * Empty means no content or no layout width; gestures, taps and drags are ignored in that
     * state.
     */
    public final boolean isEmpty() {
        if (content == null || layoutRect.width() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * A null dirty rect locks the whole surface. Drawing holds the holder lock that updateMatrix
     * takes to write drawMatrix, so a frame never sees a half-copied matrix. Errors are printed,
     * and a canvas that was locked is always posted.
     */
    public final void drawFrame() {
        Canvas canvas = null;

        try {
            Rect dirty = null;
            if (contentCallback != null) {
                dirty = contentCallback.getDirtyRect();
            }
            canvas = holder.lockCanvas(dirty);
            synchronized (holder) {
                drawContent(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception ignored) {
                }
            }
        }
    }



    public final void drawContent(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        // Clearing the flag before drawing means a markDirty during this frame causes another
        // frame.
        needsRedraw = false;
        if (drawMatrix == null) return;

        canvas.save();
        // setMatrix replaces the canvas matrix instead of combining with it, so content is drawn
        // straight in zoomed screen space.
        canvas.setMatrix(drawMatrix);

        if (content != null) {
            content.draw(canvas);
        }

        canvas.restore();

        // Drawn after restore, so the tap effect stays in screen coordinates and ignores zoom.
        if (tapEffect != null) {
            tapEffect.draw(canvas);
        }

        if (debug) {
            drawDebugOverlay(canvas);
        }
    }

    /**
     * Prints the frame count, rounded scale and density in red, 100 dp from the top. With
     * debugLayout it also outlines the layout rect in red and the viewport in yellow. The yellow
     * crosshair marks the center that updateMatrix keeps the content over.
     */
    public final void drawDebugOverlay(Canvas canvas) {
        if (layoutRect == null) return;
        if (paint == null) {
            paint = new Paint();
        }
        String fps = "Frame:" + frameStats.frameCount + " ,scale:" + getScale() + " ,dpi=" + density;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        paint.setTextSize(16 * scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(fps, layoutRect.width() / 2f, 100 * density, paint);

        if (debugLayout) {
            paint.setStrokeWidth(density);
            paint.setStyle(Paint.Style.STROKE);
            Rect viewport = new Rect(layoutRect);
            // Inset by one stroke width so the outline stays inside the rect.
            viewport.inset(Math.round(density), Math.round(density));
            canvas.drawRect(viewport, paint);

            viewport = getViewportRect();
            if (viewport == null) return;
            viewport.inset(Math.round(density), Math.round(density));
            paint.setColor(Color.YELLOW);
            canvas.drawRect(viewport, paint);
            canvas.drawLine(viewport.left, viewport.centerY(), viewport.right, viewport.centerY(), paint);
            canvas.drawLine(viewport.centerX(), viewport.top, viewport.centerX(), viewport.bottom, paint);
        }
    }

    /**
     * Uses the inverse of transformMatrix. With scale 2 and translation (100,50), a touch at
     * (300,250) maps to ((300-100)/2, (250-50)/2) = (100,100).
     */
    public final TouchPoint toContentPoint(MotionEvent event) {
        if (transformMatrix == null) return null;
        if (event == null) return null;

        float[] pts = new float[] {event.getX(), event.getY()};

        Matrix m = new Matrix();
        transformMatrix.invert(m);
        m.mapPoints(pts);

        PointF contentPoint = new PointF(pts[0], pts[1]);

        return new TouchPoint(event, contentPoint);
    }
}
