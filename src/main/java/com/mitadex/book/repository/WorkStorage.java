/*
 * Keeps an in-memory cache of Work records loaded from the app database, and mirrors cache changes
 * through LiveData and an optional listener. Writes and deletes run their database or file step on
 * the IO scheduler. They then update the cache and post a fresh list copy on the main scheduler,
 * and finally report to the listener and a Boolean callback. The list and the id map are shared
 * state guarded by the instance lock. One instance per process is built from the Application
 * context, and its constructor starts the initial load, so lookups can miss until that load
 * finishes. It also moves or deletes work files on disk, with one-time migration and cleanup
 * passes gated by stored flags.
 */
package com.mitadex.book.repository;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.mitadex.book.data.AppDatabase;
import com.mitadex.book.model.Work;
import com.mitadex.book.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Observable;

import app.common.CrashLogger;
import app.common.SchedulerProvider;
import app.common.NumberPreferences;
import app.common.PathUtil;
import app.common.RatingPrefs;

public class WorkStorage {
    /**
     * Volatile so that, with the double-checked locking in getInstance, another thread sees a
     * fully constructed instance.
     */
    public static volatile WorkStorage instance;
    public Context context;
    /**
     * Index of the cached works by id, holding the same Work objects as works; the cache methods
     * here change both together under the instance lock.
     */
    public HashMap<String, Work> worksById = new HashMap<>();
    /**
     * Cached works in display order; works inserted through updateProgress are placed at index 0.
     */
    public ArrayList<Work> works = new ArrayList<>();
    /**
     * A single listener; setListener replaces any earlier one, and null turns notifications off.
     */
    public WorkStorageListener listener;

    /**
     * Starts as null, so observers see null until the first load posts a list.
     */
    public MutableLiveData<ArrayList<Work>> worksLiveData = new MutableLiveData<>(null);

    public WorkStorage(Context context) {
        this.context = context;
        // Starts the asynchronous load; the cache stays empty until it completes on the main
        // scheduler.
        loadWorks();
    }

    public static WorkStorage getInstance(Context context){
        // A non-Application context is rejected with IllegalArgumentException, even after the
        // instance already exists.
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Please initialize with application context");
        }

        // The unsynchronized check skips the lock once the instance exists; the inner check stops
        // two racing callers from both constructing one.
        if (instance == null) {
            synchronized (WorkStorage.class) {
                if (instance == null) {
                    instance = new WorkStorage(context);
                }
            }
        }

        return instance;
    }

    public LiveData<ArrayList<Work>> getWorksLiveData() {
        return worksLiveData;
    }

    /**
     * An id with no cached entry becomes a new Work whose raw id and work id are both workId,
     * inserted at the front of the cache. A cached one is changed in place, so the update path
     * only saves it and re-posts the list. For example, updateProgress("w1", 40, cb) with w1
     * unknown inserts it with progress 40, and cb gets true after the save.
     */
    public void updateProgress(@NonNull String workId, @IntRange(from = 0, to = 100) int progress, @Nullable PageRepository.Callback<Boolean> callback) {
        boolean isNewItem = false;
        Work work;
        synchronized (this) {
            work = worksById.get(workId);
        }

        if (work == null) {
            work = new Work();
            work.setRawId(workId);
            work.setWorkId(workId);
            work.setWorkPicPath(PathUtil.getWorkPath(context, workId));
            isNewItem = true;
        }

        // The timestamp and progress are set on the cached object itself, outside the lock, before
        // the asynchronous save.
        work.setLastModified(System.currentTimeMillis());
        work.setProgress(progress);

        if (isNewItem) {
            insertWorkAsync(work, callback);
        } else {
            updateWorkAsync(work, callback);
        }
    }

    /**
     * 同步添加作品
     */
    public final Work saveToDatabase(@NonNull final Work work) {
        // Runs on the calling thread; the async paths reach it on the IO scheduler. It returns the
        // same object so it can flow down the Rx chain.
        AppDatabase.getInstance(context).workDao().save(work);
        return work;
    }

    /**
     * 异步添加作品
     *
     */
    public void insertWorkAsync(@NonNull final Work work, PageRepository.Callback<Boolean> callback) {
        // saveNewWork runs on the IO scheduler, because the subscribeOn nearest the source decides
        // the subscription thread; observeOn then moves cacheNewWork and the result handlers onto
        // the main scheduler. A database error skips caching and goes to onSaveFailed, which
        // reports false.
        Observable.fromCallable(() -> saveNewWork(work)).observeOn(SchedulerProvider.getMainScheduler()).subscribeOn(SchedulerProvider.getIoScheduler()).map(w -> cacheNewWork(w)).subscribeOn(SchedulerProvider.getComputationScheduler()).subscribe(w -> this.onWorkSavedCallback(callback, w), e -> onSaveFailed(callback, e));
    }

    public final void loadWorks() {
        // Same threading as the insert chain: the query runs on IO, then setWorks and the listener
        // run on the main scheduler. A failure is only logged, leaving the cache and LiveData as
        // they were.
        Observable.fromCallable(this::queryWorksFromDb).observeOn(SchedulerProvider.getMainScheduler()).subscribeOn(SchedulerProvider.getIoScheduler()).map(works -> setWorks(works)).subscribeOn(SchedulerProvider.getComputationScheduler()).subscribe(works -> notifyWorksLoaded(works), err -> {
                    onLoadFailed(err);
                });

    }

    public final List<Work> queryAllWorks() {
        return AppDatabase.getInstance(context).workDao().getAll();
    }

    /**
     * Moves each work's task files and picture out of its per-id directory into the shared task
     * and output directories, renaming the picture to the raw id plus .png, then removes the old
     * directory. Works without that directory are skipped. A null or empty cache marks the
     * migration done without moving anything, so later calls return at once.
     */
    public final void migratePngFiles() {
        if (RatingPrefs.isPngFormatMigrated(context)) return;
        if (works == null || works.size() == 0) {
            RatingPrefs.setPngFormatMigrated(context);
            return;
        }

        for (Work work : works) {
            String workIdDir = PathUtil.getDirPath(context, work.getRawId());
            if (!new File(workIdDir).exists()) {
                continue;
            }

            FileUtils.moveFile(PathUtil.getTaskPath(context, work.getRawId()), FileUtils.getTaskDir(context), work.getRawId());
            FileUtils.moveFile(PathUtil.getWorkPath(context, work.getRawId()), FileUtils.getOutputDir(context), work.getRawId() + ".png");
            FileUtils.deleteDir(workIdDir);
        }
        RatingPrefs.setPngFormatMigrated(context);
    }

    /**
     * Only Error is caught; an Exception from the delete reaches the caller.
     */
    public static void clearWorkDir(Context context, String id) {
        try {
            FileUtils.delete(PathUtil.getDirPath(context, id));
        } catch (Error ignore) {

        }
    }

    /**
     * Both modes remove the output picture and the task entry under Documents; includeTaskFiles
     * also removes the zip.
     */
    public final void deleteWorkFilesOnDisk(String id, boolean includeTaskFiles) {
        if (includeTaskFiles) {
            FileUtils.deleteDocumentFile(this.context, "Documents", "zips", id + ".zip");
            FileUtils.deleteDocumentFile(this.context, "Documents", "outputs", id + ".png");
            FileUtils.deleteDocumentFile(this.context, "Documents", "tasks", id);
        } else {
            FileUtils.deleteDocumentFile(this.context, "Documents", "outputs", id + ".png");
            FileUtils.deleteDocumentFile(this.context, "Documents", "tasks", id);
        }
    }

    /**
     * Lets a missing-work path report failure without a null check at each caller.
     */
    public static void postFalse(@Nullable PageRepository.Callback<Boolean> callback) {
        if (callback != null) {
            callback.onResult(false);
        }
    }

    private Work deleteWorkAndFiles(Work work, boolean includeTaskFiles) throws Exception {
        return deleteWorkFromDb(work, includeTaskFiles);
    }

    /**
     * On the delete path target and work are the same object; target is removed from the list, and
     * work is passed on to notifyWorkDeleted.
     */
    private Work removeWorkFromCache(Work target, @NonNull String workId, Work work) throws Exception {
        synchronized (this) {
            works.remove(target);
            worksById.remove(workId);
        }

        // The posted copy is taken after the removal, so observers get a list without the deleted
        // work.
        postWorksToLiveData();
        return work;
    }

    private void notifyWorkDeleted(@Nullable PageRepository.Callback<Boolean> callback, Work target) throws Exception {
        if (listener != null) {
            listener.onWorkDeleted(this, target);
        }

        if (callback != null) {
            callback.onResult(true);
        }
    }

    public interface WorkStorageListener {

        void onWorksLoaded(@NonNull WorkStorage instance);

        void onWorkSaved(@NonNull WorkStorage instance, @NonNull Work work);

        void onWorkDeleted(@NonNull WorkStorage instance, @NonNull Work work);
    }

    /**
     * Starts a work over: its fills and picture are deleted and its progress goes back to 0.
     */
    public void resetWork(String workId, @Nullable PageRepository.Callback<Boolean> callback) {
        deleteWorkFilesOnDisk(workId, false);
        FileUtils.delete(FileUtils.getWorkFilePath(context, workId));
        updateProgress(workId, 0, callback);
    }

    /**
     * Keeps the zip on disk; deleteWorkAsync with true removes it as well.
     */
    public void deleteWork(String workId, @Nullable PageRepository.Callback<Boolean> callback) {
        deleteWorkAsync(workId, false, callback);
    }

    public void setListener(WorkStorageListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null for unknown ids and before the initial load has finished.
     */
    @Nullable
    public Work getWork(@NonNull String workId) {
        synchronized (this) {
            return worksById.get(workId);
        }
    }

    /**
     * Called on the main thread with the lock held, so the PNG migration runs before any reader
     * sees the new cache.
     */
    private List<Work> setWorks(@NonNull List<Work> list) throws Exception {
        // The list and map are rebuilt together under one lock, so locked readers never see one
        // updated without the other. With duplicate work ids, the map keeps the last work while
        // the list keeps them all.
        synchronized (this) {
            works.clear();
            works.addAll(list);

            worksById.clear();
            for (Work w : works) {
                worksById.put(w.getWorkId(), w);
            }

            migratePngFiles();
        }

        postWorksToLiveData();
        return list;
    }

    private void notifyWorksLoaded(List<Work> list) throws Exception {
        if (listener != null) {
            listener.onWorksLoaded(this);
        }
    }

    public static void onLoadFailed(Throwable err) throws Exception {
        err.printStackTrace();
        CrashLogger.logError(Log.WARN, "WorkStorage", "load works from db failed.", err);
    }

    /**
     * Posts a copy, so observers hold a snapshot that later cache edits do not change. postValue
     * may be called from any thread, and only the last value posted before delivery reaches
     * observers.
     */
    public final synchronized void postWorksToLiveData() {
        ArrayList<Work> copied = new ArrayList<>(works);
        worksLiveData.postValue(copied);
    }

    public void updateWorkAsync(@NonNull Work work, @Nullable PageRepository.Callback<Boolean> callback) {
        // The caller has already changed the cached object, so the main-scheduler step only
        // re-posts the list. A failed save leaves that in-memory change in place and reports
        // false.
        Observable.fromCallable(() -> saveExistingWork(work)).observeOn(SchedulerProvider.getMainScheduler()).subscribeOn(SchedulerProvider.getIoScheduler()).map(w -> refreshLiveData(w)).subscribeOn(SchedulerProvider.getComputationScheduler()).subscribe(w -> onWorkUpdatedCallback(callback, w), e -> onUpdateFailed(callback, e));
    }

    /**
     * 私有文件里的老文件清空
     */
    @SuppressLint("CheckResult")
    public void cleanupDoneFilesIfNeeded() {

        // Without a context no paths can be resolved, so nothing runs.
        if (context == null) {
            return;
        }

        // The flag makes this a one-time pass; deleteDoneWorkFiles sets it after its loop.
        if (NumberPreferences.getBoolean(context, "clear_done_files", false)) return;

        // Runs on the main scheduler; errors are only logged.
        Completable.fromAction(WorkStorage.this::deleteDoneWorkFiles).subscribeOn(SchedulerProvider.getMainScheduler()).subscribe(WorkStorage::doNothing, WorkStorage::onDeleteOldFilesFailed);
    }

    private synchronized void deleteDoneWorkFiles() {
        // An empty cache returns before the flag is set, so the pass is tried again on a later
        // call.
        if (works == null || works.size() == 0) return;

        for (Work work : works) {
            // Only finished works, with progress 100, lose their page, map, output and special
            // files.
            if (work.getProgress() != 100) continue;
            WorkStorage.deleteWorkFiles(context, work.getWorkId());
        }
        NumberPreferences.putBoolean(this.context, "clear_done_files", true);
    }

    public static void doNothing() throws Exception {

    }

    public static void onDeleteOldFilesFailed(Throwable e) throws Exception {
        CrashLogger.logError(Log.WARN, "WorkStorage", "fail delete old work done files", e);
    }

    public HashMap<String, Work> getWorkMap() {
        synchronized (this) {
            // A shallow copy: callers may change the map freely, but the Work objects are shared
            // with the cache.
            return (HashMap<String, Work>) worksById.clone();
        }
    }

    public void deleteWorkAsync(String workId, boolean includeTaskFiles, PageRepository.Callback<Boolean> callback) {
        Work target;
        synchronized (this) {
            target = worksById.get(workId);
        }
        // For an unknown id, false is reported through the computation scheduler rather than
        // inline.
        if (target == null) {
            SchedulerProvider.getComputationScheduler().scheduleDirect(() -> postFalse(callback));
            return;
        }

        // The database delete and file removal run on IO. Only after they succeed is the work
        // removed from the cache and the listener and callback told, on the main scheduler.
        Observable.fromCallable(() -> deleteWorkAndFiles(target, includeTaskFiles)).observeOn(SchedulerProvider.getMainScheduler()).subscribeOn(SchedulerProvider.getIoScheduler()).map(w -> removeWorkFromCache(target, workId, w)).subscribeOn(SchedulerProvider.getComputationScheduler()).subscribe(w -> notifyWorkDeleted(callback, w), e -> onDeleteFailed(callback, e));
    }

    public static void onDeleteFailed(@Nullable PageRepository.Callback<Boolean> callback, Throwable e) throws Exception {
        e.printStackTrace();
        CrashLogger.logError(Log.WARN, "WorkStorage", "delete work from db failed.", e);
        if (callback != null) {
            callback.onResult(false);
        }
    }

    /**
     * Removes four fixed entries under the work's per-id directory; the directory itself stays.
     */
    public static void deleteWorkFiles(Context context, String workId) {
        String taskDirPath = PathUtil.getDirPath(context, workId);
        String pagePath = taskDirPath + "/page.png";
        String maskPath = taskDirPath + "/map.png";
        String resultFolderPath = taskDirPath + "/output";
        String specialPath = taskDirPath + "/special.png";

        FileUtils.delete(pagePath);
        FileUtils.delete(maskPath);
        FileUtils.delete(resultFolderPath);
        FileUtils.delete(specialPath);

    }

    /**
     * The database row goes first, then the files; if the delete throws, the files are kept and
     * the error ends the chain.
     */
    public final Work deleteWorkFromDb(Work work, boolean includeTaskDir) {
        AppDatabase.getInstance(context).workDao().delete(work);
        deleteWorkFilesOnDisk(work.getWorkId(), includeTaskDir);

        return work;
    }

    private Work saveNewWork(Work work) throws Exception {
        return saveToDatabase(work);
    }

    private Work cacheNewWork(Work work) throws Exception {
        synchronized (this) {
            // New works go to the front of the list, so the newest appears first; one cached under
            // the same id by an earlier insert is replaced.
            works.remove(worksById.put(work.getRawId(), work));
            works.add(0, work);
        }

        postWorksToLiveData();
        return work;
    }

    private void onWorkSavedCallback(PageRepository.Callback<Boolean> callback, Work w) throws Exception {
        if (listener != null) {
            listener.onWorkSaved(WorkStorage.this, w);
        }

        if (callback != null) {
            callback.onResult(true);
        }
    }

    public static void onSaveFailed(PageRepository.Callback<Boolean> callback, Throwable e) throws Exception {
        e.printStackTrace();
        CrashLogger.logError(Log.WARN, "WorkStorage", "update work from db failed.", e);
        if (callback != null) {
            callback.onResult(false);
        }
    }

    private List<Work> queryWorksFromDb() throws Exception {
        return queryAllWorks();
    }

    private Work saveExistingWork(Work work) throws Exception {
        return saveToDatabase(work);
    }

    private Work refreshLiveData(Work w) throws Exception {
        postWorksToLiveData();
        return w;
    }

    private void onWorkUpdatedCallback(PageRepository.Callback<Boolean> callback, Work work) throws Exception {
        if (listener != null) {
            listener.onWorkSaved(WorkStorage.this, work);
        }

        if (callback != null) {
            callback.onResult(true);
        }
    }

    public static void onUpdateFailed(PageRepository.Callback<Boolean> callback, Throwable e) throws Exception {
        e.printStackTrace();
        CrashLogger.logError(Log.WARN, "WorkStorage", "update work from db failed.", e);
        if (callback != null) {
            callback.onResult(false);
        }
    }

}
