/*
 * Covers the My Works tab: favoriting from the library, the order of the favorites list and
 * emptying it, and the unfinished and completed work lists with their operation sheet. Works are
 * made in two ways. B1 gets one tap in coloring before the screen is left. B2 gets a saved bitmap
 * and progress 100 written straight into WorkStorage. The test waits until both are stored before
 * opening the tab. Saves go to a fake media store installed at the start of that test, whose
 * recorded files and inserted values are polled.
 */
package com.mitadex.book.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mitadex.book.adapter.PageListAdapter;
import com.mitadex.book.repository.WorkStorage;
import com.mitadex.book.utils.FileUtils;
import com.zhige.game.chpyszts.mmy.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import testutil.AppDriver;
import testutil.AppState;
import testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWorksJobsTest {
    private static final String B1 = "5f1a0c2e9b3d4a6e8c0b1001";
    private static final String B2 = "5f1a0c2e9b3d4a6e8c0b1002";
    private static final String A1 = "6a00000000000000000000a1";

    @Rule
    public LocalServer server = new LocalServer();
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.start();
    }

    /**
     * Lays the list out at 320 x 2000 so holders exist for the positions it shows;
     * findViewHolderForAdapterPosition returns null for any position that has not been laid out.
     */
    private RecyclerView.ViewHolder item(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void theHeartTogglesAFavoriteAndTheFavoritesTabListsThemNewestFirst() throws Exception {
        LibraryFragment latest = app.library("latest");
        ((PageListAdapter.ColorPageItemViewHolder) app.pageHolder(latest, B1)).favoriteButton.performClick();
        AppState.settle(100);
        ((PageListAdapter.ColorPageItemViewHolder) app.pageHolder(latest, A1)).favoriteButton.performClick();
        AppState.settle(100);

        app.tab(R.id.navigation_my_works);
        ((androidx.viewpager.widget.ViewPager) app.current().getView().findViewById(R.id.myworks_pager)).setCurrentItem(2, false);
        FavoriteFragment favorites = app.page(FavoriteFragment.class, f -> true);
        AppDriver.await(() -> favorites.adapter.getItemCount() == 2 ? "" : null);
        // A1 was favorited last and is listed first, so the list runs newest first.
        assertEquals(A1, favorites.viewModel.getPageListLiveData().getValue().get(0).getRawId());
        assertEquals(View.GONE, favorites.emptyView.getVisibility());

        ((PageListAdapter.ColorPageItemViewHolder) item(favorites.recyclerView, 0)).favoriteButton.performClick();
        AppDriver.await(() -> favorites.adapter.getItemCount() == 1 ? "" : null);
        ((PageListAdapter.ColorPageItemViewHolder) item(favorites.recyclerView, 0)).favoriteButton.performClick();
        AppDriver.await(() -> favorites.emptyView.getVisibility() == View.VISIBLE ? "" : null);
        assertTrue(favorites.viewModel.getPageListLiveData().getValue().isEmpty());
    }

    @Test
    public void worksAreListedByStateAndTheirSheetContinuesRestartsDeletesSavesAndShares() throws Exception {
        testutil.FakeMediaStore album = testutil.FakeMediaStore.install();
        // One unfinished work from coloring, one finished work with its picture.
        ColoringFragment coloring = app.openPage(app.library("latest"), B1);
        app.tap(coloring, 100, 100);
        app.back();
        WorkStorage works = WorkStorage.getInstance(app.activity.getApplication());
        // An 8 x 8 bitmap saved as B2's work file, together with progress 100, makes a completed
        // work without coloring it.
        FileUtils.saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), FileUtils.getWorkFilePath(app.activity, B2));
        works.updateProgress(B2, 100, null);
        AppDriver.await(() -> works.getWork(B1) != null && works.getWork(B2) != null ? "" : null);

        app.tab(R.id.navigation_my_works);
        // The unfinished and completed pages are told apart by their worksType.
        MyWorksFragment unfinished = app.page(MyWorksFragment.class, f -> f.worksType.equals("unfinished"));
        AppDriver.await(() -> unfinished.adapter.getItemCount() == 1 ? "" : null);
        item(unfinished.worksRecycler, 0).itemView.performClick();
        OperationDialog sheet = app.dialog(OperationDialog.class);
        // Restart asks for confirmation, and yes reopens coloring with no areas filled.
        AppDriver.await(sheet::getView).findViewById(R.id.operation_restart).performClick();
        ConfirmDialog confirm = app.dialog(ConfirmDialog.class);
        AppDriver.await(confirm::getView).findViewById(R.id.confirm_yes).performClick();
        ColoringFragment restarted = app.coloring();
        assertEquals(0, restarted.filler.filledAreas.size());
        app.back();

        app.tab(R.id.navigation_my_works);
        MyWorksCategoryFragment category = (MyWorksCategoryFragment) app.current();
        androidx.viewpager.widget.ViewPager pager = category.getView().findViewById(R.id.myworks_pager);
        // Index 1 of the pager is the completed page.
        pager.setCurrentItem(1, false);
        MyWorksFragment completed = app.page(MyWorksFragment.class, f -> f.worksType.equals("completed"));
        AppDriver.await(() -> completed.adapter.getItemCount() == 1 ? "" : null);
        // A save still running when the sheet is closed saves, and then reports nothing.
        item(completed.worksRecycler, 0).itemView.performClick();
        View closed = AppDriver.await(app.dialog(OperationDialog.class)::getView);
        closed.findViewById(R.id.operation_save).performClick();
        closed.findViewById(R.id.close_icon).performClick();
        // The wait checks that the file got bytes, and after a further second no toast may have
        // appeared.
        AppDriver.await(() -> album.files.isEmpty() || album.files.get(0).length() == 0 ? null : "");
        AppState.settle(1000);
        assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        item(completed.worksRecycler, 0).itemView.performClick();
        OperationDialog done = app.dialog(OperationDialog.class);
        View sheetView = AppDriver.await(done::getView);
        sheetView.findViewById(R.id.operation_save).performClick();
        // The second save is file index 1; the first insert's relative_path must be
        // Pictures/ArtNumberColoring, and the saved toast must appear.
        AppDriver.await(() -> album.files.size() < 2 || album.files.get(1).length() == 0 ? null : "");
        assertEquals("Pictures/ArtNumberColoring", album.inserted.get(0).getAsString("relative_path"));
        AppDriver.await(() -> "Saved to your album".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()) ? "" : null);
        sheetView.findViewById(R.id.operation_share).performClick();
        Intent share = app.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());

        // Trash asks for confirmation; yes removes the stored work and its tasks path, empties the
        // list and leaves the bottom navigation visible.
        sheetView.findViewById(R.id.operation_trash).performClick();
        ConfirmDialog delete = app.dialog(ConfirmDialog.class);
        AppDriver.await(delete::getView).findViewById(R.id.confirm_yes).performClick();
        AppDriver.await(() -> completed.emptyView.getVisibility() == View.VISIBLE ? "" : null);
        assertNull(works.getWork(B2));
        assertFalse(new File(FileUtils.getTasksPath(app.activity, B2)).exists());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.navigation).getVisibility());
    }
}
