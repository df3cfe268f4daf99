/*
 * Tests the library tabs and page lists against the list server. It covers the tab titles and
 * starting tab, pull-to-refresh, the error view and retry while the server is down, and unlocking
 * a locked page from the list or from favorites. Whether a list was fetched is judged by counting
 * recorded request lines that carry its column parameter. Each test calls app.start() itself,
 * because one test has to stop the server before the app starts.
 */
package com.mitadex.book.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.mitadex.book.model.RemotePageItem;
import com.zhige.game.chpyszts.mmy.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import liststub.ListServer;
import testutil.AppDriver;
import testutil.AppState;
import testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryJobsTest {
    private static final String LOCKED = "6a00000000000000000000a2";

    @Rule
    public LocalServer server = new LocalServer();
    private final AppDriver app = new AppDriver();

    /**
     * Counts recorded requests whose text contains column=<name>; comparing counts before and
     * after an action shows whether that list was fetched again.
     */
    private long asked(String column) {
        return server.server.requests.stream().filter(r -> r.contains("column=" + column)).count();
    }

    /**
     * Fakes a drag: a down at y 50, five moves each a fifth of the distance further at 10 ms
     * steps, then an up at 50 plus the distance; with 300 the moves reach 110, 170, 230, 290 and
     * 350.
     */
    private void pull(View list, float distance) {
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 100, 50 + distance * i / 5, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 100, 50 + distance, 0));
    }

    @Test
    public void tabsComeFromTheServerANewUserStartsOnHotAndPullingRefreshes() throws Exception {
        app.start();
        CategoryHomeFragment home = (CategoryHomeFragment) app.current();
        ViewPager pager = home.getView().findViewById(R.id.category_home_pager);
        AppDriver.await(() -> pager.getAdapter().getPageTitle(2).equals("Animals") ? "" : null);
        // A new user starts on index 1, the hot tab, not on the first tab.
        assertEquals(1, pager.getCurrentItem());
        // The third tab holds its own category's list.
        assertEquals(3, app.library("animal").pagesRecycler.getAdapter().getItemCount());

        LibraryFragment hot = app.library("data_good");
        assertEquals(5, hot.pagesRecycler.getAdapter().getItemCount());
        // Counting before the pull means a higher count afterwards proves the pull fetched the
        // list again, after which the refreshing flag must be back to false.
        long before = asked("data_good");
        pull(hot.pagesRecycler, 300);
        AppDriver.await(() -> asked("data_good") > before ? "" : null);
        AppState.settle(300);
        assertFalse(hot.viewModel.getIsRefreshing().getValue());
    }

    @Test
    public void withTheServerDownTheErrorShowsAndRetryLoadsOnceItIsBack() throws Exception {
        // The port is the text after the last colon of the server URL, so the new server can
        // listen on the address the app already uses.
        int port = Integer.parseInt(server.server.url().replaceAll(".*:", ""));
        server.server.stop();
        app.start();
        LibraryFragment recommend = app.library("recommend");
        View error = recommend.getView().findViewById(R.id.network_fail_container_cl);
        AppDriver.await(() -> error.getVisibility() == View.VISIBLE ? "" : null);

        // The rule's field is replaced, so later request counting reads the new server.
        server.server = new ListServer(port).start();
        recommend.getView().findViewById(R.id.retry_btn).performClick();
        AppDriver.await(() -> error.getVisibility() == View.GONE ? "" : null);
        assertEquals(1, recommend.pagesRecycler.getAdapter().getItemCount());
    }

    @Test
    public void aLockedPageRunsTheRewardThenOpensAndStaysUnlocked() throws Exception {
        app.start();
        app.networkAvailable();
        LibraryFragment latest = app.library("latest");
        app.pageHolder(latest, LOCKED).itemView.performClick();
        // The rewarded ad covers the app while it plays.
        app.controller.pause();
        AppState.settle(300);
        app.controller.resume();
        ColoringFragment coloring = app.coloring();
        assertEquals(LOCKED, coloring.pageId);

        // The activity is destroyed and the app started again, and the page must still read
        // unlocked, with no work attached.
        app.controller.pause().stop().destroy();
        app.start();
        LibraryFragment again = app.library("latest");
        RemotePageItem page = AppDriver.await(() -> again.viewModel.getDataRepository().findPageItem(LOCKED));
        assertFalse(page.isLock());
        assertTrue(page.getWork() == null);
    }

    @Test
    public void aLockedFavoriteRunsTheRewardThenOpens() throws Exception {
        app.start();
        app.networkAvailable();
        ((com.mitadex.book.adapter.PageListAdapter.ColorPageItemViewHolder) app.pageHolder(app.library("latest"), LOCKED))
                .favoriteButton.performClick();
        AppState.settle(100);
        app.tab(R.id.navigation_my_works);
        ((ViewPager) app.current().getView().findViewById(R.id.myworks_pager)).setCurrentItem(2, false);
        FavoriteFragment favorites = app.page(FavoriteFragment.class, f -> true);
        AppDriver.await(() -> favorites.adapter.getItemCount() == 1 ? "" : null);
        // Measuring and laying out the list by hand creates its view holders, so position 0 can be
        // clicked.
        favorites.recyclerView.measure(0, 0);
        favorites.recyclerView.layout(0, 0, 320, 2000);
        favorites.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The rewarded ad covers the app while it plays.
        app.controller.pause();
        AppState.settle(300);
        app.controller.resume();
        assertEquals(LOCKED, app.coloring().pageId);
        assertFalse(favorites.viewModel.getDataRepository().findPageItem(LOCKED).isLock());
    }
}
