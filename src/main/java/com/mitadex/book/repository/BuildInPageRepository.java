/*
 * Loads the page list bundled in the app assets once, off the main thread, and serves it filtered
 * by tag. getInstance creates the single instance, and its constructor starts reading
 * build_in_pages/list.json on the computation scheduler. The JSON is parsed as RemoteData, its
 * list is stored in pages on the main thread, and the listener is notified. Until that finishes,
 * getPageItems returns an empty list.
 */
package com.mitadex.book.repository;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.mitadex.book.model.RemoteData;
import com.mitadex.book.model.RemotePageItem;
import com.mitadex.book.utils.FileUtils;

import java.util.ArrayList;

import io.reactivex.Observable;

import app.common.CrashLogger;
import app.common.SchedulerProvider;

public class BuildInPageRepository {
    public static BuildInPageRepository instance;

    public Context context;
    /**
     * Only one listener is held, and setListener replaces it. It is called just once, when loading
     * succeeds, so a listener set afterwards gets no callback.
     */
    public Listener listener;

    // 🔥 数据缓存
    public ArrayList<RemotePageItem> pages;

    /**
     * get instance
     */
    public static BuildInPageRepository getInstance(Context context) {
        // Requiring an Application context keeps the long-lived singleton from holding a
        // shorter-lived context such as an Activity.
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Please initialize with application context");
        }
        if (instance == null) {
            synchronized (BuildInPageRepository.class) {
                if (instance == null) {
                    instance = new BuildInPageRepository(context);
                }
            }
        }
        return instance;
    }

    public BuildInPageRepository(Context context) {
        this.context = context;
        startLoading();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // 🔥 异步加载
    public final void startLoading() {
        // subscribeOn runs loadPages on the computation scheduler, and observeOn delivers the
        // result or error on the main scheduler.
        Observable.fromCallable(this::loadPages)
                .observeOn(SchedulerProvider.getMainScheduler())
                .subscribeOn(SchedulerProvider.getComputationScheduler())
                .subscribe(this::onPagesLoaded, BuildInPageRepository::onLoadError);
    }

    private ArrayList loadPages() throws Exception {
        return readBuildInPages();
    }

    private void onPagesLoaded(ArrayList list) throws Exception {
        // On a null list, pages keeps its old value and the listener is not called.
        if (list != null) {
            pages = list;

            // 回调
            if (listener != null) {
                listener.onLoaded(this);
            }
        }
    }

    public static void onLoadError(Throwable e) throws Exception {
        e.printStackTrace();
        CrashLogger.logError(Log.WARN, "BuildInPages", "load build-in pages failed.", e);
    }

    public final ArrayList<RemotePageItem> readBuildInPages() throws Exception {
        // 读取列表
        return RemoteData.parse(FileUtils.readStream(context.getAssets().open("build_in_pages/list.json"))).data;
    }

    /**
     * 获取图片列表
     */
    public ArrayList<RemotePageItem> getPageItems(String tag) {
        // A new list is built on each call, so callers can change it without touching pages,
        // though the items themselves are shared.
        ArrayList<RemotePageItem> items = new ArrayList<>();
        if (pages == null) {
            return items;
        }
        if (tag == null || tag.equals("data_good")) {
            // null和"data_good"表示所有color图
            items.addAll(pages);
        } else {
            // 根据标签取相关图片
            for (RemotePageItem item : pages) {
                ArrayList<String> tags = item.getTags();
                // Items with no tags list are skipped instead of failing.
                if (tags != null && tags.contains(tag)) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    // 回调接口
    public interface Listener {
        void onLoaded(BuildInPageRepository repo);
    }
}
