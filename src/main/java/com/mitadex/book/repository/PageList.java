/*
 * Holds the page list for one category and exposes the pages, loading state and errors through
 * LiveData. Items come from a remote JSON list or from its cached copy on disk. Construction
 * starts both paths: an I/O read of the cache file, and a remote fetch when the network is up and
 * the last successful load is older than the cache duration. Both paths end in applyRemoteData,
 * which parses the content, skips content whose MD5 matches the last applied one, and attaches
 * saved works. It then reorders and unlocks pages and replaces items and itemsById before
 * rebuilding the filtered pageList. Favorite, work and unlock changes later edit items in place
 * and repost the list.
 */
package com.mitadex.book.repository;

import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.mitadex.book.model.RemoteData;
import com.mitadex.book.model.RemotePageItem;
import com.mitadex.book.model.Work;
import com.mitadex.book.utils.FileUtils;
import com.mitadex.book.utils.OkHttpUtil;

import app.common.CrashLogger;
import app.common.DeviceUtils;
import app.common.Md5Utils;
import app.common.SchedulerProvider;

import io.reactivex.Observable;

import okhttp3.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class PageList {
    /**
     * 20 minutes (1,200,000 ms) between remote refreshes, measured from the last successful one.
     */
    public static long CACHE_DURATION_MS = 20 * 60 * 1000;
    public final String url;
    public String categoryId;
    public PageRepository repository;
    /**
     * Full parsed list in display order. pageList is the view posted to observers, which may leave
     * out finished pages.
     */
    public ArrayList<RemotePageItem> items = new ArrayList<>();
    public HashMap<String, RemotePageItem> itemsById = new HashMap<>();
    public MutableLiveData<Boolean> loadingLiveData = new MutableLiveData<>(false);
    public MutableLiveData<String> errorLiveData = new MutableLiveData<>(null);
    /**
     * Guards against overlapping refreshes. It is set in refresh and cleared by onRefreshFinished
     * or onRefreshError.
     */
    public AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Stays 0 until a remote load succeeds, so the first refreshIfStale always passes the time
     * check.
     */
    public long lastLoadTime = 0;
    /**
     * MD5 of the last applied content, which applyRemoteData uses to ignore unchanged responses.
     */
    public String lastHash;
    /**
     * Set once any content is applied. After that, a late local cache read is ignored, so it
     * cannot overwrite newer remote data.
     */
    public AtomicBoolean dataLoaded = new AtomicBoolean(false);
    public boolean hideFinished;

    public PageList(PageRepository repository, String categoryId, boolean autoHideFinished) {
        this.url = "https://app.paintbook.example/napi/number/v7/list/art/content?column=" + categoryId +
                "&days=" + repository.daysSinceInstall() + "&version=" + repository.getCacheLimit();
        this.categoryId = categoryId;
        this.repository = repository;
        this.hideFinished = autoHideFinished;
        initLoad();
    }

    public void initLoad() {
        // The cache read is asynchronous. If a remote response is applied first, dataLoaded turns
        // the late cache result into a no-op.
        if (!dataLoaded.get()) {
            loadLocalCache();
        }
        refreshIfStale();
    }

    /**
     * Null until content is applied. pageListLiveData is created on first request and is null
     * before that, so earlier posts are skipped.
     */
    public ArrayList<RemotePageItem> pageList;
    public MutableLiveData<ArrayList<RemotePageItem>> pageListLiveData;

    /**
     * Called by applyRemoteData with the freshly parsed list before works, order and locks are
     * applied; it does nothing here.
     */
    public void onPageListChanged(ArrayList<RemotePageItem> items) {
    }

    public void refresh() {
        // Only one fetch runs at a time, and a call made while a fetch is running returns without
        // posting anything.
        if (!this.loading.compareAndSet(false, true)) {
            return;
        }
        this.errorLiveData.postValue(null);
        this.loadingLiveData.postValue(true);
        // fetchRemote runs on the I/O scheduler, while success, error and doFinally are delivered
        // on the main scheduler.
        Observable.fromCallable(this::fetchRemote)
                .observeOn(SchedulerProvider.getMainScheduler())
                .subscribeOn(SchedulerProvider.getIoScheduler())
                .doFinally(this::onRefreshFinished)
                .subscribe(this::onRefreshSuccess, this::onRefreshError);
    }

    public void setHideFinished(boolean hideFinished) {
        // Rebuilds only on a real change, since the filtered view depends on this flag.
        if (this.hideFinished != hideFinished) {
            this.hideFinished = hideFinished;
            rebuildPageList();
        }
    }

    public void notifyPageList() {
        if (pageListLiveData != null) {
            pageListLiveData.postValue(pageList);
        }
    }

    public void rebuildPageList() {
        ArrayList<RemotePageItem> pageList = new ArrayList<>();
        // Favorites are only set here, never cleared, so an item whose id has left the favorite
        // set keeps its flag.
        Set<String> favoriteIds = repository.getFavoriteStorage().getFavorites();
        for (RemotePageItem item : items) {
            if (favoriteIds.contains(item.getRawId())) {
                item.setFavorite(true);
            }
            // Pages whose work has reached 100 percent progress leave the view but stay in items
            // and itemsById.
            if (hideFinished && item.getWork() != null && item.getWork().getProgress() >= 100) {
                continue;
            }
            pageList.add(item);
        }
        this.pageList = pageList;
        if (pageListLiveData != null) {
            pageListLiveData.postValue(pageList);
        }
    }

    public void refreshIfStale() {
        long now = System.currentTimeMillis();
        // For example, a success 10 minutes ago returns here, while after 20 minutes a fetch is
        // tried.
        if (now - lastLoadTime < CACHE_DURATION_MS) {
            return;
        }
        boolean networkAvailable = DeviceUtils.isNetworkAvailable(repository.getContext());
        // Offline means no attempt and no error post. lastLoadTime is unchanged, so the next call
        // tries again.
        if (!networkAvailable) {
            return;
        }
        refresh();
    }

    public RemotePageItem getPage(String pageId) {
        // Reads the current map; applyRemoteData swaps in a new map rather than editing this one.
        synchronized (PageList.this) {
            return itemsById.get(pageId);
        }
    }

    public final File getCacheFile() {
        // One cache file per category, inside the repository's cache directory.
        return new File(repository.getCacheDir(), "tag_" + categoryId);
    }

    public LiveData<String> getErrorLiveData() {
        return errorLiveData;
    }

    public LiveData<Boolean> getLoadingLiveData() {
        return loadingLiveData;
    }

    public LiveData<ArrayList<RemotePageItem>> getPageListLiveData() {
        // Asking for the list also triggers a refresh when the data is stale.
        refreshIfStale();
        if (this.pageListLiveData == null) {
            // Seeded with the current pageList, which may still be null.
            this.pageListLiveData = new MutableLiveData<>(pageList);
        }
        return this.pageListLiveData;
    }

    public final void loadLocalCache() {
        if (dataLoaded.get()) {
            return;
        }
        File cacheFile = getCacheFile();
        // Without a cache file nothing is posted, and the list waits for the remote fetch.
        if (!cacheFile.exists()) return;
        Observable.fromCallable(() -> readFile(cacheFile))
                .observeOn(SchedulerProvider.getMainScheduler())
                .subscribeOn(SchedulerProvider.getIoScheduler())
                .subscribe(this::onLocalLoaded, PageList::onLocalLoadError);
    }


    public static String readFile(File cacheFile) throws Exception {
        return FileUtils.readText(cacheFile);
    }

    private void onLocalLoaded(String json) throws Exception {
        applyRemoteData(json, true);
    }

    public static void onLocalLoadError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        CrashLogger.logError(Log.WARN, "PageList", "load from local failed", throwable);
    }

    public void setFavorite(String id, boolean isFavorite) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // Only the item is changed. The view is reposted without a rebuild, and the flag shows
        // through the same item objects.
        RemotePageItem page = itemsById.get(id);
        if (page == null) {
            return;
        }
        page.setFavorite(isFavorite);
        notifyPageList();
    }

    public void syncFavorites(FavoriteStorage storage) {
        Set<String> favoriteIds = storage.getFavorites();
        for (RemotePageItem item : this.items) {
            if (favoriteIds.contains(item.getRawId())) {
                item.setFavorite(true);
            }
        }
        notifyPageList();
    }

    public void onWorkProgress(Work work) {
        if (work == null) {
            return;
        }
        RemotePageItem page = itemsById.get(work.getRawId());
        if (page == null) {
            return;
        }
        page.setWork(work);
        // A rebuild is needed only when the page has just finished while finished pages are
        // hidden, because it must leave the view; other changes only repost.
        if (hideFinished && work.getProgress() >= 100) {
            rebuildPageList();
        } else {
            notifyPageList();
        }
    }

    public void clearWork(Work work) {
        if (work == null) {
            return;
        }
        RemotePageItem page = itemsById.get(work.getRawId());
        if (page == null) {
            return;
        }
        page.setWork(null);
        // Uses the removed work's progress, so clearing a finished work lets a hidden page return
        // to the view.
        if (hideFinished && work.getProgress() >= 100) {
            rebuildPageList();
        } else {
            notifyPageList();
        }
    }

    private Response fetchRemote() throws Exception {
        return OkHttpUtil.requestOrThrow(this.url);
    }

    public void syncWorkState() {
        HashMap<String, Work> workMap = repository.getWorkStorage().getWorkMap();
        HashMap<String, Boolean> unlockedMap = repository.getUnlockRepository().getUnlockedMap();
        for (RemotePageItem page : items) {
            page.setWork(workMap.get(page.getRawId()));
            // A page counts as unlocked when it has a saved work or its id is a key in the live
            // unlocked map. This loop only clears locks and never sets them.
            if (page.getWork() != null || (page.isLock() && unlockedMap.get(page.getRawId()) != null)) {
                page.setLock(false);
            }
        }
        notifyPageList();
    }

    public void unlockPage(String pageId) {
        if (TextUtils.isEmpty(pageId)) {
            return;
        }
        RemotePageItem page = itemsById.get(pageId);
        if (page == null) {
            return;
        }
        page.setLock(false);
        notifyPageList();
    }


    private void onRefreshSuccess(Response response) throws Exception {
        String content = response.body().string();
        applyRemoteData(content, false);
        // Set only after a successful response, so after a failed fetch the list stays stale and
        // refreshIfStale retries.
        this.lastLoadTime = System.currentTimeMillis();
    }

    public final void applyRemoteData(String content, boolean isLocal) {
        if (isLocal && dataLoaded.get()) {
            return;
        }
        RemoteData remoteData = RemoteData.parse(content);
        // Empty or unparseable content leaves the current list, hash and cache untouched.
        if (remoteData == null || remoteData.data == null || remoteData.data.size() == 0) {
            return;
        }
        String newHash = null;
        // The first applied content always passes. Later content is skipped when its MD5 equals
        // the last one, for example when a refresh returns the same bytes as the cache.
        if (lastHash != null) {
            newHash = Md5Utils.md5(content);
            if (newHash == null) return;
            if (lastHash.equals(newHash)) return;
        }
        if (newHash == null) newHash = Md5Utils.md5(content);
        lastHash = newHash;
        onPageListChanged(remoteData.data);
        HashMap<String, Work> workMap = repository.getWorkStorage().getWorkMap();
        // Works from a copy of the unlocked map, unlike syncWorkState, which reads the live map.
        HashMap<String, Boolean> unlockedMap = repository.getUnlockRepository().getUnlockedCopy();
        int count = remoteData.data.size();
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            RemotePageItem item = remoteData.data.get(i);
            item.setWork(workMap.get(item.getRawId()));
            int relativeGroup = 0;
            if (item.getWork() != null) {
                // Whole days since the work was last modified.
                relativeGroup = (int) ((now - item.getWork().getLastModified()) / (24 * 60 * 60 * 1000));
            }
            // pages with a work move back six places per day since their last change
            int order = i + (item.getWork() != null ? 6 * relativeGroup + 1 : 0);
            // For example, index 2 with a work changed one day ago gets 2 + 6 + 1 = 9 and sorts
            // after an untouched page at index 8. A work changed today gets 3, one slot behind.
            item.setPageOrder(order);
            if (item.getWork() != null || (item.isLock() && unlockedMap.get(item.getRawId()) != null)) {
                item.setLock(false);
            }
        }
        // Collections.sort is stable, so pages with equal order keep their list order.
        Collections.sort(remoteData.data, new Comparator<RemotePageItem>() {
            @Override
            public int compare(RemotePageItem o1, RemotePageItem o2) {
                return o1.getPageOrder() - o2.getPageOrder();
            }
        });
        this.items = remoteData.data;
        // Built aside and assigned in one step, replacing rather than editing the map that getPage
        // reads.
        HashMap<String, RemotePageItem> tmp= new HashMap<>();
        for (RemotePageItem item : items) {
            tmp.put(item.getRawId(), item);
        }
        this.itemsById = tmp;
        rebuildPageList();
        dataLoaded.set(true);

        // Only remote content is written to the cache file. A write failure is logged, and the
        // applied list stays.
        if (!isLocal) {
            File cacheFile = getCacheFile();
            try {
                RemoteData.updateCache(content, cacheFile);
            } catch (Exception e) {
                e.printStackTrace();
                CrashLogger.logError(Log.WARN, "PageList", "cache failed", e);
            }
        }
    }

    private void onRefreshError(Throwable throwable) throws Exception {
        // Cleared here as well as in onRefreshFinished, and the message is posted for observers of
        // errorLiveData.
        this.loading.set(false);
        errorLiveData.postValue(throwable.getMessage());
        throwable.printStackTrace();
        CrashLogger.logError(Log.WARN, "PageList", "refresh failed", throwable);
    }

    private void onRefreshFinished() throws Exception {
        this.loading.set(false);
        this.loadingLiveData.postValue(false);
    }
}
