/*
 * Downloads page zip archives with OkDownload, keeping one task per page id and reporting each
 * task's progress through a LiveData stored on the task under tag key 1. enqueue creates or reuses
 * a task, attaches a fresh TaskState, and either starts the download with the shared listener or,
 * if the file is already complete, moves it straight to the zip cache. The listener turns start,
 * progress and end callbacks into TaskState updates. A finished download is marked COMPLETE only
 * after moveToCache has moved the file on the IO scheduler. The constructor installs the global
 * OkDownload instance, so it must run before any task is built.
 */
package com.mitadex.book.repository;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;
import com.mitadex.book.model.RemotePageItem;
import com.mitadex.book.utils.DownloadConnection;
import com.mitadex.book.utils.FileUtils;

import java.io.File;
import java.util.HashMap;

import io.reactivex.Observable;

import app.common.CrashLogger;
import app.common.SchedulerProvider;

public class DownloadManager {
    /**
     * Mutable state for one task; the listener and moveToCache change fields on the same instance
     * and re-post it, so observers get the same object each time with updated fields.
     */
    public static class TaskState {
        public TaskStatus status;
        public Throwable error;
        /**
         * A whole percentage from 0 to 100 computed in progress(), not a byte count.
         */
        public long progress;

        public TaskState() {
            status = TaskStatus.PENDING;
            progress = 0;
        }

        public long getProgress() {
            return progress;
        }

        public TaskStatus getStatus() {
            return status;
        }

        /**
         * Used on cancel, so a cancelled task reads as PENDING with no progress or error and can
         * be enqueued again.
         */
        public void reset() {
            progress = 0;
            status = TaskStatus.PENDING;
            error = null;
        }

        public void setError(Throwable error) {
            this.error = error;
        }

        public void setProgress(long progress) {
            this.progress = progress;
        }

        public void setStatus(TaskStatus status) {
            this.status = status;
        }

        @Override
        public String toString() {
            // RUNNING gives text such as RUNNING::42, FAIL appends the error's text, and the other
            // states give only the status name.
            switch (status) {
                case RUNNING:
                    return status + "::" + progress;
                case FAIL:
                    return status + "::" + error.toString();
                case PENDING:
                case COMPLETE:
                default:
                    return status.toString();
            }
        }
    }

    public enum TaskStatus {
        PENDING, RUNNING, COMPLETE, FAIL
    }


    public static DownloadManager instance;
    public Context context;
    /**
     * Maps page id to its task; no method here removes entries, so each page keeps one task for
     * the manager's life and later enqueues reuse it.
     */
    public HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

    public static DownloadManager getInstance(Context context) {
        // Only an Application context is accepted because the singleton holds on to it; the check
        // runs on every call, but only the first call's context is stored.
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Please initialize with application context");
        }
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(context);
                }
            }
        }
        return instance;
    }

    public DownloadManager(Context context) {
        this.context = context;
        // Downloads land in a "Download" subdirectory first, so files reach the zip cache only
        // through moveToCache.
        this.downloadDir = FileUtils.getSubDir(context, "Download");
        OkDownload.Builder builder = new OkDownload.Builder(context);
        builder.connectionFactory(new DownloadConnection.Factory());
        // Sets OkDownload's global instance with this connection factory; tasks built afterwards
        // use it.
        OkDownload.setSingletonInstance(builder.build());
    }

    public File downloadDir;

    /**
     * Synchronized so two calls for the same page cannot both create a task. Returns null for a
     * null item, otherwise the cached or new task for the item's raw id.
     */
    public synchronized DownloadTask enqueue(RemotePageItem item) {
        if (item == null) {
            return null;
        }
        String pageId = item.getRawId();
        DownloadTask task = tasks.get(pageId);
        if (task == null) {
            String zipLink = item.getZip();
            // Both path variants are rewritten, so .../v2/number_special/x.zip becomes
            // .../v2/number_v2/x.zip; an empty link is passed on unchanged.
            if (!TextUtils.isEmpty(zipLink)) {
                zipLink = zipLink.replace("/v2/number/", "/v2/number_v2/");
                zipLink = zipLink.replace("/v2/number_special/", "/v2/number_v2/");
            }
            String fileName = pageId + ".zip";
            // Priority grows with the map size: the first page gets 1 and the third gets 3. An
            // already completed file lets OkDownload finish without downloading, each download
            // uses one connection, and progress callbacks come at most every 200 ms.
            task = new DownloadTask.Builder(zipLink, downloadDir)
                    .setMinIntervalMillisCallbackProcess(200)
                    .setFilename(fileName)
                    .setPriority(tasks.size() + 1)
                    .setPassIfAlreadyCompleted(true)
                    .setConnectionCount(1)
                    .build();
            tasks.put(pageId, task);
            // The plain tag holds the page id, which moveToCache and the error logs read back; tag
            // key 1 holds the state LiveData.
            task.setTag(pageId);
            MutableLiveData<TaskState> liveData = new MutableLiveData<>(new TaskState());
            task.addTag(1, liveData);
        }

        // IDLE or UNKNOWN means nothing is running, so the state is replaced and the download
        // starts; COMPLETED skips downloading and moves the file into the cache; for pending or
        // running tasks the existing LiveData stays, so current observers keep getting updates.
        // Because the LiveData is replaced on restart, observers must call observeTask again after
        // enqueue.
        StatusUtil.Status taskStatus = StatusUtil.getStatus(task);
        if (StatusUtil.Status.UNKNOWN == taskStatus || StatusUtil.Status.IDLE == taskStatus) {
            MutableLiveData<TaskState> liveData = new MutableLiveData<>(new TaskState());
            task.addTag(1, liveData);
            task.enqueue(downloadListener);
        } else if (StatusUtil.Status.COMPLETED == taskStatus) {
            MutableLiveData<TaskState> liveData = new MutableLiveData<>(new TaskState());
            task.addTag(1, liveData);
            moveToCache(task);
        }
        return task;
    }

    /**
     * Null for a page that was never enqueued, otherwise the LiveData currently attached to its
     * task.
     */
    public LiveData<TaskState> observeTask(String pageId) {
        DownloadTask task = tasks.get(pageId);
        if (task == null) {
            return null;
        }
        return getLiveData(task);
    }

    /**
     * Shared by every enqueued task; each callback finds its state through the task's tag key 1.
     */
    public DownloadListener1 downloadListener = new DownloadListener1() {

        @Override
        public void retry(DownloadTask task, ResumeFailedCause info) {
        }

        @Override
        public void taskEnd(DownloadTask task, EndCause status, Exception e,
                      Listener1Assist.Listener1Model info) {
            MutableLiveData<TaskState> liveData = getLiveData(task);
            TaskState state = liveData.getValue();
            // Completion is not marked here; moveToCache sets COMPLETE once the file move
            // succeeds, or FAIL if it throws.
            if (status == EndCause.COMPLETED) {
                moveToCache(task);
            } else if (status == EndCause.ERROR) {
                state.setStatus(TaskStatus.FAIL);
                state.setError(e);
                liveData.postValue(state);
                CrashLogger.logError(Log.WARN, "DownloadManager", "Download Error id:" + task.getTag(), e);
            } else if (status == EndCause.CANCELED) {
                state.reset();
                liveData.postValue(state);
            } else {
                state.setStatus(TaskStatus.FAIL);
                Exception e2 = new Exception("strange download error: " + status);
                state.setError(e2);
                liveData.postValue(state);
                CrashLogger.logError(Log.WARN, "DownloadManager", "Download Error, id:" + task.getTag(), e2);
            }
        }

        @Override
        public void connected(DownloadTask task, int taskId, long sofar, long total) {
        }

        @Override
        public void taskStart(DownloadTask task, Listener1Assist.Listener1Model info) {
            MutableLiveData<TaskState> liveData = getLiveData(task);
            if (liveData != null) {
                TaskState state = liveData.getValue();
                state.setStatus(TaskStatus.RUNNING);
                liveData.postValue(state);
            }
        }

        @Override
        public void progress(DownloadTask task, long current,
                      long total) {
            // Converts bytes to a whole percentage: 512 of 2048 gives 25; a total of zero or less
            // gives 0 instead of dividing by zero.
            long percent = total > 0 ? current * 100 / total : 0;
            MutableLiveData<TaskState> liveData = getLiveData(task);
            if (liveData != null) {
                TaskState state = liveData.getValue();
                state.setStatus(TaskStatus.RUNNING);
                state.setProgress(percent);
                liveData.postValue(state);
            }
        }
    };

    /**
     * Unchecked cast of tag key 1; it is null if the tag was never set, which is why taskStart and
     * progress test for null.
     */
    public final MutableLiveData<TaskState> getLiveData(DownloadTask task) {
        return (MutableLiveData<TaskState>) task.getTag(1);
    }

    public final void moveToCache(DownloadTask task) {
        // Page id, paths and LiveData are captured before the async move, so if enqueue later
        // swaps tag key 1 the result still reaches the state this download belonged to.
        String pageId = (String) task.getTag();
        String srcPath = task.getFile().getPath();
        String destPath = FileUtils.getZipBasePath(context);
        MutableLiveData<TaskState> liveData = getLiveData(task);
        // The move runs on the IO scheduler with no observeOn after it, so both result callbacks
        // run on that thread and must use postValue.
        Observable.fromCallable(() -> {
            FileUtils.moveFile(srcPath, destPath, String.format("%s.zip", pageId));
            return task;
        }).subscribeOn(SchedulerProvider.getIoScheduler())
                .subscribe(
                        (item) -> {
                            TaskState state = liveData.getValue();
                            state.setStatus(TaskStatus.COMPLETE);
                            liveData.postValue(state);
                        },
                        (err) -> {
                            TaskState state = liveData.getValue();
                            state.setStatus(TaskStatus.FAIL);
                            state.setError(err);
                            liveData.postValue(state);
                            CrashLogger.logError(Log.WARN, "DownloadManager", "move Error!", err);
                        }
                );


    }
}
