/*
 * Singleton that wires the storage singletons for works, unlocks, favorites, built-in pages,
 * settings and downloads to a keyed map of page-list loaders. The constructor registers a listener
 * on each store, and each callback fans the event out to every loader in pageLoaders; loading
 * events trigger a full resync instead. It also finds page items by searching loaders in a fixed
 * order with a fallback item, passes download requests and observation to DownloadManager, and
 * follows the hide-finished setting into every loader. Construction also starts a cleanup that
 * deletes the oldest cached zips, keeping more when free space is larger.
 */
package com.mitadex.book.repository;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.bumptech.glide.Glide;
import com.mitadex.book.model.CategoryModel;
import com.mitadex.book.model.RemotePageItem;
import com.mitadex.book.model.Work;
import com.mitadex.book.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import io.reactivex.SingleEmitter;
import io.reactivex.Single;

import app.common.DeviceUtils;
import app.common.RatingPrefs;
import app.common.SchedulerProvider;

import data.RemotePageList;

public class PageRepository {

    /**
     * Success consumer for scheduleZipCleanup; the cleanup result carries nothing to act on.
     */
    public static void ignoreResult(Object ignored) throws Exception { }

    public interface Callback<T> {
        void onResult(T data);
    }

    public static PageRepository instance;
    /**
     * Loaders keyed by list name such as "latest"; a loader only receives store events once it is
     * in this map.
     */
    public HashMap<String, PageList> pageLoaders = new HashMap<>();

    /**
     * Loaders are created lazily and cached by key, so repeated calls return the same instance. A
     * new loader takes the current hide-finished flag at creation time.
     */
    public PageList getOrCreateLoader(String key) {
        PageList loader = pageLoaders.get(key);
        if (loader == null) {
            loader = new RemotePageList(this, key, hideFinished);
            pageLoaders.put(key, loader);
        }
        return loader;
    }

    /**
     * Kept in step with settings through onHideCompleteChanged and handed to each new loader.
     */
    public boolean hideFinished = false;
    public Context context;
    public File cacheDir;
    public UnlockRepository unlockRepository;
    public WorkStorage workStorage;
    public DownloadManager downloadManager;
    public CategoryRepository categoryLoader;
    public BuildInPageRepository buildInPageRepository;
    public SettingsRepository settingsRepository;
    public FavoriteStorage favoriteStorage;

    public WorkStorage getWorkStorage() {
        return workStorage;
    }

    public PageRepository(Context context) {
        this.context = context;
        this.cacheDir = FileUtils.getDir(context, "cache", "page-list");
        this.settingsRepository = SettingsRepository.getInstance(context);
        // observeForever must be called on the main thread, so the first getInstance call has to
        // happen there. A value already present is delivered at once, before the stores below are
        // wired; setHideFinished only uses pageLoaders, which its field initializer has already
        // created.
        this.settingsRepository.getHideCompleteLiveData().observeForever(this::onHideCompleteChanged);
        this.workStorage = WorkStorage.getInstance(context);
        // The listener fields passed here are declared below the constructor but, like all field
        // initializers, are assigned before this body runs, so they are not null.
        this.workStorage.setListener(this.workListener);
        this.unlockRepository = UnlockRepository.getInstance(context);
        this.unlockRepository.setListener(this.unlockListener);
        this.favoriteStorage = FavoriteStorage.getInstance(context);
        this.favoriteStorage.setListener(this.favoriteListener);
        this.downloadManager = DownloadManager.getInstance(context);
        this.categoryLoader = new CategoryRepository(this);
        this.buildInPageRepository = BuildInPageRepository.getInstance(context);
        this.buildInPageRepository.setListener(this.buildInListener);
        scheduleZipCleanup();
    }
    public WorkStorage.WorkStorageListener workListener = new WorkStorage.WorkStorageListener() {
        @Override
        public void onWorkSaved(WorkStorage source, Work work) {
            dispatchWorkAdded(work);
        }

        @Override
        public void onWorkDeleted(WorkStorage source, Work work) {
            dispatchWorkRemoved(work);
        }

        @Override
        public void onWorksLoaded(WorkStorage source) {
            refreshAllLoaders();
            // After works load, every loader resyncs its work state before the store cleans up
            // finished files.
            if (getWorkStorage()!=null)getWorkStorage().cleanupDoneFilesIfNeeded();
        }
    };

    public UnlockRepository.Listener unlockListener=new UnlockRepository.Listener() {
        @Override
        public void onUnlockChanged(UnlockRepository source, String href, boolean unlocked) {
            dispatchPageUnlocked(href);
        }

        @Override
        public void onUnlockMapLoaded(UnlockRepository source) {
            refreshAllLoaders();
        }
    };
    public FavoriteStorage.FavoriteListener favoriteListener=new FavoriteStorage.FavoriteListener() {
        @Override
        public void onFavoriteChanged(FavoriteStorage source, String href, boolean favorite) {
            dispatchFavoriteToggled(href, favorite);
        }

        @Override
        public void onFavoritesLoaded(FavoriteStorage source) {
            dispatchFavoriteChanged(source);
        }
    };
    public BuildInPageRepository.Listener buildInListener=new BuildInPageRepository.Listener() {
        @Override
        public void onLoaded(BuildInPageRepository data) {
            // Once built-in pages load, these three loaders are created so findPageItem has lists
            // to search; existing ones are left as they are.
            getOrCreateLoader("latest");
            getOrCreateLoader("data_good");
            getOrCreateLoader("recommend");
        }
    };

    public final void init() {
    }

    public static PageRepository getInstance(Context context) {
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Please initialize with application context");
        }
        if (instance == null) {
            synchronized (PageRepository.class) {
                if (instance == null) {
                    instance = new PageRepository(context);
                    // Runs once, right after construction and still inside the lock.
                    instance.init();
                }
            }
        }
        return instance;
    }

    public RemotePageItem findPageItem(String href) {
        // Loaders are checked in this order and the first match wins; keys without a loader yet
        // are skipped.
        String[] searchOrder = {
                "latest", "testing", "ready",
                "daily", "data_good", "recommend"
        };

        RemotePageItem result = null;
        for (String key : searchOrder) {
            PageList loader = pageLoaders.get(key);
            if (loader == null) continue;
            result = loader.getPage(href);
            if (result != null) {
                break;
            }
        }

        // With no match a minimal item is built whose id is the href and whose zip sits under a
        // fixed remote path, so this method never returns null and enqueueDownloadById always
        // passes an item.
        if (result == null) {
            // Fallback: default remote zip location
            result = new RemotePageItem();
            result._id = href;
            String baseUrl = "https://cdn.app-content.example/zips/v2/number_v2/1500/";
            result.setZip(baseUrl + href + ".zip");
        }
        return result;
    }

    public void setHideFinished(boolean hide) {
        // Only an actual change reaches the loaders: switching false to true calls each loader
        // once, while repeating true does nothing.
        if (hideFinished != hide) {
            hideFinished = hide;
            for (PageList loader : pageLoaders.values()) {
                loader.setHideFinished(hide);
            }
        }
    }

    public void trimMemory() {
        categoryLoader.refreshIfStale();
        for (PageList loader : pageLoaders.values()) {
            loader.refreshIfStale();
        }
    }

    public boolean isDownloaded(String href) {
        RemotePageItem page = findPageItem(href);
        // Built-in pages are looked up in the bundled assets under build_in_pages, others in the
        // Documents/zips folder, both named "<href>.zip".
        if (page != null && page.isBuildIn()) {
            return FileUtils
                    .existsInAssets(context.getAssets(), "build_in_pages", href + ".zip");
        }
        return FileUtils
                .existsInDocuments(context, "Documents", "zips",
                        String.format("%s.zip", href));
    }

    public int getCacheLimit() {
        return DeviceUtils.getMemoryClass(getContext());
    }

    public void clearImageCacheAsync() {
        // Glide only allows its disk cache to be cleared off the main thread, hence the IO
        // scheduler.
        SchedulerProvider.getIoScheduler().scheduleDirect(() -> {
            clearImageCache();
        });
    }

    private void clearImageCache() {
        Glide.get(context).clearDiskCache();
    }


    private void onHideCompleteChanged(Boolean hideFinished) {
        setHideFinished(hideFinished);
    }

    public void enqueueDownload(RemotePageItem work) {
        if (work == null) {
            return;
        }
        downloadManager.enqueue(work);
    }

    public void enqueueDownloadById(String id) {
        RemotePageItem work = findPageItem(id);
        downloadManager.enqueue(work);
    }

    public BuildInPageRepository getBuildInPageRepository() {
        return buildInPageRepository;
    }

    public final void scheduleZipCleanup() {
        // Runs removeOldZips once at construction; errors go to onOptimizeFailed, which ignores
        // them.
        Single
                .create(this::removeOldZips)
                .subscribeOn(SchedulerProvider.getMainScheduler())
                .subscribe(PageRepository::ignoreResult, PageRepository::onOptimizeFailed);
    }

    private void removeOldZips(SingleEmitter<Boolean> emitter)
            throws Exception {
        String basePath = FileUtils.getZipBasePath(context);
        if (TextUtils.isEmpty(basePath)) {
            emitter.onError(new Exception("Fail get zip base Path"));
            return;
        }
        File dir = new File(basePath);
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            emitter.onSuccess(true);
            return;
        }
        float freePercent = DeviceUtils.getFreeSpacePercent(getContext());
        // More zips are kept when more space is free: at least 100 percent keeps 20, at least 50
        // keeps 10, anything lower keeps 5.
        final int KEEP_COUNT = freePercent >= 100 ? 20 : freePercent >= 50 ? 10 : 5;

        // For example, 12 files at 40 percent free keep 5, so the 7 oldest are deleted.
        int count = files.length - KEEP_COUNT;
        if (count <= 0) {
            emitter.onSuccess(true);
            return;
        }
        // Sorted oldest first by modification time so the loop below deletes the oldest files; a
        // failed delete is ignored.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < count; ++i) {
            files[i].delete();
        }
        emitter.onSuccess(true);
    }

    public static void onOptimizeFailed(Throwable err) throws Exception {
    }

    public long daysSinceInstall() {
        long installTime = RatingPrefs.getInstallTime(getContext());
        // A stored install time of 0 counts as now, giving 0 days.
        if (installTime == 0L) {
            installTime = System.currentTimeMillis();
        }
        long now = System.currentTimeMillis();
        // Whole days rounded down: 36 hours gives 1.
        return (now - installTime) / (1000L * 60L * 60L * 24L);
    }


    public FavoriteStorage getFavoriteStorage() {
        return favoriteStorage;
    }

    public LiveData<ArrayList<CategoryModel>> getCategories() {
        return categoryLoader.getCategories();
    }

    /**
     * Null when the page was never enqueued.
     */
    public LiveData<DownloadManager.TaskState> observeDownload(String id) {
        return downloadManager.observeTask(id);
    }

    public Context getContext() {
        return context;
    }

    public File getCacheDir() {
        // Created on demand; a failure is swallowed and the File is returned anyway, so callers
        // must handle a missing directory.
        if (!cacheDir.exists()) {
            try {
                cacheDir.mkdirs();
            } catch (Exception ignored) {
            }
        }
        return cacheDir;
    }

    public UnlockRepository getUnlockRepository() {
        return unlockRepository;
    }


    /**
     * Called when works or the unlock map finish loading, so every loader resyncs from the freshly
     * loaded stores.
     */
    public final void refreshAllLoaders() {
        for (PageList loader : pageLoaders.values()) {
            loader.syncWorkState();
        }
    }

    /**
     * Each dispatch method forwards one store event to every loader now in pageLoaders; a loader
     * created later does not receive earlier events.
     */
    public final void dispatchWorkAdded(Work work) {
        for (PageList loader : pageLoaders.values()) {
            loader.onWorkProgress(work);
        }
    }

    public final void dispatchWorkRemoved(Work work) {
        for (PageList loader : pageLoaders.values()) {
            loader.clearWork(work);
        }
    }

    public final void dispatchPageUnlocked(String href) {
        for (PageList loader : pageLoaders.values()) {
            loader.unlockPage(href);
        }
    }

    public final void dispatchFavoriteToggled(String href, boolean favorite) {
        for (PageList loader : pageLoaders.values()) {
            loader.setFavorite(href, favorite);
        }
    }

    public final void dispatchFavoriteChanged(FavoriteStorage source) {
        for (PageList loader : pageLoaders.values()) {
            loader.syncFavorites(source);
        }
    }
}
