/*
 * Runs a paint-by-number picture. It loads area paths and their number groups from an SVG palette,
 * scales them into a view box, and paints them onto a canvas supplied by a zoomable surface. Taps,
 * long presses, transform updates and control calls move onto a dedicated HandlerThread, where
 * fills, group selection, replay and saving run; listener callbacks are posted back to the main
 * looper. Everything draw reads (numberPath, filledGroups, reveal, replayAreas) is swapped or
 * changed under the instance lock. Saves are debounced and compare a fill counter with the last
 * saved count, so they do work only after a fill or a clear.
 */
package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.surface.ColorSurface;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.svg.SvgElement;

import java.util.ArrayList;
import java.util.HashMap;

import drawing.FillerBase;
import drawing.HintOverlay;
import drawing.PathCommand;
import drawing.PathSegment;
import drawing.Zoomable;
import image.Palette;
import trace.TraceSection;

/**
 * Surface callbacks arrive on the surface's threads; the ones that change game state post
 * themselves onto fillerThread, and draw reads shared state under the instance lock.
 */
public class ColorFiller extends FillerBase implements ColorSurface.ContentCallback {
    private static final int FPS = 60;
    /**
     * Integer division gives 16 ms, which is used both as the transform throttle and as the replay
     * step.
     */
    private static final int FRAME_INTERVAL_MS = 1000 / FPS;
    /**
     * Delay in milliseconds before the next group is auto-selected after the current one
     * completes.
     */
    private static final int SELECT_DELAY = 400;

    /**
     * Brush size in dp; getBrushRadius turns it into a content-space hit radius.
     */
    private static final int BRUSH_SIZE = 15;
    /**
     * Hint stroke width in dp at best-fit zoom; see onBestFitMatrixLoaded.
     */
    private static final int HINT_SIZE = 3;

    public enum Mode {
        game, replay
    }

    /**
     * Immutable snapshot of one group, sent to the listener with onProgressList; the constructor
     * takes number before color.
     */
    public static class GroupInfo {
        public final int color;
        public final int number;
        public final int filledCount;
        public final int areaCount;

        public GroupInfo(int number, int color, int filledCount, int areaCount) {
            this.color = color;
            this.filledCount = filledCount;
            this.areaCount = areaCount;
            this.number = number;
        }
    }

    public static class Lock{
    }

    /**
     * Holds a running fill reveal: remaining is the part of the area still masked, and center is
     * the tap point in content coordinates that the uncovering circle grows from.
     */
    public static class RevealState {
        public Path remaining;
        public PointF center;

        public RevealState(Path source, PathSegment area, PointF tapPoint) {
            remaining = source;
            center = tapPoint;
        }
    }

    public final Lock lock = new Lock();
    /**
     * Posts tasks onto the main looper for runOnMainThread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Mode mode = Mode.game;
    /**
     * Kept as one Runnable instance so scheduleIdleSave can remove a pending idle save before
     * posting a new one.
     */
    public final Runnable saveTask = this::saveProgress;
    public final Palette svgData;
    public final Palette numberSvgData;
    /**
     * Target rectangle, in drawing coordinates, that the SVG content is scaled into.
     */
    public final Rect viewBox;
    /**
     * Screen-space rectangle touched by the last fill, handed to the surface by getDirtyRect; a
     * transform change or the end of the reveal sets it back to null.
     */
    public Rect dirtyRect;

    /**
     * Ratio of viewBox width to SVG width; used to scale area bounds and to decide whether paths
     * need transforming.
     */
    public final float scaleFactor;
    public final Matrix scaleMatrix = new Matrix();
    /**
     * X scale of the surface's best-fit matrix, written by setBestFit.
     */
    public float bestFitScale = 1f;
    /**
     * X scale of the last matrix applied by applyMatrix.
     */
    public float currentScale = 0.1f;
    /**
     * Content bounds from the last applied transform, widened; updateLinePath draws number lines
     * only for areas inside it.
     */
    public RectF visibleRect = new RectF();
    public final float density;
    public final float scaledDensity;

    public final TraceSection profiler = new TraceSection("Filler", "draw");

    /**
     * Rectangle covering viewBox, painted white as the background of every frame.
     */
    public final Path clipPath;
    /**
     * Outline strokes plus a border frame; innerLines holds the outline strokes alone, for the
     * save bitmap.
     */
    public Path outlinePath;
    public Path numberPath;
    public Path innerLines;

    public ValueAnimator revealAnimator;
    public RevealState reveal;
    /**
     * Runs on every animator frame. Each step subtracts the circle from the previous remainder
     * rather than from the full area; since the radius only grows, the result is the same.
     */
    public final ValueAnimator.AnimatorUpdateListener revealUpdateListener = animation -> {
        if (reveal == null) return;
        float radius = (Float) animation.getAnimatedValue();
        // A copy is cut and then swapped in under the lock, so draw never reads a path that is
        // being changed.
        Path newRemaining = new Path(reveal.remaining);
        Path circle = new Path();
        circle.addCircle(reveal.center.x, reveal.center.y, radius, Path.Direction.CCW);
        newRemaining.op(circle, Path.Op.DIFFERENCE);
        synchronized (this) {
            reveal.remaining = newRemaining;
        }
        invalidateSurface();
    };
    /**
     * Clearing reveal lets the next frame show the area in its group colour through filledGroups.
     * end() on a running animator also fires this callback.
     */
    public final Animator.AnimatorListener revealEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
            synchronized (ColorFiller.this) {
                dirtyRect = null;
                reveal = null;
            }
            invalidateSurface();
        }
    };

    public final Paint fillPaint;
    public final Paint outlinePaint;
    public final Paint numberPaint;

    /**
     * Every area in SVG order; areasById is used to restore saved ids.
     */
    public ArrayList<PathSegment> areas;
    public HashMap<String, PathSegment> areasById;

    /**
     * Groups in the order each number first appears in the SVG; groupsByNumber is looked up with
     * an area's number to find its group.
     */
    public ArrayList<PathCommand> groups;
    public SparseArray<PathCommand> groupsByNumber;
    /**
     * Groups with at least one filled area, each listed once in the order it got its first fill;
     * draw paints each group's fillPath.
     */
    public final ArrayList<PathCommand> filledGroups;

    /**
     * Group that taps fill into; set to null when it completes. selectedGroup keeps the last
     * requested group and is where selectNextGroup starts its search.
     */
    public PathCommand currentGroup;
    public PathCommand selectedGroup;
    /**
     * Filled areas in fill order; this order drives replay and the saved id list.
     */
    public final ArrayList<PathSegment> filledAreas;
    public final HintOverlay hintOverlay;
    /**
     * Area that selectCurrentNumber last zoomed to, used to report a repeated hint.
     */
    public PathSegment lastArea;

    public Zoomable surface;
    /**
     * Both become null in doDestroy, which turns runOnFillerThread and postDelayedOnFiller into
     * no-ops.
     */
    public HandlerThread fillerThread;
    public Handler fillerHandler;

    public boolean longPressEnabled = true;

    public boolean profiling = false;
    /**
     * Increased by each fill and each clear; saveProgress skips work while savedFillCount has
     * caught up with it.
     */
    public int fillCount = 0;

    /**
     * Created on first save at viewBox size and redrawn by each later save.
     */
    public Bitmap saveBitmap = null;
    public Canvas saveCanvas = null;
    public int savedFillCount = 0;

    /**
     * Replay cursor: playIndex indexes filledAreas, and playing gates the self-reposting
     * playNextArea.
     */
    public boolean playing = false;
    public int playIndex = 0;
    public ArrayList<PathSegment> replayAreas;

    public FillerListener listener = new FillerListenerAdapter();
    public boolean autoSelectNext = true;
    /**
     * Set while an applyMatrix is pending, so at most one is scheduled per frame interval;
     * lastMatrix always holds the newest matrix for mapping dirty rects.
     */
    public boolean matrixPending = false;
    public boolean showAllLines = false;
    public final Matrix lastMatrix = new Matrix();

    /**
     * Debounce flag and type for scheduleSave; saveProgress clears the flag.
     */
    public boolean saveScheduled = false;
    public int saveType = 0;

    /**
     * Builds all geometry on the calling thread and starts fillerThread. viewBox, scaleFactor and
     * scaleMatrix must be set before buildOutline and loadAreas, which transform paths with
     * scaleMatrix. loadAreas must run before updateLinePath, which iterates the areas. Throws
     * FillerException when the areas group or a number path is missing.
     */
    public ColorFiller(Context context, Palette primary, Palette numbers,
                       ArrayList<String> savedAreaIds, Rect screenBounds) throws FillerException {
        this.svgData = primary;
        this.numberSvgData = numbers;

        // Without explicit screen bounds, the SVG viewBox is halved until it is small enough.
        viewBox = screenBounds != null ? screenBounds : scaleViewBox(primary.viewBox);

        // Example: a 4000-wide SVG halved twice to 1000 gives 0.25; with screen bounds it is the
        // screen width over the SVG width.
        scaleFactor = viewBox.width() * 1.0f / primary.viewBox.width();
        // CENTER keeps the aspect ratio, so content is centred in viewBox when the proportions
        // differ.
        scaleMatrix.setRectToRect(new RectF(primary.viewBox), new RectF(viewBox),
                Matrix.ScaleToFit.CENTER);
        setBounds(viewBox);

        fillerThread = new HandlerThread("filler-thread");
        fillerThread.start();
        fillerHandler = new Handler(fillerThread.getLooper());

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        scaledDensity = metrics.scaledDensity;

        clipPath = new Path();
        clipPath.addRect(new RectF(viewBox), Path.Direction.CCW);

        fillPaint = new Paint();
        fillPaint.setColor(Color.BLACK);

        outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setDither(true);
        outlinePaint.setFilterBitmap(true);
        outlinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        numberPaint = new Paint();
        numberPaint.setColor(Color.BLACK);
        numberPaint.setAntiAlias(true);

        // Order matters: loadAreas fills areas and groups, which updateLinePath reads.
        buildOutline();
        loadAreas();
        updateLinePath();

        filledAreas = new ArrayList<>();
        filledGroups = new ArrayList<>();
        // Restored ids are marked filled in saved order, so replay and the next save keep that
        // order. Ids missing from the current SVG are skipped. fillCount stays 0, so no save
        // happens until the next fill.
        if (savedAreaIds != null && savedAreaIds.size() > 0) {
            for (String id : savedAreaIds) {
                PathSegment area = areasById.get(id);
                if (area == null) continue;

                area.setFilled(true);

                filledAreas.add(area);

                PathCommand group = groupsByNumber.get(area.number);
                if (group != null) {
                    group.addFilled(area);
                }

                if (!filledGroups.contains(group)) {
                    filledGroups.add(group);
                }
            }
        }
        hintOverlay = new HintOverlay(16);
    }

    private void setSurfaceInteractive(boolean enable) {
        if (surface != null) {
            surface.fitContent(enable);
        }
    }

    /**
     * Runs setSurfaceInteractive on fillerThread, or inline when already on it.
     */
    public final void setSurfaceInteractiveAsync(boolean enable) {
        runOnFillerThread(() -> setSurfaceInteractive(enable));
    }

    /**
     * A null listener becomes the no-op adapter, so notify methods never test for null. The new
     * listener gets the current progress list, and the next open group is selected.
     */
    public void setListener(FillerListener listener) {
        if (listener == null) {
            this.listener = new FillerListenerAdapter();
        } else {
            this.listener = listener;
        }

        notifyProgressAndGroups();
        selectNextGroup();
    }

    /**
     * Group infos and progress are read on the calling thread before posting, so the listener sees
     * the values as they were at the call.
     */
    public void notifyProgressAndGroups() {
        final ArrayList<GroupInfo> infos = getGroupInfos();
        final float progress = getProgress();
        runOnMainThread(() -> notifyGroupsUpdated(infos, progress));
    }

    /**
     * Each notify wrapper calls the listener directly; callers reach them through runOnMainThread
     * so the listener runs on the main looper.
     */
    private void notifyPlayStarted() {
        this.listener.onPlaybackStart();
    }

    private void notifyPlayFinished() {
        this.listener.onPlaybackEnd();
    }

    private void notifyReplayPrepared() {
        this.listener.onReplayStart();
    }

    private void notifyReplayStopped() {
        this.listener.onReplayEnd();
    }

    private void notifyGroupComplete(int groupNo) {
        this.listener.onGroupComplete(groupNo);
    }

    private void notifyAllComplete() {
        this.listener.onAllDone();
    }

    private void notifyGroupSelected(int groupNo) {
        this.listener.onSelectNumber(groupNo);
    }

    private void notifyGroupChanged() {
        this.listener.onGroupChanged();
    }

    private void notifyFillMiss() {
        this.listener.onTapResult(FillerListener.TapResult.miss);
    }

    private void notifyFillCurrentGroupDone() {
        this.listener.onTapResult(FillerListener.TapResult.currentNumberAllDone);
    }

    private void notifyFillProgress(int groupNo, int areaCount, float progress,
                                    float totalProgress) {
        this.listener.onFillSuccess(groupNo, areaCount, progress, totalProgress);
    }

    private void notifySelectNoNumber() {
        this.listener.onHintFailed(FillerListener.HintFailReason.noNumberSelected);
    }

    private void notifySelectCurrentGroupDone() {
        this.listener.onHintFailed(FillerListener.HintFailReason.currentNumberAllDone);
    }

    private void notifySelectUnexpected() {
        this.listener.onHintFailed(FillerListener.HintFailReason.unexpected);
    }

    private void notifySelectDuplicate() {
        this.listener.onHintFailed(FillerListener.HintFailReason.duplicate);
    }

    private void notifySelectNumber(int number) {
        this.listener.onHintSuccess(number);
    }

    private void notifyNoNumberSelected() {
        this.listener.onTapResult(FillerListener.TapResult.noNumberSelected);
    }

    private void notifyGroupsUpdated(ArrayList<GroupInfo> infos, float progress) {
        this.listener.onProgressList(infos, progress);
    }

    private void notifySaveError(Throwable e) {
        this.listener.onError(e);
    }

    /**
     * saveBitmap is read when the posted task runs, and the same bitmap is redrawn by each save.
     */
    private void notifySaveResult(int saveType, ArrayList<String> ids, float progress) {
        this.listener.onData(saveType, ids, saveBitmap, progress);
    }

    /**
     * The 500 ms delay lets work already queued on fillerThread, and posts due sooner, run before
     * teardown.
     */
    public final void scheduleDestroy() {
        postDelayedOnFiller(this::doDestroy, 500);
    }

    @Override
    public void onPause() {
        runOnFillerThread(this::saveProgress);
    }

    @Override
    public void onResume() {
    }

    private void notifyScaleChanged(boolean interactive) {
        this.listener.onScaleChanged(bestFitScale, currentScale, interactive);
    }

    @Override
    public void onDragStart() {
        // Anti-aliasing is off while the content moves.
        outlinePaint.setAntiAlias(false);
    }

    /**
     * Same as a drag: outlines draw without anti-aliasing while scaling.
     */
    @Override
    public void onScaleStart() {
        outlinePaint.setAntiAlias(false);
    }

    @Override
    public void onScaleEnd() {
        outlinePaint.setAntiAlias(true);
        invalidateSurface();
    }

    @Override
    public void onDragEnd() {
        outlinePaint.setAntiAlias(true);
        invalidateSurface();
    }

    @Override
    public void onAnimationStart() {
        outlinePaint.setAntiAlias(false);
    }

    @Override
    public void onAnimationFinished() {
        outlinePaint.setAntiAlias(true);
        invalidateSurface();
    }

    /**
     * Runs on the filler thread once the best-fit scale is known. Recomputes the
     * minimum label size and the hint stroke width, then rebuilds the number path.
     */
    public final void onBestFitMatrixLoaded() {
        // Example: scaledDensity 2 and bestFitScale 0.5 give 28.4 content units, which is 7.1 sp
        // on screen at best fit.
        final float minSize = 7.1f * scaledDensity / bestFitScale;
        // Held while the areas change so draw on another thread does not see a partial update.
        synchronized (this) {
            for (PathSegment area : areas) {
                area.setMinSize(minSize);
            }
        }

        // Example: density 3 and bestFitScale 0.5 give 18 content units, which is 9 px at best
        // fit.
        final float hintStroke = (float) HINT_SIZE * density / bestFitScale;
        hintOverlay.setWidth(hintStroke);
        // Rebuilds the number lines with the new per-area minimum size.
        updateLinePath();
    }

    /**
     * Copies the matrix before reading so the caller may reuse it. bestFitScale is written on the
     * calling thread; the dependent recalculation moves to fillerThread.
     */
    @Override
    public void setBestFit(Matrix matrix) {
        final Matrix copy = new Matrix(matrix);
        final float[] values = new float[9];
        copy.getValues(values);
        bestFitScale = values[Matrix.MSCALE_X];
        runOnFillerThread(this::onBestFitMatrixLoaded);
    }

    /**
     * Runs on fillerThread one frame after updateTransform; clearing matrixPending first lets the
     * next transform schedule again.
     */
    public final void applyMatrix(Matrix matrix, RectF bounds) {
        matrixPending = false;
        final float[] values = new float[9];
        matrix.getValues(values);
        currentScale = values[Matrix.MSCALE_X];
        // visibleRect shares the bounds object, widened by 100 times currentScale on each side; at
        // scale 2 that is 200 units.
        visibleRect = bounds;
        bounds.inset(-100 * currentScale, -100 * currentScale);
        updateLinePath();
        invalidateSurface();

        // Reports zoomed when the scale exceeds 1.2 times best fit; with best fit 0.5, any scale
        // above 0.6.
        final boolean zoomed = currentScale > bestFitScale * 1.2f;
        runOnMainThread(() -> notifyScaleChanged(zoomed));
    }

    @Override
    public void updateTransform(Matrix matrix, RectF bounds, boolean isFullScale) {
        // A moved view makes the screen-space dirty rect stale.
        dirtyRect = null;
        lastMatrix.set(matrix);
        if (matrixPending) return;
        showAllLines = isFullScale;
        matrixPending = true;
        postDelayedOnFiller(() -> applyMatrix(matrix, bounds), FRAME_INTERVAL_MS);
    }

    @Override
    public void draw(Canvas canvas) {
        if (profiling) {
            profiler.begin();
        }

        synchronized (this) {
            fillPaint.setColor(Color.WHITE);
            canvas.drawPath(clipPath, fillPaint);
            if (isGameMode()) {
                hintOverlay.draw(canvas);
                if (profiling) profiler.mark("hint");

                if (numberPath != null) {
                    canvas.drawPath(numberPath, numberPaint);
                    if (profiling) profiler.mark("number");
                }

                for (PathCommand group : filledGroups) {
                    fillPaint.setColor(group.color);
                    canvas.drawPath(group.fillPath, fillPaint);
                    if (profiling) profiler.mark("colored");
                }

                // The mask paints the area's not-yet-uncovered part with the hint paint over its
                // new colour, so the colour appears as the circle grows.
                if (reveal != null) {
                    canvas.drawPath(reveal.remaining, hintOverlay.getPaint());
                    if (profiling) profiler.mark("animation");
                }
            }

            // Replay paints each area by itself in fill order instead of by group.
            if (isReplayMode() && replayAreas != null) {
                for (PathSegment area : replayAreas) {
                    fillPaint.setColor(area.color);
                    canvas.drawPath(area.path, fillPaint);
                }
                if (profiling) profiler.mark("colored");
            }

            if (outlinePath != null) {
                canvas.drawPath(outlinePath, outlinePaint);
                if (profiling) profiler.mark("outline");
            }
        }

        if (profiling) {
            profiler.end();
        }
    }

    /**
     * When no group is current, the overlay keeps its last path.
     */
    public final void updateOverlayPath() {
        if (currentGroup == null) return;

        hintOverlay.setPath(currentGroup.getFillPath());
    }

    @Override
    public boolean onSingleTap(ColorSurface.TouchPoint point) {
        final PointF offsetPoint = new PointF(point.event.getX(), point.event.getY());
        runOnFillerThread(() -> handleTap(point, offsetPoint));

        return false;
    }

    // ============================================================
    // Fill logic — runs on fillerThread
    // ============================================================

    public final void fillAt(PointF point, PointF event) {
        final float searchRadius = getBrushRadius();

        final Path searchPath = new Path();
        searchPath.addCircle(point.x, point.y, searchRadius, Path.Direction.CCW);
        searchPath.close();

        if (currentGroup == null) {
            runOnMainThread(this::notifyNoNumberSelected);
            return;
        }

        if (currentGroup.isComplete()) {
            runOnMainThread(this::notifyFillCurrentGroupDone);
            return;
        }

        final PathSegment area = currentGroup.findArea(point, searchPath, searchRadius);
        if (area == null) {
            runOnMainThread(this::notifyFillMiss);
            invalidateSurface();
            return;
        }

        if (surface != null) {
            surface.stopTapEffectAsync();
        }

        // Ending the previous animator fires its end listener, which sets reveal and dirtyRect to
        // null; doing this before the new state is set keeps that listener from clearing the new
        // reveal.
        stopRevealAnimation();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Final radius of the reveal circle, so the reveal finishes once the circle reaches this
        // distance from the tap.
        final float maxArcLength = area.distanceFrom(point);

        final TraceSection animProfiler = new TraceSection("Filler", "fill");

        // Marking the area filled and creating its reveal share one lock, so draw sees both or
        // neither and the colour never shows unmasked for a frame.
        synchronized (this) {
            fillCount++;

            addFilledArea(currentGroup, area);
            animProfiler.mark("setDone");

            // The reveal starts with the whole area masked by the hint paint, and the circle grows
            // from the tap point to area.distanceFrom(point).
            reveal = new RevealState(new Path(area.path), area, point);

            animProfiler.mark("updateHint");
            animProfiler.end();

            // The animator is started on fillerThread, whose Looper then delivers its frames and
            // listener callbacks.
            revealAnimator = ValueAnimator.ofFloat(0, maxArcLength);
            revealAnimator.addUpdateListener(revealUpdateListener);
            revealAnimator.addListener(revealEndListener);
            revealAnimator.setInterpolator(new AccelerateInterpolator());

            final long scaledDuration = computeRevealDuration(maxArcLength);
            revealAnimator.setDuration(scaledDuration).start();

            // The area bounds are mapped to screen space with lastMatrix and joined with a 30 dp
            // square around the tap; at density 3 that square is 90 px, reaching 45 px on each
            // side of the touch.
            final RectF dirty = area.copyBounds();
            lastMatrix.mapRect(dirty);
            final RectF dirtyExtra = new RectF(event.x, event.y, event.x, event.y);
            final float brushStrokeW = 30 * density;
            final float inset = -brushStrokeW / 2;
            dirtyExtra.inset(inset, inset);
            dirty.union(dirtyExtra);
            Rect dirtyRect = new Rect();
            dirty.round(dirtyRect);
            this.dirtyRect = dirtyRect;
        }

        if (surface != null) {
            surface.showTapEffectAsync(event, area.color);
        }

        invalidateSurface();

        final float groupProgress = currentGroup.progress();
        final int groupNo = currentGroup.number;
        final int areaCount = currentGroup.areaCount();
        final float totalProgress = getProgress();

        runOnMainThread(() -> notifyFillProgress(groupNo, areaCount, groupProgress,
                totalProgress));

        // Once a group completes, currentGroup becomes null and further taps report
        // noNumberSelected; selectedGroup still points at it, so selectNextGroup searches from
        // there.
        if (currentGroup.isComplete()) {
            currentGroup = null;
            runOnMainThread(() -> notifyGroupComplete(groupNo));

            // When the picture is complete, input is turned off and a save runs at once; the idle
            // save scheduled below then finds nothing new to write.
            if (isAllFilled()) {
                if (surface != null) {
                    surface.setInteractive(false);
                }
                runOnMainThread(this::notifyAllComplete);
                saveProgress();
            } else if (autoSelectNext) {
                fillerHandler.postDelayed(this::selectNextGroup, SELECT_DELAY);
            }
        }

        // Each fill restarts a 5 second idle-save timer.
        scheduleIdleSave();
    }

    /**
     * Scales the reveal length with the on-screen radius, using ease-out quartic timing between
     * 150 and 600 ms. Example: on a 1080 by 1920 surface (diagonal about 2203) a 500 unit radius
     * at scale 1 gives t about 0.227, (1 - t) to the fourth about 0.357, and 150 + round(0.643 *
     * 450) = 439 ms. Without a surface or bounds it returns 375.
     */
    public final long computeRevealDuration(float maxArcLength) {
        if (surface == null) return 375;

        final RectF bounds = surface.getBounds();
        if (bounds == null) return 375;

        final float w = bounds.width();
        final float h = bounds.height();
        final float maxDiagonal = (float) Math.sqrt(w * w + h * h);
        final float diagonal = maxArcLength * currentScale;

        if (diagonal > maxDiagonal) {
            return 600;
        }

        final float t = diagonal / maxDiagonal;
        return 150 + Math.round((1f - (float) Math.pow(1f - t, 4)) * 450f);
    }

    // ============================================================
    // Tap & selection logic — run on fillerThread
    // ============================================================

    private void handleTap(ColorSurface.TouchPoint point, PointF event) {
        fillAt(point.point, event);
    }

    /**
     * Long-press selection looks at unfilled areas in every group and keeps the highest positive
     * hitScore; ties keep the earlier area in SVG order. The group changes only if it differs from
     * the current one, and then both groupChanged and selectNumber are notified.
     */
    public final void selectGroupAt(PointF point) {
        if (!longPressEnabled) return;

        TraceSection trace = new TraceSection("Filler", "checkLongPress");

        final float searchRadius = getBrushRadius();
        final Path searchPath = new Path();
        searchPath.addCircle(point.x, point.y, searchRadius, Path.Direction.CCW);
        searchPath.close();

        float maxScore = 0;
        PathSegment maxArea = null;
        for (PathSegment area : areas) {
            if (area.isFilled()) continue;

            final float score = area.hitScore(point, searchPath, searchRadius);
            if (score > maxScore) {
                maxArea = area;
                maxScore = score;
            }
        }
        trace.mark("search");

        if (maxArea != null) {
            final PathCommand newGroup = groupsByNumber.get(maxArea.number);

            if (newGroup != null && newGroup != currentGroup) {
                selectGroup(newGroup);
                trace.mark("update");
                runOnMainThread(this::notifyGroupChanged);
            }
        }
        trace.end();
    }

    public final void selectNextGroup() {
        // Searches from the index of selectedGroup, or 0 when there is none or it is not in the
        // list.
        int currIndex = 0;

        if (this.selectedGroup != null) {
            final int idx = groups.indexOf(selectedGroup);
            if (idx >= 0) currIndex = idx;
        }

        PathCommand cand = null;
        int distance = groups.size();
        for (int i = 0; i < groups.size(); i++) {
            final int index = (currIndex + i) % groups.size();
            final PathCommand command = groups.get(index);
            // Distance is the plain index gap, not a circular one. Example: five groups, start 3,
            // open groups at 0 and 4: index 4 has gap 1 and wins over index 0 with gap 3. A strict
            // less-than keeps the first one seen on equal gaps, and an open start group wins with
            // gap 0.
            final int dist = Math.abs(currIndex - index);
            if (!command.isComplete() && dist < distance) {
                cand = command;
                distance = dist;
            }
        }

        // With every group complete cand is null, which only clears selectedGroup.
        selectGroup(cand);
    }

    /**
     * selectedGroup is recorded even when null or unchanged; currentGroup is swapped under the
     * lock, the hint overlay follows it, and the listener gets the number.
     */
    public final void selectGroup(PathCommand group) {
        selectedGroup = group;
        if (group == null) return;

        if (currentGroup == group) return;

        synchronized (this) {
            currentGroup = group;
        }

        updateOverlayPath();

        if (surface != null) surface.requestRedraw();

        final int groupNo = currentGroup.number;
        runOnMainThread(() -> notifyGroupSelected(groupNo));
    }

    @Override
    public void onLongPress(ColorSurface.TouchPoint point) {
        runOnFillerThread(() -> handleLongPress(point));
    }

    // ============================================================
    // Public control API — enqueued onto fillerThread
    // ============================================================

    public void clearFilled() {
        synchronized (this) {
            for (PathSegment area : filledAreas) {
                area.setFilled(false);
            }
            filledAreas.clear();

            for (PathCommand command : filledGroups) {
                command.reset();
            }
            filledGroups.clear();
            fillCount++;
        }
        invalidateSurface();
    }

    public void resetAsync() {
        runOnFillerThread(this::clearFilled);
    }

    /**
     * Only acts in replay mode. With no replay list yet it starts a fresh replay; otherwise it
     * resumes from playIndex, which a stop keeps.
     */
    public final void startPlayback() {
        if (!isReplayMode()) return;

        if (playing) return;

        if (replayAreas == null) {
            startReplayAsync();
            return;
        }

        playing = true;
        playNextArea();
        startPlay();
    }

    public void startPlay() {
        runOnMainThread(this::notifyPlayStarted);
    }

    public void startPlaybackAsync() {
        runOnFillerThread(this::startPlayback);
    }

    /**
     * Adds one filled area per 16 ms step in fill order; 120 areas take about 1.9 s. Clearing
     * playing makes the already-posted next step return at once.
     */
    public final void playNextArea() {
        if (!playing) return;

        if (playIndex >= filledAreas.size()) {
            playing = false;
            finishPlay();
            return;
        }

        final PathSegment area = filledAreas.get(playIndex);
        addReplayArea(playIndex, area);
        playIndex++;

        invalidateSurface();

        if (fillerHandler != null) {
            fillerHandler.postDelayed(this::playNextArea, FRAME_INTERVAL_MS);
        }
    }

    public void finishPlay() {
        runOnMainThread(this::notifyPlayFinished);
    }

    /**
     * Starts each replay with an empty list.
     */
    public boolean initReplay() {
        replayAreas = new ArrayList<>();
        return true;
    }

    public void stopReplay() {
        runOnMainThread(this::notifyReplayStopped);
    }

    public void prepareReplay() {
        runOnMainThread(this::notifyReplayPrepared);
    }

    /**
     * Runs under the instance lock from fillAt. The area is marked filled, recorded on the current
     * group and appended to filledAreas; the group enters filledGroups once.
     */
    public void addFilledArea(PathCommand group, PathSegment area) {
        area.setFilled(true);
        currentGroup.addFilled(area);
        if (!filledGroups.contains(currentGroup)) filledGroups.add(currentGroup);
        filledAreas.add(area);
    }

    public void addReplayArea(int position, PathSegment area) {
        // Under the lock because draw iterates replayAreas.
        synchronized (this) {
            replayAreas.add(area);
        }
    }

    @Override
    public Rect getDirtyRect() {
        return dirtyRect;
    }

    // ============================================================
    // Auto-save — scheduled and executed on the filler thread
    // ============================================================

    public final void scheduleIdleSave() {
        // Removing the pending saveTask before posting leaves at most one idle save queued.
        if (fillerHandler != null) {
            fillerHandler.removeCallbacks(saveTask);
        }
        postDelayedOnFiller(saveTask, 5000);
    }

    /**
     * Runs on fillerThread. Ids and progress are captured before the bitmap is rendered. A render
     * failure is reported, but the result is still posted and savedFillCount still advances, so
     * the same state is not retried.
     */
    public final void saveProgress() {
        saveScheduled = false;
        final int type = saveType;
        if (savedFillCount >= fillCount) return;

        final float progress = getProgress();
        final TraceSection animProfiler = new TraceSection("Filler", "doSave");
        final ArrayList<String> items = new ArrayList<>();
        for (PathSegment command : filledAreas) {
            items.add(command.id);
        }
        animProfiler.mark("prepare");

        try {
            renderSaveBitmap();
        } catch (Throwable e) {
            runOnMainThread(() -> notifySaveError(e));
        }

        runOnMainThread(() -> notifySaveResult(type, items, progress));

        animProfiler.mark("work");
        animProfiler.end();
        savedFillCount = fillCount;
    }

    public void scheduleSave(int type) {
        // Repeated requests within one frame interval (16 ms) merge into one save. The first save
        // type requested is the one kept, and saveProgress clears the flag.
        if (saveScheduled) return;

        this.saveType = type;
        this.saveScheduled = true;
        // Posts saveProgress as a new reference rather than saveTask, so scheduleIdleSave's
        // removeCallbacks does not cancel it.
        postDelayedOnFiller(this::saveProgress, FRAME_INTERVAL_MS);
    }

    @Override
    public void attachTo(Zoomable surface) {
        this.surface = surface;
    }

    /**
     * After the surface is turned off and references are dropped, quitSafely lets messages already
     * due run and discards delayed ones; with fillerThread null, later posts are ignored.
     */
    public void doDestroy() {
        if (surface != null) {
            surface.setInteractive(false);
        }
        surface = null;
        fillerHandler = null;
        saveBitmap = null;
        saveCanvas = null;
        if (fillerThread != null) {
            fillerThread.quitSafely();
            fillerThread = null;
        }
    }

    // ============================================================
    // Replay mode
    // ============================================================

    public final void startReplay() {
        mode = Mode.replay;

        if (surface != null) {
            surface.setInteractive(false);
        }

        if (playing) return;

        this.playing = initReplay();

        if (playing) {
            playIndex = 0;
            prepareReplay();
            playNextArea();
        }
    }

    public final void startReplayAsync() {
        runOnFillerThread(this::startReplay);
    }

    /**
     * Stops a running replay. The listener gets onReplayEnd, not onPlaybackEnd, and playIndex is
     * kept so startPlayback resumes.
     */
    public final void stopReplayIfPlaying() {
        if (!isReplayMode()) return;

        if (!playing) return;

        playing = false;
        stopReplay();
    }

    public final void stopReplayAsync() {
        runOnFillerThread(this::stopReplayIfPlaying);
    }

    private void animateViewBox(RectF target, long durationMs,
                                Interpolator interpolator, Runnable onEnd) {
        if (surface != null) {
            surface.animateToRect(target, durationMs, interpolator, onEnd);
        }
    }

    public final void animateViewBoxAsync(RectF target, long durationMs,
                                          Interpolator interpolator, Runnable onEnd) {
        runOnFillerThread(() -> animateViewBox(target, durationMs, interpolator, onEnd));
    }

    // ============================================================
    // Private helpers
    // ============================================================

    /**
     * Runs the task directly when called on the filler thread, otherwise posts it there.
     * Does nothing once fillerThread is gone.
     */
    public void runOnFillerThread(Runnable task) {
        if (fillerThread == null) return; // destroyed — no-op
        if (Looper.myLooper() != fillerThread.getLooper()) {
            if (fillerHandler != null) fillerHandler.post(task);
            return;
        }
        task.run();
    }

    /**
     * Silently drops the task once fillerThread or fillerHandler is gone.
     */
    public void postDelayedOnFiller(Runnable task, long delayMs) {
        if (fillerThread == null || fillerHandler == null) return;
        fillerHandler.postDelayed(task, delayMs);
    }

    /**
     * On the main thread the task runs inline, so the listener can be called synchronously, for
     * example when setListener is called from the main thread.
     */
    public void runOnMainThread(Runnable task) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(task);
        } else {
            task.run();
        }
    }

    /**
     * end() jumps the animator to its final value and fires revealEndListener.
     */
    public final void stopRevealAnimation() {
        if (revealAnimator != null && revealAnimator.isRunning()) {
            revealAnimator.end();
        }
    }

    public final void invalidateSurface() {
        if (surface != null) {
            surface.requestRedraw();
        }
    }

    /**
     * Equals 15 dp over the larger of the two scales. Example: density 3 and scale 0.5 give 90
     * content units, 45 px on screen; using the larger scale keeps the radius from growing when
     * zoomed out past best fit.
     */
    public final float getBrushRadius() {
        return 2f * BRUSH_SIZE * density / (2 * Math.max(bestFitScale, currentScale));
    }

    /**
     * Example: 30 filled of 120 areas gives 0.25; loadAreas fails on an empty areas group, so the
     * list is never empty here.
     */
    public final float getProgress() {
        return filledAreas.size() * 1.0f / areas.size();
    }

    public final ArrayList<GroupInfo> getGroupInfos() {
        final ArrayList<GroupInfo> infos = new ArrayList<>();
        // Reads the field once into a local so the null test and the loop see the same list.
        final ArrayList<PathCommand> groups = this.groups;
        if (groups == null) return infos;

        for (PathCommand group : groups) {
            infos.add(new GroupInfo(group.number, group.color, group.filledCount(),
                    group.areaCount()));
        }
        return infos;
    }

    public final boolean isAllFilled() {
        for (PathSegment area : areas) {
            if (!area.isFilled()) {
                return false;
            }
        }
        return true;
    }

    public boolean isGameMode() {
        return Mode.game == mode;
    }

    public boolean isReplayMode() {
        return Mode.replay == mode;
    }

    private void handleLongPress(ColorSurface.TouchPoint point) {
        selectGroupAt(point.point);
    }

    public final void selectCurrentNumberAsync() {
        runOnFillerThread(this::selectCurrentNumber);
    }

    /**
     * Halves the viewBox until its width drops below 1500.
     */
    public final Rect scaleViewBox(Rect src) {
        final float MIN_DIM = 1500f;

        final Rect out = new Rect();
        out.set(src);

        // Only right and bottom are divided. Example: 4000 by 3000 becomes 2000 by 1500, then 1000
        // by 750.
        while (out.width() >= MIN_DIM) {
            out.right /= 2;
            out.bottom /= 2;
        }

        return out;
    }

    // ============================================================
    // Paths and areas
    // ============================================================

    public final void selectCurrentNumber() {
        if (currentGroup == null) {
            runOnMainThread(this::notifySelectNoNumber);
            return;
        }
        if (currentGroup.isComplete()) {
            runOnMainThread(this::notifySelectCurrentGroupDone);
            return;
        }
        final PathSegment area = currentGroup.nextArea();
        if (area == null) {
            runOnMainThread(this::notifySelectUnexpected);
            return;
        } else {
            final int number = area.getLabel();
            if (area == lastArea) {
                runOnMainThread(this::notifySelectDuplicate);
            } else {
                runOnMainThread(() -> notifySelectNumber(number));
            }
        }
        RectF bounds = area.getZoomRect();
        if (surface != null) surface.zoomToRect(bounds);
        lastArea = area;
    }

    /**
     * Each child of the areas element becomes an area. Its path is transformed in place by
     * scaleMatrix and its bounds scaled by scaleFactor. An area whose number has no group yet
     * starts one with the next gId, counting from 1, whose label path is the number document's
     * element with that id; a missing label path throws. Later areas with the same number join
     * that group.
     */
    public final void loadAreas() throws FillerException {
        final SvgElement pathList = svgData.document.findElement("areas");
        if (pathList == null) throw new FillerException("No 'areas' group Found.");

        final ArrayList<SvgElement> pathElements = pathList.getChildren();
        if (pathElements.size() == 0)
            throw new FillerException("Can't find any path in group areas");

        areas = new ArrayList<>();
        areasById = new HashMap<>();
        groups = new ArrayList<>();
        groupsByNumber = new SparseArray<>();

        int gId = 1;
        for (SvgElement element : pathElements) {
            final String id = element.id;
            final int lId = element.number;

            if (scaleFactor != 1) {
                element.path.transform(scaleMatrix);
            }

            final PathSegment area = new PathSegment(id, lId, element.path,
                    element.metrics.scaledBounds(scaleFactor));
            areas.add(area);
            areasById.put(area.id, area);
            PathCommand command = groupsByNumber.get(area.number);
            if (command == null) {
                final SvgElement actualPath = numberSvgData.document.findElement("" + gId);
                if (actualPath == null) throw new FillerException("Can't find number path for " + gId);

                command = new PathCommand(area, gId, actualPath.path);
                groupsByNumber.append(command.areaNumber, command);
                groups.add(command);
                gId++;
            } else {
                command.addArea(area);
            }
        }
    }

    public final void selectGroupByNumberAsync(int number) {
        runOnFillerThread(() -> selectGroupByNumber(number));
    }

    /**
     * Linear search by group number; an unknown number or the current group leaves the selection
     * unchanged.
     */
    public final void selectGroupByNumber(int number) {
        PathCommand newGroup = null;
        for (PathCommand group : groups) {
            if (group.number == number) {
                newGroup = group;
                break;
            }
        }
        if (newGroup == null) return;

        if (currentGroup == newGroup) return;

        selectGroup(newGroup);
    }

    /**
     * Combines the outline element's paths into inner and adds four border strips along the view
     * box edges, ceil(density) units thick, all in SVG units before scaling. Without an outline
     * element both paths stay null and draw skips the outline.
     */
    public final void buildOutline() {
        final SvgElement outline = svgData.document.findElement("outline");
        if (outline == null) return;

        final ArrayList<Path> paths = outline.getPaths();

        final Path inner = new Path();
        for (Path path : paths) {
            inner.addPath(path);
        }

        final Path outlinePath = new Path(inner);
        final float outlineThickness = (float) Math.ceil(density);
        final RectF outBox = new RectF(svgData.viewBox);
        // Example: a 0 to 1000 view box with thickness 3 gives outBox.right 1001.5, so the right
        // strip spans 998.5 to 1001.5.
        outBox.inset(-outlineThickness / 2, -outlineThickness / 2);
        outlinePath.addRect(new RectF(0, 0, outBox.right, outlineThickness), Path.Direction.CCW);
        outlinePath.addRect(new RectF(0, 0, outlineThickness, outBox.bottom), Path.Direction.CCW);
        outlinePath.addRect(
                new RectF(outBox.right - outlineThickness, 0, outBox.right, outBox.bottom),
                Path.Direction.CCW);
        outlinePath.addRect(
                new RectF(0, outBox.bottom - outlineThickness, outBox.right, outBox.bottom),
                Path.Direction.CCW);

        if (scaleFactor != 1) {
            outlinePath.transform(scaleMatrix);
            inner.transform(scaleMatrix);
        }
        this.outlinePath = outlinePath;
        this.innerLines = inner;
    }

    /**
     * Colours apply on the calling thread, and a redraw is requested.
     */
    public void setOverlayColors(int light, int dark) {
        hintOverlay.setColors(light, dark);
        invalidateSurface();
    }

    public void setAutoSelectNext(boolean autoSelectNext) {
        this.autoSelectNext = autoSelectNext;
    }

    public void setLongPressEnabled(boolean value) {
    }

    /**
     * Builds a new number-line path without the lock and swaps it in under the lock. visibleRect
     * starts empty, and an empty rect contains nothing, so no lines are added until applyMatrix
     * sets it.
     */
    public final void updateLinePath() {
        Path path = new Path();

        final float lowRed = 7f * scaledDensity;
        for (PathSegment area : areas) {
            if (area.isFilled()) continue;
            // Number lines are drawn only for unfilled areas that lie fully inside the widened
            // visible rect and are tall enough on screen. For example scaledDensity 2 needs more
            // than 14 px of height. At full scale the height test is skipped.
            if (visibleRect.contains(area.bounds) &&
                    (area.bounds.height() * currentScale > lowRed || showAllLines)) {
                path.addPath(area.linePath);
            }
        }

        synchronized (this) {
            numberPath = path;
        }
    }

    /**
     * Paints the progress image at viewBox size: white, then each filled area in fill order, then
     * the inner outline lines in black with a fill paint, without the border frame.
     */
    public void renderSaveBitmap() {
        if (saveBitmap == null) {
            saveBitmap = Bitmap.createBitmap(viewBox.width(), viewBox.height(),
                    Bitmap.Config.ARGB_8888);
            saveCanvas = new Canvas(saveBitmap);
        }
        saveCanvas.drawColor(Color.WHITE);

        final Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setFilterBitmap(true);

        final Path workingPath = new Path();
        // Colour each filled area on the canvas.
        for (PathSegment command : filledAreas) {
            workingPath.set(command.path);
            fillPaint.setColor(command.color);
            saveCanvas.drawPath(workingPath, fillPaint);
        }

        // Draw the outline paths on top in black.
        final Path linesOnly = new Path(innerLines);
        fillPaint.setColor(Color.BLACK);
        saveCanvas.drawPath(linesOnly, fillPaint);
    }
}
