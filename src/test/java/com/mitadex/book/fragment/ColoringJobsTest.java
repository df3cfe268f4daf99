/*
 * Drives the coloring screen through an AppDriver against a LocalServer rule, with one test per
 * user task. These are: opening built-in and downloaded pages, tapping and long-pressing to fill,
 * hints and the reward that adds more, the settings sheet, saving and restoring a work, the done
 * screen, and where ads appear. Each test starts the app in setUp and opens a page from the latest
 * list. It then reads package-visible fields of ColoringFragment and of its filler, surface and
 * panel to check state. Tap points are page units taken from the 2 x 2 layout described on the
 * class, so each point is the center of one 200-unit square.
 */
package com.mitadex.book.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitadex.book.CustomApp;
import com.mitadex.book.model.Work;
import com.mitadex.book.repository.DownloadManager;
import com.mitadex.book.repository.LoadStateStore;
import com.mitadex.book.utils.FileUtils;
import com.mitadex.book.view.colornumber.ProgressView;
import com.zhige.game.chpyszts.mmy.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.common.ColorRemindCounter;
import app.common.RatingPrefs;
import testutil.AppDriver;
import testutil.AppState;
import testutil.LocalServer;

/**
 * The built-in page 5f1a..1001 is a 2 x 2 grid of 200-unit squares: red (number 1) at the top left
 * and bottom right, blue (2) top right, green (3) bottom left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColoringJobsTest {
    /**
     * SERVER_PAGE is not built in and has to be downloaded before its coloring screen can show
     * areas.
     */
    private static final String BUILT_IN = "5f1a0c2e9b3d4a6e8c0b1001";
    private static final String SERVER_PAGE = "6a00000000000000000000a1";

    @Rule
    public LocalServer server = new LocalServer();
    /**
     * Every test uses this driver only after setUp has called start().
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.start();
    }

    /**
     * Reads the number of each ProgressView in the color panel in view order, so a test can
     * compare the row's order as one string; any child that is not a ProgressView would throw
     * ClassCastException.
     */
    private List<Integer> panelNumbers(ColoringFragment coloring) {
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < coloring.panel.getChildCount(); i++) {
            numbers.add(((ProgressView) coloring.panel.getChildAt(i)).getProgress().getNumber());
        }
        return numbers;
    }

    @Test
    public void aBuiltInPageOpensAtOnceAndAServerPageAfterItsDownload() throws Exception {
        // Opening a page hides the bottom navigation and going back shows it again; the four areas
        // match the four squares.
        ColoringFragment coloring = app.openPage(app.library("latest"), BUILT_IN);
        assertEquals(View.GONE, app.activity.findViewById(R.id.navigation).getVisibility());
        assertEquals(4, coloring.filler.areas.size());
        app.back();
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.navigation).getVisibility());

        // The server page is opened by clicking its list item, and the test waits for a
        // ColoringFragment to become current.
        app.pageHolder(app.library("latest"), SERVER_PAGE).itemView.performClick();
        ColoringFragment download = AppDriver.await(() -> app.current() instanceof ColoringFragment ? (ColoringFragment) app.current() : null);
        // The page was not here: its coloring screen starts on the download's progress.
        assertTrue(download.viewModel.getDownloadStatusLiveData(SERVER_PAGE) != null);
        coloring = app.coloring();
        // After the download, the status LiveData reads COMPLETE, the loading overlay is gone and
        // the same four areas are parsed.
        assertEquals(DownloadManager.TaskStatus.COMPLETE, coloring.viewModel.getDownloadStatusLiveData(SERVER_PAGE).getValue().getStatus());
        assertEquals(View.GONE, coloring.getView().findViewById(R.id.coloring_loading).getVisibility());
        assertEquals(4, coloring.filler.areas.size());
    }

    @Test
    public void tapsFillTheSelectedNumberAndAFinishedNumberMovesOn() throws Exception {
        ColoringFragment coloring = app.openPage(app.library("latest"), BUILT_IN);
        app.idleFiller(coloring, 100);
        // The panel starts in number order with its first item scaled to 1.2; at the end of the
        // test the item scaled this way is the selected number.
        assertEquals("[1, 2, 3]", panelNumbers(coloring).toString());
        assertEquals(1.2f, coloring.panel.getChildAt(0).getScaleX(), 0.01f);

        // While number 1 is selected, (300,100) hits the blue square (number 2) and fills nothing;
        // (100,100) hits red and fills one area.
        app.tap(coloring, 300, 100);
        assertEquals(0, coloring.filler.filledAreas.size());
        app.tap(coloring, 100, 100);
        assertEquals(1, coloring.filler.filledAreas.size());
        // Number 1 has two red areas, so one of them filled gives a percent of 0.5.
        assertEquals(0.5f, ((ProgressView) coloring.panel.getChildAt(0)).getProgress().getPercent(), 0f);

        // A long press on green at (100,300) selects number 3, then one on the bottom-right red
        // square selects 1 again, so the tap there finishes number 1.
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

    /**
     * The count text sits inside the hint button's own layout.
     */
    private TextView hintCount(ColoringFragment coloring) {
        return coloring.hintButton.findViewById(R.id.hint_count_tv);
    }

    @Test
    public void hintsShowTheNextAreaThenTheRewardAddsMore() throws Exception {
        app.networkAvailable();
        ColoringFragment coloring = app.openPage(app.library("latest"), BUILT_IN);
        assertEquals("4", hintCount(coloring).getText().toString());
        // Content width before the hint, or 0 while no draw matrix is set; the hint must zoom in,
        // so the width afterwards has to be larger.
        float scale = coloring.surface.drawMatrix == null ? 0 : coloring.surface.getContentBounds().width();

        coloring.hintButton.performClick();
        app.idleFiller(coloring, 1500);
        assertEquals("3", hintCount(coloring).getText().toString());
        assertTrue(coloring.surface.getContentBounds().width() > scale);

        // With the remaining hints set to 0 and the button refreshed, the label turns to AD, and a
        // click then offers the reward dialog instead of giving a hint.
        ColorRemindCounter.setRemindNumber(app.activity, 0);
        coloring.hintButton.updateHintCount();
        assertEquals("AD", hintCount(coloring).getText().toString());
        coloring.hintButton.performClick();
        RewardConfirmDialog offer = app.dialog(RewardConfirmDialog.class);
        // The app goes to the background and back while the offer is shown.
        app.controller.pause().stop().saveInstanceState(new android.os.Bundle());
        app.controller.restart().resume();
        AppState.settle(300);
        offer.getDialog().findViewById(R.id.playRewardContainer).performClick();
        // Claiming the reward sets the stored count to 2, the main reward view reads +2, and the
        // button label shows 2 after the filler has idled.
        AppDriver.await(() -> ColorRemindCounter.getRemindNumber(app.activity) == 2 ? "" : null);
        View reward = app.activity.findViewById(R.id.main_reward_view);
        assertEquals("+2", ((TextView) reward).getText().toString());
        app.idleFiller(coloring, 3000);
        assertEquals("2", hintCount(coloring).getText().toString());
    }

    @Test
    public void theSettingsSheetTakesEffectAndPersists() throws Exception {
        ColoringFragment coloring = app.openPage(app.library("latest"), BUILT_IN);
        coloring.getView().findViewById(R.id.coloring_settings).performClick();
        SettingDialog sheet = app.dialog(SettingDialog.class);
        AppDriver.await(() -> sheet.getView());
        // Sound and auto-next both end up false after one click each, and index 2 of the pattern
        // row is stored as circle_blue; the open fragment's fields and RatingPrefs must both
        // change.
        sheet.getView().findViewById(R.id.dialog_setting_sound).performClick();
        sheet.getView().findViewById(R.id.dialog_setting_auto_next).performClick();
        ViewGroup patterns = sheet.getView().findViewById(R.id.dialog_setting_hint_pattern_container);
        patterns.getChildAt(2).performClick();
        AppState.settle(100);

        assertFalse(coloring.sound);
        assertFalse(coloring.filler.autoSelectNext);
        assertEquals("circle_blue", RatingPrefs.getColoringHintPattern(app.activity));
        assertFalse(RatingPrefs.isSoundsOpen(app.activity));
        assertFalse(RatingPrefs.isAutoSwitch(app.activity));
    }

    @Test
    public void leavingSavesAndReopeningRestores() throws Exception {
        ColoringFragment coloring = app.openPage(app.library("latest"), BUILT_IN);
        // One tap fills one of the four areas, which is stored as progress 25 once the screen is
        // left.
        app.tap(coloring, 100, 100);
        app.back();
        Work work = AppDriver.await(() -> coloring.viewModel.dataRepository.getWorkStorage().getWork(BUILT_IN));
        assertEquals(25, work.getProgress());
        // Leaving also writes a preview PNG, and the list item's progress view then has a
        // background.
        assertTrue(new File(FileUtils.getPreviewDir(app.activity), BUILT_IN + ".png").exists());
        RecyclerView.ViewHolder holder = app.pageHolder(app.library("latest"), BUILT_IN);
        assertTrue(((com.mitadex.book.adapter.PageListAdapter.ColorPageItemViewHolder) holder).progress.getBackground() != null);

        // A page with a work opens its operation sheet; continue restores the fills, and closing
        // the sheet leaves the work's own folder alone.
        File folder = new File(app.activity.getFilesDir(), BUILT_IN + "/work");
        // mkdirs returns false if the page folder already exists, so this also checks the folder
        // was new before the placeholder file is created.
        assertTrue(folder.getParentFile().mkdirs() && folder.createNewFile());
        holder.itemView.performClick();
        OperationDialog sheet = app.dialog(OperationDialog.class);
        AppDriver.await(() -> sheet.getView());
        sheet.getView().findViewById(R.id.operation_continue).performClick();
        ColoringFragment again = app.coloring();
        // Continue reopens coloring with the saved fill: exactly one filled area, with id a1, the
        // area tapped before leaving.
        assertEquals(1, again.filler.filledAreas.size());
        assertEquals("a1", again.filler.filledAreas.get(0).id);
        assertTrue(folder.exists());
    }

    @Test
    public void finishingShowsTheDoneScreenWithReplaySaveShareAndRate() throws Exception {
        ColoringFragment coloring = app.openPage(app.library("latest"), BUILT_IN);
        // Centers of all four squares; the filler idles 600 ms after each tap before the next one.
        float[][] areas = {{100, 100}, {300, 300}, {300, 100}, {100, 300}};
        for (float[] area : areas) {
            app.tap(coloring, area[0], area[1]);
            app.idleFiller(coloring, 600);
        }
        // Filling every area shows the done view and the rate-us dialog, and liking there shows
        // the swipe-up toast.
        AppDriver.await(() -> coloring.doneView.getVisibility() == View.VISIBLE ? "" : null);
        RateUsFragment rate = app.dialog(RateUsFragment.class);
        assertTrue(rate.getDialog().isShowing());
        rate.getView().findViewById(R.id.like_btn).performClick();
        AppState.settle(600);
        assertEquals(app.activity.getString(R.string.rate_us_swipe_up), ShadowToast.getTextOfLatestToast());
        AppDriver.await(() -> new File(FileUtils.getPreviewDir(app.activity), BUILT_IN + ".png").exists() ? "" : null);

        // Replay hides the done view; the wait idles the filler 100 ms per poll until the done
        // view comes back, and replayAreas then holds all four areas.
        coloring.getView().findViewById(R.id.coloring_replay).performClick();
        assertEquals(View.GONE, coloring.doneView.getVisibility());
        AppDriver.await(() -> {
            app.idleFiller(coloring, 100);
            return coloring.doneView.getVisibility() == View.VISIBLE ? "" : null;
        });
        assertEquals(4, coloring.filler.replayAreas.size());

        // The fake media store records what is saved; the wait ends once the first file exists and
        // has bytes.
        testutil.FakeMediaStore album = testutil.FakeMediaStore.install();
        coloring.shareLayout.findViewById(R.id.save_ll).performClick();
        AppDriver.await(() -> album.files.isEmpty() || album.files.get(0).length() == 0 ? null : "");
        coloring.shareLayout.findViewById(R.id.share_ll).performClick();
        // Sharing starts an ACTION_SEND whose stream URI ends with the page's PNG name.
        Intent share = app.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(BUILT_IN + ".png"));

        // The finished work is stored with progress 100.
        assertEquals(100, AppDriver.await(() -> coloring.viewModel.dataRepository.getWorkStorage().getWork(BUILT_IN)).getProgress());
    }

    @Test
    public void adsComeWhereTheRulesAllowAndTheAppOpenAdStaysOff() throws Exception {
        app.networkAvailable();
        // Both ads must already be loaded before the placement rules are checked.
        assertTrue(app.activity.interstitialAd != null && app.activity.rewardedAd != null);
        // Past the new-user protection, the interstitial shows when coloring starts and when it
        // is left; after each one the next loads a second later.
        RatingPrefs.getPreferences(app.activity).edit().putLong("rate_install_date", System.currentTimeMillis() - 3_600_000L).commit();
        app.pageHolder(app.library("latest"), BUILT_IN).itemView.performClick();
        // The interstitial field turns null when the ad is shown, and waiting for it to be
        // non-null again checks that the next one loaded.
        AppDriver.await(() -> app.activity.interstitialAd == null ? "" : null);
        app.coloring();
        AppDriver.await(() -> app.activity.interstitialAd);

        // A trip to the background and back must leave the app-open manager with no ad and nothing
        // pending.
        app.controller.pause().stop();
        app.controller.restart().resume();
        AppState.settle(300);
        CustomApp custom = (CustomApp) app.activity.getApplication();
        assertEquals(null, custom.appOpenManager.appOpenAd);
        assertFalse(custom.appOpenManager.pendingShow);

        app.back();
        // Leaving coloring shows the interstitial again, and its load state then reads EMPTY.
        AppDriver.await(() -> app.activity.interstitialAd == null ? "" : null);
        assertEquals(LoadStateStore.LoadState.Status.EMPTY, LoadStateStore.getInstance().observe("interstitial").getValue().status);
    }
}
