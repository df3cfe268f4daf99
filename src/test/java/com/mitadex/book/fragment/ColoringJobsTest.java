package com.mitadex.book.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mitadex.book.repository.DownloadManager;
import com.mitadex.book.view.colornumber.ProgressView;
import com.zhige.game.chpyszts.mmy.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import testutil.AppDriver;
import testutil.LocalServer;

/**
 * The built-in page 5f1a..1001 is a 2 x 2 grid of 200-unit squares: red (number 1) at the top left
 * and bottom right, blue (2) top right, green (3) bottom left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColoringJobsTest {
    private static final String BUILT_IN = "5f1a0c2e9b3d4a6e8c0b1001";
    private static final String SERVER_PAGE = "6a00000000000000000000a1";

    @Rule
    public LocalServer server = new LocalServer();
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.start();
    }

    private List<Integer> panelNumbers(ColoringFragment coloring) {
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < coloring.panel.getChildCount(); i++) {
            numbers.add(((ProgressView) coloring.panel.getChildAt(i)).getProgress().getNumber());
        }
        return numbers;
    }

    @Test
    public void aBuiltInPageOpensAtOnceAndAServerPageAfterItsDownload() throws Exception {
        ColoringFragment coloring = app.openPage(app.library("latest"), BUILT_IN);
        assertEquals(View.GONE, app.activity.findViewById(R.id.navigation).getVisibility());
        assertEquals(4, coloring.filler.areas.size());
        app.back();
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.navigation).getVisibility());

        app.pageHolder(app.library("latest"), SERVER_PAGE).itemView.performClick();
        ColoringFragment download = AppDriver.await(() -> app.current() instanceof ColoringFragment ? (ColoringFragment) app.current() : null);
        // The page was not here: its coloring screen starts on the download's progress.
        assertTrue(download.viewModel.getDownloadStatusLiveData(SERVER_PAGE) != null);
        coloring = app.coloring();
        assertEquals(DownloadManager.TaskStatus.COMPLETE, coloring.viewModel.getDownloadStatusLiveData(SERVER_PAGE).getValue().getStatus());
        assertEquals(View.GONE, coloring.getView().findViewById(R.id.coloring_loading).getVisibility());
        assertEquals(4, coloring.filler.areas.size());
    }

    @Test
    public void tapsFillTheSelectedNumberAndAFinishedNumberMovesOn() throws Exception {
        ColoringFragment coloring = app.openPage(app.library("latest"), BUILT_IN);
        app.idleFiller(coloring, 100);
        assertEquals("[1, 2, 3]", panelNumbers(coloring).toString());
        assertEquals(1.2f, coloring.panel.getChildAt(0).getScaleX(), 0.01f);

        app.tap(coloring, 300, 100);
        assertEquals(0, coloring.filler.filledAreas.size());
        app.tap(coloring, 100, 100);
        assertEquals(1, coloring.filler.filledAreas.size());
        assertEquals(0.5f, ((ProgressView) coloring.panel.getChildAt(0)).getProgress().getPercent(), 0f);

        app.longPress(coloring, 100, 300);
        assertEquals(3, coloring.filler.currentGroup.number);
        app.longPress(coloring, 300, 300);
        app.tap(coloring, 300, 300);
        app.idleFiller(coloring, 2000);
        // Number 1 is finished: it leaves for the end of the row and auto-next selects number 2.
        assertEquals("[2, 3, 1]", panelNumbers(coloring).toString());
        assertEquals(2, coloring.filler.currentGroup.number);
        assertEquals(1.2f, coloring.panel.getChildAt(0).getScaleX(), 0.01f);
    }
}
