/*
 * Keeps track of which ids are unlocked, persisting each as a boolean in its own SharedPreferences
 * file and mirroring them in unlockedMap. The constructor reads the whole file on the computation
 * scheduler, swaps in the result on the main scheduler, and then tells the listener. unlock writes
 * the preference first and only then updates the map and notifies, both on the main scheduler.
 * Instances come from getInstance, which accepts only an Application.
 */
package com.mitadex.book.repository;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.common.CrashLogger;
import app.common.SchedulerProvider;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

public class UnlockRepository {
    public static UnlockRepository instance;
    public SharedPreferences prefs;
    public Context context;
    /**
     * Empty until the initial load is applied, and that load replaces the whole map.
     */
    public HashMap<String, Boolean> unlockedMap = new HashMap<>();
    public Listener listener;

    public UnlockRepository(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.mitadex.free.coloring.pages.games.unlock",
                Context.MODE_PRIVATE);
        loadUnlockData();
    }

    public final void loadUnlockData() {
        Observable.fromCallable(() -> {
            return loadAllUnlocks();
        }).observeOn(SchedulerProvider.getMainScheduler())
                .subscribeOn(SchedulerProvider.getComputationScheduler())
                .subscribe(this::applyUnlockMap, UnlockRepository::logLoadError);
    }

    private Map loadAllUnlocks() throws Exception {
        return readAllPrefs();
    }

    public final Map<String, Boolean> readAllPrefs() {
        // Every entry in this preferences file is taken as an unlocked id, and the cast is
        // unchecked.
        return (Map<String, Boolean>) prefs.getAll();
    }

    private void applyUnlockMap(Map allMap) throws Exception {
        // Copied into a new HashMap, so callers still holding the old map from getUnlockedMap do
        // not see the reload.
        this.unlockedMap = new HashMap<>(allMap);
        if (listener != null) {
            listener.onUnlockMapLoaded(this);
        }
    }

    public static void logLoadError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        CrashLogger.logError(Log.WARN, "UnlockRepository", "load unlock data failed", throwable);
    }

    public synchronized void unlock(final String id) {
        // An empty or null id is ignored.
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // The write runs on the computation scheduler. The map update and the listener call follow
        // on the main scheduler, only after the write has returned.
        Observable.fromCallable(() -> persistUnlock(id))
                .observeOn(SchedulerProvider.getMainScheduler())
                .map(unused -> markUnlocked(id, unused))
                .subscribeOn(SchedulerProvider.getComputationScheduler()).subscribe(
                        result -> notifyUnlocked(id, result),
                        UnlockRepository::logUnlockError
                );
    }

    private Boolean persistUnlock(String id) throws Exception {
        return writePref(id, true);
    }

    private Boolean markUnlocked(String id, Boolean unused) throws Exception {
        synchronized (UnlockRepository.this) {
            unlockedMap.put(id, true);
            return true;
        }
    }

    private void notifyUnlocked(String id, Boolean result) throws Exception {
        if (listener != null) {
            // Always reports true, since this path only unlocks.
            listener.onUnlockChanged(this, id, true);
        }
    }

    public static void logUnlockError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        CrashLogger.logError(Log.WARN, "UnlockRepository", "set item unlock failed", throwable);
    }

    public final Boolean writePref(String bookId, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(bookId,
                value);
        // commit writes synchronously. Its result is not checked, and true is returned regardless.
        editor.commit();
        return true;
    }

    public static UnlockRepository getInstance(Context context) {
        // Any context that is not an Application throws, so the stored context is always the
        // application.
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Please initialize with application context");
        }
        if (instance == null) {
            synchronized (UnlockRepository.class) {
                if (instance == null) {
                    instance = new UnlockRepository(context);
                }
            }
        }
        return instance;
    }

    public synchronized HashMap<String, Boolean> getUnlockedCopy() {
        // A snapshot that later unlocks do not change.
        return new HashMap<>(unlockedMap);
    }

    public synchronized HashMap<String, Boolean> getUnlockedMap() {
        // Returns the live map, which later unlocks change in place.
        return unlockedMap;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onUnlockMapLoaded(UnlockRepository repository);

        void onUnlockChanged(UnlockRepository repository, String bookId, boolean isUnlocked);
    }
}
