/*
 * Covers how PageRepository and its PageList loaders fill page lists from the local server, from
 * the cache file on a later start, and from the built-in pages when offline. It also checks
 * refreshing a stale list, the error set when the server stops, which incoming lists replace the
 * one shown, lookups across lists, and counting days since install.
 */
package com.mitadex.book.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.mitadex.book.model.CategoryModel;
import com.mitadex.book.model.RemotePageItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.Supplier;

import testutil.AppDriver;
import testutil.AppState;
import testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PageListsTest {
    @Rule
    public LocalServer server = new LocalServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppState.newProcess();
    }

    /**
     * Keeps the last two characters of each 24-character id and marks locked pages with L. For
     * example, a locked "6a00000000000000000000a2" becomes "a2L" and the built-in
     * "5f1a0c2e9b3d4a6e8c0b1001" becomes "01".
     */
    private static String ids(ArrayList<RemotePageItem> items) {
        StringBuilder ids = new StringBuilder();
        for (RemotePageItem item : items) ids.append(item.getRawId().substring(22)).append(item.isLock() ? "L " : " ");
        return ids.toString().trim();
    }

    @Test
    public void listsComeFromTheServerThenFromTheCache() throws Exception {
        PageRepository repo = PageRepository.getInstance(app);
        // Before the server answers, index 2 of the categories holds "recommend"; the await below
        // waits for the served list, where that index holds "animal".
        assertEquals("recommend", repo.getCategories().getValue().get(2).getTag());
        ArrayList<CategoryModel> categories = AppDriver.await(() -> {
            ArrayList<CategoryModel> c = repo.getCategories().getValue();
            return c.get(2).getTag().equals("animal") ? c : null;
        });
        assertEquals("Animals", categories.get(2).getTitle());
        // The server's animal pages (a2 locked), then the built-in animal page.
        assertEquals("a2L a3 01", ids(AppDriver.pages(repo.getOrCreateLoader("animal"), 3)));

        // With the server stopped and a new process, the same animal list can only come from what
        // the first run cached.
        server.server.stop();
        AppState.newProcess();
        PageRepository again = PageRepository.getInstance(app);
        assertEquals("a2L a3 01", ids(AppDriver.pages(again.getOrCreateLoader("animal"), 3)));
        assertNotNull(AppDriver.await(() -> again.getCategories().getValue().get(2).getTag().equals("animal") ? "" : null));
    }

    @Test
    public void offlineTheBuiltInPagesShow() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the repository sends nothing to the server.
        shadowOf(manager).setActiveNetworkInfo(null);
        PageRepository repo = PageRepository.getInstance(app);
        // Waits until the built-in pages have been read.
        AppDriver.await(() -> repo.getBuildInPageRepository().pages);

        assertEquals("01 02", ids(AppDriver.pages(repo.getOrCreateLoader("latest"), 2)));
        assertEquals(3, repo.getOrCreateLoader("data_good").getPageListLiveData().getValue().size());
        assertTrue(server.server.requests.isEmpty());
        // A built-in page counts as downloaded, and a server page that was never fetched does not.
        assertTrue(repo.isDownloaded("5f1a0c2e9b3d4a6e8c0b1001"));
        assertFalse(repo.isDownloaded("6a00000000000000000000a1"));
    }

    @Test
    public void aStaleListFetchesAgainAndAFailingServerSetsTheError() throws Exception {
        PageRepository repo = PageRepository.getInstance(app);
        PageList latest = repo.getOrCreateLoader("latest");
        AppDriver.pages(latest, 4);
        // Counts only the requests for the "latest" column.
        Supplier<Long> asked = () -> server.server.requests.stream().filter(r -> r.contains("column=latest")).count();
        assertEquals(1L, (long) asked.get());

        // Right after a load the list isn't stale, so the count stays at one.
        latest.refreshIfStale();
        AppState.settle(100);
        assertEquals(1L, (long) asked.get());

        // Moving the load time back by a full cache duration makes the list stale.
        latest.lastLoadTime -= PageList.CACHE_DURATION_MS;
        server.server.stop();
        latest.refreshIfStale();
        // The failed refresh sets an error, clears the loading flag and keeps the four pages
        // already loaded.
        assertNotNull(AppDriver.await(() -> latest.getErrorLiveData().getValue()));
        assertFalse(latest.getLoadingLiveData().getValue());
        assertEquals(4, latest.getPageListLiveData().getValue().size());
    }

    @Test
    public void equalOrOlderDataIsIgnored() throws Exception {
        PageRepository repo = PageRepository.getInstance(app);
        PageList animal = repo.getOrCreateLoader("animal");
        AppDriver.pages(animal, 3);
        ArrayList<RemotePageItem> shown = animal.pageList;
        // The exact text written to the cache, read here so the same data can be fed back in.
        String cached = new String(java.nio.file.Files.readAllBytes(animal.getCacheFile().toPath()));

        // The identity checks show the list object stays the same when the cached text is applied
        // again, and also when new data comes with the flag set to true.
        animal.applyRemoteData(cached, false);
        assertTrue(shown == animal.pageList);
        animal.applyRemoteData("{\"data\":[{\"_id\":\"6a00000000000000000000a8\"}]}", true);
        assertTrue(shown == animal.pageList);
        // With the flag false the new data replaces the list, giving the server page a9 followed
        // by the built-in animal page 01.
        animal.applyRemoteData("{\"data\":[{\"_id\":\"6a00000000000000000000a9\"}]}", false);
        assertEquals("a9 01", ids(animal.pageList));
    }

    @Test
    public void aPageOnlyInTheRecommendListIsFoundThere() throws Exception {
        PageRepository repo = PageRepository.getInstance(app);
        // Waits until the "recommend" loader exists.
        PageList recommend = AppDriver.await(() -> repo.pageLoaders.get("recommend"));
        recommend.applyRemoteData("{\"data\":[{\"_id\":\"6a00000000000000000000a9\",\"zip\":\"http://h/a9.zip\"}]}", false);
        // a9 is only in the recommend list, yet findPageItem still returns it with its zip.
        assertEquals("http://h/a9.zip", repo.findPageItem("6a00000000000000000000a9").getZip());
    }

    @Test
    public void daysSinceInstallCountWholeDays() throws Exception {
        PageRepository repo = PageRepository.getInstance(app);
        assertEquals(0, repo.daysSinceInstall());
        // 36 hours since install counts as 1, because only whole days are counted.
        app.getSharedPreferences("com.mitadex.free.coloring.pages.games.wheel_preferences", 0).edit()
                .putLong("rate_install_date", System.currentTimeMillis() - 36 * 3600 * 1000L).commit();
        assertEquals(1, repo.daysSinceInstall());
        // An id with no queued download has no LiveData.
        assertNull(repo.observeDownload("none"));
    }
}
