/*
 * Keeps the list of categories shown to the user. It starts from three built-in defaults, then
 * replaces them with a cached copy from disk and with a fresh network copy at most once per
 * CACHE_TTL_MS. Every source goes through applyData, which parses the JSON, drops empty or
 * already-seen data by MD5 hash, updates the LiveData from getCategories and writes network
 * results to the cache file. The AtomicBoolean refreshing keeps one download in flight at a time,
 * and hasLoaded makes a cache read lose to data that arrived first.
 */
package com.mitadex.book.repository;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mitadex.book.model.CategoryModel;
import com.mitadex.book.utils.FileUtils;
import com.mitadex.book.utils.OkHttpUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;

import app.common.CrashLogger;
import app.common.DeviceUtils;
import app.common.Md5Utils;
import app.common.SchedulerProvider;

import okhttp3.Response;

public class CategoryRepository {

    // cache time in ms: default 20min
    public static long CACHE_TTL_MS = 20 * 60 * 1000L;

    public PageRepository host;
    /**
     * Set only after a network response is handled. A failed or skipped refresh leaves it
     * unchanged, so the next getCategories tries again at once.
     */
    public long lastRefreshTime = 0;

    public AtomicBoolean refreshing = new AtomicBoolean(false);
    /**
     * Becomes true after the first accepted data from either source; from then on applyData
     * ignores cache content.
     */
    public AtomicBoolean hasLoaded = new AtomicBoolean(false);

    public MutableLiveData<ArrayList<CategoryModel>> liveCategories;

    public ArrayList<CategoryModel> categories;
    public String dataHash = null;

    public CategoryRepository(PageRepository host) {
        this.host = host;
        // Defaults are in place before any load, so getCategories never hands out a null list.
        categories = defaultCategories();
        loadCacheIfNeeded();
    }

    public void refreshIfStale() {
        long now = System.currentTimeMillis();
        // With lastRefreshTime at 0 the difference is the whole current time, so the first call
        // passes this check.
        if (now - lastRefreshTime < CACHE_TTL_MS) {
            return;
        }

        // An offline call returns without touching lastRefreshTime, so the next call checks again.
        if (!DeviceUtils.isNetworkAvailable(host.getContext())) {
            return;
        }

        refresh();
    }

    public final ArrayList<CategoryModel> defaultCategories() {
        ArrayList<CategoryModel> list = new ArrayList<>();
        list.add(new CategoryModel("Latest", "latest"));
        list.add(new CategoryModel("Hot", "data_good"));
        list.add(new CategoryModel("Recommend", "recommend"));
        return list;
    }

    public final File cacheFile() {
        return new File(host.getCacheDir(), "category_list");
    }

    public LiveData<ArrayList<CategoryModel>> getCategories() {
        if (liveCategories == null) {
            // Created on the first call from the current field. Earlier applyData calls only
            // replaced the field, and this picks up their result.
            liveCategories = new MutableLiveData<>(categories);
        }

        // 每次获取数据时，也触发检查是否过期
        refreshIfStale();

        return liveCategories;
    }

    public final void loadCacheIfNeeded() {
        if (!hasLoaded.get()) {
            loadCacheAsync();
        }
        refreshIfStale();
    }

    // 🔥 异步读本地缓存
    public final void loadCacheAsync() {
        if (hasLoaded.get()) {
            return;
        }

        File cache = cacheFile();
        // A missing cache file just leaves the defaults in place.
        if (!cache.exists()) {
            return;
        }

        // The file is read on the IO scheduler and applied on the main scheduler with fromCache
        // set to true.
        Observable.fromCallable(() -> readFile(cache))
                .observeOn(SchedulerProvider.getMainScheduler())
                .subscribeOn(SchedulerProvider.getIoScheduler())
                .subscribe(this::onCacheLoaded, CategoryRepository::onCacheError);
    }

    public static String readFile(File file) throws Exception {
        return FileUtils.readFile(file);
    }

    private void onCacheLoaded(String content) throws Exception {
        applyData(content, true);
    }

    public static void onCacheError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        CrashLogger.logError(Log.WARN, "CategoryList", "load from cache failed", throwable);
    }

    // ⚠️ 统一数据入口
    public final void applyData(String json, boolean fromCache) {
        ArrayList<CategoryModel> newCategories = parseCategories(json);
        if (newCategories == null || newCategories.size() == 0) {
            return;
        }

        // A cache read that finishes after accepted data, such as a network result, is dropped, so
        // it cannot overwrite newer data.
        if (fromCache && hasLoaded.get()) {
            return;
        }

        // ✅ 防重复
        String newHash = null;
        // The hash check applies only once earlier data exists: identical JSON (same MD5) is
        // ignored, and a null hash aborts the update. On the first load the hash is computed below
        // and stored even if it is null.
        if (dataHash != null) {
            newHash = Md5Utils.md5(json);
            if (newHash == null) {
                return;
            }
            if (dataHash.equals(newHash)) {
                return;
            }
        }
        // hash == null, for the first time load network.
        if (newHash == null) {
            newHash = Md5Utils.md5(json);
        }

        dataHash = newHash;
        categories = newCategories;

        if (liveCategories != null) {
            // postValue can be called from any thread; observers receive the list on the main
            // thread.
            liveCategories.postValue(categories);
        }

        hasLoaded.set(true);

        // ✅ 写缓存（只在远程成功后）
        if (!fromCache) {
            // Only network data is written back, so reading the cache never rewrites the file. A
            // write failure is logged, and the in-memory update stands.
            try {
                FileUtils.writeFile(cacheFile(), json);
            } catch (Exception e) {
                e.printStackTrace();
                CrashLogger.logError(Log.WARN, "CategoryList", "cache failed", e);
            }
        }
    }

    // 🔥 异步刷新
    public void refresh() {
        // compareAndSet lets just one caller start a download; other callers return while it runs.
        if (!refreshing.compareAndSet(false, true)) {
            return;
        }
        refreshing.set(true);
        // 算出安装天数
        String url = "https://service.example/napi/number/v7/list/art/column?lang=" + DeviceUtils.getLanguage()
                + "&days=" + host.daysSinceInstall();

        // doFinally clears refreshing after success or error, so a later stale check can start
        // another download.
        Observable.fromCallable(() -> downloadCategories(url))
                .observeOn(SchedulerProvider.getMainScheduler())
                .subscribeOn(SchedulerProvider.getIoScheduler())
                .doFinally(this::onRefreshFinished)
                .subscribe(this::onRefreshResponse, this::onRefreshError);
    }

    private void onRefreshFinished() throws Exception {
        refreshing.set(false);
    }

    private void onRefreshResponse(Response response) throws Exception {
        String content = response.body().string();
        applyData(content, false);
        // Set even when applyData dropped the content as empty or identical, so unchanged data
        // still counts as a refresh.
        lastRefreshTime = System.currentTimeMillis();
    }

    private void onRefreshError(Throwable throwable) throws Exception {
        refreshing.set(false);
        throwable.printStackTrace();
        CrashLogger.logError(Log.WARN, "CategoryList", "category refresh failed", throwable);
    }

    public static Response downloadCategories(String url) throws Exception {
        // Any exception thrown here reaches onRefreshError instead of onRefreshResponse.
        return OkHttpUtil.requestOrThrow(url);
    }

    // 解析分类
    public static ArrayList<CategoryModel> parseCategories(String json) {
        // Returns null for null input or malformed JSON. applyData treats null and an empty list
        // alike and keeps the current data.
        ArrayList<CategoryModel> categories = null;
        if (json != null) {
            try {
                Type type = new TypeToken<ArrayList<CategoryModel>>() {
                }.getType();
                Gson gson = new Gson();
                categories = gson.fromJson(json, type);
            } catch (Exception e) {
                CrashLogger.logError(Log.WARN, "CategoryList", "parse failed", e);
            }
        }
        return categories;
    }
}
