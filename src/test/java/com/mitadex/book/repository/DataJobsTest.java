/*
 * Drives the repository layer through whole jobs against the local test server: downloading page
 * zips, pruning old zips by free space, and storing coloring works, favorites, unlocks, settings
 * and saved coloring tasks. Asynchronous steps are waited out with AppDriver.await, which hands
 * back the first non-null value its supplier returns, or with AppState.settle. AppState.newProcess
 * is called between steps to show what a later launch reads back from disk and the database.
 */
package com.mitadex.book.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.mitadex.book.data.AppDatabase;
import com.mitadex.book.model.RemotePageItem;
import com.mitadex.book.model.Work;
import com.mitadex.book.utils.FileUtils;
import com.mitadex.book.viewmodel.ColoringViewModel;
import com.mitadex.book.viewmodel.FavoriteViewModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import testutil.AppDriver;
import testutil.AppState;
import testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
    /**
     * A1 and A2 are pages in the server's "latest" list, and A3 is used only for the saved
     * coloring work.
     */
    private static final String A1 = "6a00000000000000000000a1";
    private static final String A2 = "6a00000000000000000000a2";
    private static final String A3 = "6a00000000000000000000a3";

    @Rule
    public LocalServer server = new LocalServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppState.newProcess();
    }

    @Test
    public void pageZipsDownloadIntoTheZipFolderAndAMissingOneFails() throws Exception {
        PageRepository repo = PageRepository.getInstance(app);
        // Loading four "latest" pages first makes A1 a page the repository knows before its
        // download is queued.
        AppDriver.pages(repo.getOrCreateLoader("latest"), 4);
        List<DownloadManager.TaskStatus> seen = new ArrayList<>();

        repo.enqueueDownloadById(A1);
        repo.observeDownload(A1).observeForever(state -> {
            // Records a status only when it differs from the last one, so repeated updates
            // collapse and the list holds just the transitions.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state.getStatus()) seen.add(state.getStatus());
        });
        AppDriver.await(() -> seen.contains(DownloadManager.TaskStatus.COMPLETE) ? "" : null);
        assertEquals("[PENDING, RUNNING, COMPLETE]", seen.toString());
        assertTrue(repo.isDownloaded(A1));
        assertTrue(new File(FileUtils.getZipBasePath(app), A1 + ".zip").length() > 0);

        // This id is in no loaded list, and the test expects its download to end in FAIL.
        repo.enqueueDownloadById("6a00000000000000000000ff");
        DownloadManager.TaskState failed = AppDriver.await(() -> {
            DownloadManager.TaskState state = repo.observeDownload("6a00000000000000000000ff").getValue();
            return state.getStatus() == DownloadManager.TaskStatus.FAIL ? state : null;
        });
        assertTrue(failed.toString().startsWith("FAIL"));
    }

    @Test
    public void oldZipsArePrunedByFreeSpace() throws Exception {
        File zips = new File(FileUtils.getZipBasePath(app));
        // Twenty-five zips with rising modification times: z0 is the oldest at 1,000,000 ms and
        // z24 the newest at 25,000,000 ms.
        for (int i = 0; i < 25; i++) {
            File zip = new File(zips, "z" + i + ".zip");
            FileUtils.writeFile(zip, "zip");
            zip.setLastModified(1_000_000L * (i + 1));
        }
        // Reports 100 blocks with 60 free and 60 available on the files directory, so the
        // free-space check made when the repository starts sees this disk.
        ShadowStatFs.registerStats(app.getFilesDir(), 100, 60, 60);

        PageRepository.getInstance(app);
        AppState.settle(100);

        String[] left = zips.list();
        Arrays.sort(left);
        // Ten files remain. The newest ten by modification time are z15 through z24, and the test
        // checks both ends of that range.
        assertEquals(10, left.length);
        assertTrue(Arrays.asList(left).contains("z24.zip") && Arrays.asList(left).contains("z15.zip"));
    }

    @Test
    public void worksSaveUpdateResetAndDeleteAcrossProcesses() throws Exception {
        WorkStorage works = WorkStorage.getInstance(app);
        List<Boolean> results = new ArrayList<>();
        // Each callback adds its Boolean result, so waiting for the list to reach size n shows
        // that the nth job has finished.
        works.updateProgress(A1, 30, results::add);
        AppDriver.await(() -> results.size() == 1 ? "" : null);
        works.updateProgress(A1, 60, results::add);
        AppDriver.await(() -> results.size() == 2 ? "" : null);
        // Two progress updates for the same id leave one row, so the second write updated the row
        // instead of inserting another.
        assertEquals(1, AppDatabase.getInstance(app).workDao().getAll().size());

        AppState.newProcess();
        works = WorkStorage.getInstance(app);
        WorkStorage loaded = works;
        // After the restart the await waits until the work is loaded, then yields 60, the last
        // progress written.
        assertEquals(60, (int) AppDriver.await(() -> loaded.getWork(A1) == null ? null : loaded.getWork(A1).getProgress()));

        // Writes a task file and a zip for A1 so the reset and the delete have files to remove.
        FileUtils.writeFile(new File(FileUtils.getTasksPath(app, A1)), "[\"a1\"]");
        FileUtils.writeFile(new File(FileUtils.getZipBasePath(app), A1 + ".zip"), "zip");
        works.resetWork(A1, results::add);
        AppDriver.await(() -> results.size() == 3 ? "" : null);
        // Reset keeps the work with progress 0 and removes its task file.
        assertEquals(0, works.getWork(A1).getProgress());
        assertFalse(new File(FileUtils.getTasksPath(app, A1)).exists());

        // This delete is called with true; afterwards the work is gone and A1's zip no longer
        // exists.
        works.deleteWorkAsync(A1, true, results::add);
        AppDriver.await(() -> results.size() == 4 ? "" : null);
        // All four jobs reported success through their callbacks.
        assertEquals(Arrays.asList(true, true, true, true), results);
        assertNull(works.getWork(A1));
        assertFalse(new File(FileUtils.getZipBasePath(app), A1 + ".zip").exists());
        AppState.newProcess();
        // The deletion reached the database, since a fresh start finds no rows.
        assertEquals(0, AppDatabase.getInstance(app).workDao().getAll().size());
    }

    @Test
    public void favoritesAndUnlocksPersistAndReachEveryList() throws Exception {
        PageRepository repo = PageRepository.getInstance(app);
        FavoriteViewModel favorites = new FavoriteViewModel(app);
        AppDriver.pages(repo.getOrCreateLoader("latest"), 4);
        // Each toggle is followed by a short settle so the stored favorites change before the next
        // toggle.
        repo.getFavoriteStorage().toggleFavorite(A2);
        AppState.settle(50);
        repo.getFavoriteStorage().toggleFavorite(A1);
        AppState.settle(50);
        // Toggling a built-in page twice adds it and then removes it, which leaves only A2 and A1.
        repo.getFavoriteStorage().toggleFavorite("5f1a0c2e9b3d4a6e8c0b1001");
        AppState.settle(50);
        repo.getFavoriteStorage().toggleFavorite("5f1a0c2e9b3d4a6e8c0b1001");
        AppState.settle(50);
        // A1 was favorited after A2, and the test expects it first in the favorites list.
        assertEquals(A1, AppDriver.await(() -> {
            ArrayList<RemotePageItem> list = favorites.getPageListLiveData().getValue();
            return list != null && list.size() == 2 ? list.get(0).getRawId() : null;
        }));
        repo.getUnlockRepository().unlock(A2);
        AppState.settle(100);
        // The unlock reaches the page already held by the "latest" loader, with no reload.
        assertFalse(repo.getOrCreateLoader("latest").getPage(A2).isLock());

        AppState.newProcess();
        PageRepository again = PageRepository.getInstance(app);
        // After the restart the "animal" list shows A2 first, still unlocked and marked favorite,
        // so both the unlock and the favorite were saved.
        ArrayList<RemotePageItem> animal = AppDriver.pages(again.getOrCreateLoader("animal"), 3);
        assertEquals(A2, animal.get(0).getRawId());
        assertFalse(animal.get(0).isLock());
        assertTrue(AppDriver.await(() -> again.getFavoriteStorage().getFavorites().size() == 2 ? "" : null) != null);
        assertTrue(again.getOrCreateLoader("animal").getPage(A2).isFavorite());
    }

    @Test
    public void settingsPersistAndHideCompletedHidesFinishedPages() throws Exception {
        PageRepository repo = PageRepository.getInstance(app);
        PageList latest = repo.getOrCreateLoader("latest");
        AppDriver.pages(latest, 4);
        SettingsRepository settings = SettingsRepository.getInstance(app);
        settings.setSound(false);
        settings.setHintPattern("circle_blue");
        // Progress 100 puts A1 at full progress, and the null callback means no result is
        // collected.
        repo.getWorkStorage().updateProgress(A1, 100, null);
        AppState.settle(100);

        settings.setHideComplete(true);
        // With hide-complete on, the "latest" list shrinks from four pages to three.
        assertEquals(3, AppDriver.pages(latest, 3).size());
        assertNull(latest.getPage(A1) == null ? "" : null);

        AppState.newProcess();
        SettingsRepository again = SettingsRepository.getInstance(app);
        assertFalse(again.getSoundLiveData().getValue());
        assertTrue(again.getHideCompleteLiveData().getValue());
        assertEquals("circle_blue", again.getHintPatternLiveData().getValue());
        // Auto-next was never set, so this true comes from its default.
        assertTrue(again.getAutoNextLiveData().getValue());
    }

    @Test
    public void coloringSavesTasksPreviewAndProgressAndReadsTheOldTaskFormat() throws Exception {
        ColoringViewModel coloring = new ColoringViewModel(app);
        coloring.pageId = A3;
        // Saves two filled areas, a 4x4 preview and a fraction of 0.504, which is stored as
        // progress 50 below.
        coloring.save(new ArrayList<>(Arrays.asList("a1", "a4")), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0.504f);
        Work work = AppDriver.await(() -> coloring.dataRepository.getWorkStorage().getWork(A3));
        assertEquals(50, work.getProgress());
        // The saved task list reads back unchanged.
        assertEquals(Arrays.asList("a1", "a4"), coloring.loadTasks());
        assertTrue(new File(FileUtils.getPreviewDir(app), A3 + ".png").length() > 0);

        FileUtils.writeFile(new File(FileUtils.getTasksPath(app, A3)), "[{\"areaIndex\":16909060}]");
        // 0x01020304 with its bytes reordered to 0x01040302, plus 2^32.
        assertEquals(Arrays.asList(String.valueOf(0x01040302L + 4294967296L)), coloring.loadTasks());
    }
}
