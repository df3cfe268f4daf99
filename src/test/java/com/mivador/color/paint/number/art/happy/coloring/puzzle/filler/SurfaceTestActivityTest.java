/*
 * Robolectric tests of the test coloring screen that act as a user does and check what the filler
 * reports back. Taps and long presses are given in page coordinates and sent to the surface as
 * touch events at the matching view position. Button presses are done by clicking views. Every
 * filler callback is also written to `events` as the method name plus its first argument, so the
 * tests can assert on strings such as "onFillSuccess[1]". The filler runs on its own looper
 * thread, so `settle` steps that looper and the main looper in turn. Each test gets a new activity
 * before it runs and destroys it afterwards.
 */
package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.activity.SurfaceTestActivity;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.ColorFiller;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.FillerListener;
import com.zhige.game.chpyszts.mmy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The built-in test page is a 3 x 3 grid of 200-unit squares: red (number 1) at a1 a3 a8, blue
 * (2) at a2 a7 a9, green (3) at a4 a6, yellow (4) at a5.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurfaceTestActivityTest {
    private ActivityController<SurfaceTestActivity> controller;
    private SurfaceTestActivity activity;
    /**
     * Filled by the listener proxy in order of arrival; it is never cleared, so `contains` checks
     * match anything since the activity opened.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void open() {
        start();
    }

    @After
    public void close() {
        // In the save test this also runs on the second activity, because `start` replaced
        // `controller`.
        controller.pause().stop().destroy();
    }

    private void start() {
        controller = Robolectric.buildActivity(SurfaceTestActivity.class).setup();
        SurfaceTestActivity a = activity = controller.get();
        // The screen's own listener is read before it is replaced, so the proxy can pass every
        // call on and the screen still reacts to fills.
        FillerListener own = a.fillerListener;
        // Records each callback and hands it on to the screen's own listener.
        a.filler.setListener((FillerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FillerListener.class}, (proxy, method, args) -> {
                    // A call with arguments keeps only the first one in list form:
                    // onTapResult("miss", …) gives "onTapResult[miss]". A call with no arguments
                    // reaches the proxy with null args and gives just the name, as in "onAllDone".
                    events.add(method.getName() + (args == null ? "" : Arrays.asList(args).subList(0, Math.min(1, args.length))));
                    // The listener's return value goes back to the filler unchanged.
                    return method.invoke(own, args);
                }));
        // Runs the page load that was posted to the filler thread, so the first callbacks are in
        // `events` before the test body starts.
        settle(0);
    }

    /** Lets time pass, running what the filler thread and the main thread have due. */
    private void settle(long millis) {
        // Ten rounds, so work that passes between the two threads up to ten times still finishes.
        // Integer division means settle(0) moves no time and settle(1500) moves 150 ms per round.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 10));
            shadowOf(activity.filler.fillerThread.getLooper()).idle();
        }
        // Runs whatever the last filler pass posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fillAll() {
        // Each row holds the x,y centres of one number's squares, numbers 1 to 4 in order. Row 1
        // is red: (100,100) a1, (500,100) a3, (300,500) a8.
        float[][] byNumber = {{100, 100, 500, 100, 300, 500}, {300, 100, 100, 500, 500, 500},
                {100, 300, 500, 300}, {300, 300}};
        for (float[] points : byNumber) {
            for (int i = 0; i < points.length; i += 2) tap(points[i], points[i + 1]);
            // Gives the delayed step to the next number time to run before that number's squares
            // are tapped.
            settle(500);
        }
    }

    private String saved(String suffix) throws Exception {
        File file = new File(activity.getTestDir(), activity.fileKey + suffix);
        // Null when nothing was saved under that suffix, which the preview check relies on.
        return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath())) : null;
    }

    private MotionEvent event(int action, PointF content, long downTime) {
        float[] p = {content.x, content.y};
        // The matrix is copied so that mapping the point leaves the surface's own matrix
        // unchanged.
        Matrix m = new Matrix(activity.surface.transformMatrix);
        m.mapPoints(p);
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        activity.surface.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new PointF(x, y), down));
        // DOWN and UP share one down time and arrive with no time between them, so the surface
        // sees a tap rather than a long press.
        activity.surface.dispatchTouchEvent(event(MotionEvent.ACTION_UP, new PointF(x, y), down));
        settle(0);
    }

    private void longPress(float x, float y) {
        long down = SystemClock.uptimeMillis();
        activity.surface.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new PointF(x, y), down));
        // Moves the main clock 100 ms past the long-press timeout so the long-press callback fires
        // before UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        activity.surface.dispatchTouchEvent(event(MotionEvent.ACTION_UP, new PointF(x, y), down));
        settle(0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle(0);
    }

    @Test
    public void opensThePageAndReportsItsNumbers() {
        assertEquals(9, activity.filler.areas.size());
        // Either check passes as long as the first event reported is onProgressList.
        assertTrue(events.toString(), events.contains("onProgressList[[" ) || events.get(0).startsWith("onProgressList"));
        ArrayList<ColorFiller.GroupInfo> infos = activity.filler.getGroupInfos();
        assertEquals(4, infos.size());
        // Group 0 is red, number 1, with a1, a3 and a8.
        assertEquals(3, infos.get(0).areaCount);
        assertEquals(0xFFE53935, infos.get(0).color);
        assertEquals(1, activity.filler.currentGroup.number);
    }

    @Test
    public void tapFillsTheSelectedNumberMissesElsewhereAndMovesOn() {
        tap(100, 100);
        assertTrue(events.toString(), events.contains("onFillSuccess[1]"));
        assertEquals(1f / 9, activity.filler.getProgress(), 1e-6);

        // (300,100) is a2, which is blue, while number 1 is still selected, so the tap is a miss
        // and nothing new is filled.
        tap(300, 100);
        assertTrue(events.contains("onTapResult[miss]"));
        assertEquals(1, activity.filler.filledAreas.size());

        tap(500, 100);
        // a3 and a8 finish the red squares together with a1.
        tap(300, 500);
        assertTrue(events.contains("onGroupComplete[1]"));
        // The next number is selected only after a delay, so onSelectNumber[2] appears only after
        // time has passed.
        settle(500);
        assertTrue(events.toString(), events.contains("onSelectNumber[2]"));

        // (500,300) is a6, a green square, so the long press switches the current group to number
        // 3.
        longPress(500, 300);
        assertEquals(3, activity.filler.currentGroup.number);
        assertTrue(events.contains("onGroupChanged"));
    }

    @Test
    public void selectCurrentPointsAtTheNextAreaThenReportsDuplicate() {
        click(R.id.btn_select_cur);
        assertTrue(events.toString(), events.contains("onHintSuccess[1]"));
        // Lets the first hint finish before asking again for the same number.
        settle(1500);
        click(R.id.btn_select_cur);
        assertTrue(events.toString(), events.contains("onHintFailed[duplicate]"));
    }

    @Test
    public void fillingEveryAreaReportsAllDoneAndSaves() throws Exception {
        fillAll();

        assertTrue(events.toString(), events.contains("onAllDone"));
        assertEquals(1f, activity.filler.getProgress(), 0f);
        // The saved file is a JSON array of area ids, so nine filled areas give nine
        // comma-separated entries.
        assertEquals(9, saved(".json").split(",").length);
    }

    @Test
    public void saveWritesFillsAndPreviewAndReopeningRestoresThem() throws Exception {
        tap(100, 100);
        click(R.id.btn_save);
        // Gives the save time to write both the JSON and the preview image.
        settle(100);

        assertEquals("[\"a1\"]", saved(".json"));
        assertTrue(saved(".jpg") != null);

        close();
        // The new activity reads the same test directory, so one filled area has to come back from
        // the saved files.
        start();
        assertEquals(1, activity.filler.filledAreas.size());
        assertTrue(activity.filler.areasById.get("a1").isFilled());
    }

    @Test
    public void resetClearsReplayShowsFillsInOrderAndStopEndsIt() {
        tap(100, 100);
        click(R.id.btn_reset);
        assertEquals(0, activity.filler.filledAreas.size());

        // Three red squares are filled in the order a3, a1, a8.
        tap(500, 100);
        tap(100, 100);
        tap(300, 500);
        click(R.id.btn_anim);
        // Steps in 10 ms rounds, for at most one second, until the replay has started, so that the
        // stop click lands while it is still running.
        for (int i = 0; i < 100 && !events.contains("onReplayStart"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            shadowOf(activity.filler.fillerThread.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.btn_replay_stop);
        assertTrue(events.toString(), events.contains("onReplayEnd"));
        // The replay was stopped before it had shown all three fills.
        assertTrue(activity.filler.replayAreas.size() < 3);

        click(R.id.btn_replay_play);
        settle(500);
        assertTrue(events.toString(), events.contains("onPlaybackEnd"));
        assertEquals(activity.filler.filledAreas, activity.filler.replayAreas);
        // Playback follows fill order, so the first area shown is a3, the first one tapped after
        // the reset.
        assertEquals("a3", activity.filler.replayAreas.get(0).id);
    }
}
