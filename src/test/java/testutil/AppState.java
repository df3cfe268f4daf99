package testutil;

import android.os.Looper;

import com.liulishuo.okdownload.OkDownload;
import com.mitadex.book.data.AppDatabase;
import com.mitadex.book.repository.BuildInPageRepository;
import com.mitadex.book.repository.DownloadManager;
import com.mitadex.book.repository.FavoriteStorage;
import com.mitadex.book.repository.PageRepository;
import com.mitadex.book.repository.SettingsRepository;
import com.mitadex.book.repository.UnlockRepository;
import com.mitadex.book.repository.WorkStorage;

import java.lang.reflect.Field;
import java.time.Duration;

import data.BillingManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's process singletons: dropping them stands for a new process over the same files and
 * preferences. Robolectric keeps static fields from one test to the next, so each test starts here.
 */
public class AppState {

    public static void newProcess() throws Exception {
        PageRepository.instance = null;
        WorkStorage.instance = null;
        UnlockRepository.instance = null;
        FavoriteStorage.instance = null;
        DownloadManager.instance = null;
        BuildInPageRepository.instance = null;
        SettingsRepository.instance = null;
        BillingManager.instance = null;
        app.common.RateManager.instance = null;
        app.common.AppInitializer.instance = null;
        com.mitadex.book.repository.EventStatsRepository.instance = null;
        // Closed before being dropped, so the next instance opens its own connection to the same
        // file.
        if (AppDatabase.instance != null) AppDatabase.instance.close();
        AppDatabase.instance = null;
        // The OkDownload singleton is private, so it is cleared through reflection.
        Field okDownload = OkDownload.class.getDeclaredField("singleton");
        okDownload.setAccessible(true);
        okDownload.set(null, null);
        // AndroidX keeps the first Application's file roots and view model factory.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Field factory = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
    }

    /**
     * Runs what the background schedulers and the main thread have, for up to the given time.
     */
    public static void settle(long millis) throws InterruptedException {
        // The body runs at least once, so settle(0) still gives one 20 ms step. settle(200) gives
        // about ten steps.
        long end = System.currentTimeMillis() + millis;
        do {
            // Real sleep gives the background threads time; the main looper then runs 20 ms of its
            // own time.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Draws the activity's window into a PNG, to look at what it shows.
     */
    public static void screenshot(android.app.Activity activity, String path) throws Exception {
        android.view.View root = activity.getWindow().getDecorView();
        // The window must be laid out first, since a zero width or height makes createBitmap
        // throw.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
