/*
 * Keeps the set of favorite page ids in SharedPreferences as one comma-joined string, mirrored in
 * an insertion-ordered LiveData set. Construction starts a load that replaces the LiveData value
 * and then tells the listener. toggleFavorite reads the current membership, writes the new list to
 * preferences, then changes and posts the set, and finally notifies the single listener. Setting a
 * listener replaces any earlier one.
 */
package com.mitadex.book.repository;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;

import app.common.CrashLogger;
import app.common.SchedulerProvider;

public class FavoriteStorage {

    public interface FavoriteListener {
        void onFavoriteChanged(FavoriteStorage source, String pageId, boolean favorite);
        void onFavoritesLoaded(FavoriteStorage source);
    }


    public static FavoriteStorage instance;

    /**
     * Favorite ids in insertion order; updateFavoriteSet changes this same instance in place and
     * re-posts it.
     */
    public MutableLiveData<LinkedHashSet<String>> favoritesLive = new MutableLiveData<>(new LinkedHashSet<>());
    public FavoriteListener listener;
    public Context context;
    public SharedPreferences prefs;

    /**
     * Returns a copy, so callers can iterate or change it without touching the live set.
     */
    public synchronized Set<String> getFavorites() {
       return new LinkedHashSet<>(favoritesLive.getValue());
    }

    public synchronized MutableLiveData<LinkedHashSet<String>> getFavoritesLive() {
        return favoritesLive;
    }

    public static FavoriteStorage getInstance(Context context) {
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Please initialize with application context");
        }
        if (instance == null) {
            synchronized (FavoriteStorage.class) {
                if (instance == null) {
                    instance = new FavoriteStorage(context);
                }
            }
        }
        return instance;
    }

    public FavoriteStorage(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.example.friend.color.art.by.number.favorite",
                Context.MODE_PRIVATE);
        // Loading starts at once, so favoritesLive stays empty until applyLoaded runs and the
        // listener hears onFavoritesLoaded.
        loadInitial();
    }

    public final void loadInitial() {
        // Both the read and the result run on the main scheduler; applyLoaded uses setValue, which
        // LiveData only allows on the main thread.
        Observable.fromCallable(this::loadFavorites)
                .subscribeOn(SchedulerProvider.getMainScheduler())
                .observeOn(SchedulerProvider.getMainScheduler())
                .subscribe(this::applyLoaded, FavoriteStorage::logLoadError);
    }

    private List loadFavorites() throws Exception {
        List ids = readIds();
        return ids;
    }

    private void applyLoaded(List ids) throws Exception {
        LinkedHashSet set = new LinkedHashSet(ids);
        favoritesLive.setValue(set);
        if (listener != null) {
            listener.onFavoritesLoaded(this);
        }
    }

    public final List<String> readIds() {
        String ids = prefs.getString("favorites_ids", "");
        // An unset or empty value yields an empty list; "a,b" yields [a, b].
        return !TextUtils.isEmpty(ids) ? Arrays.asList(ids.split(",")) : new ArrayList<>();
    }

    public void setListener(FavoriteListener listener) {
        this.listener = listener;
    }

    public static void logLoadError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        CrashLogger.logError(Log.WARN, "FavoriteStorage", "load favorite data failed", throwable);
    }

    public synchronized void toggleFavorite(String pageId) {
        if (TextUtils.isEmpty(pageId)) return;
        LinkedHashSet set = favoritesLive.getValue();
        // The new state inverts current membership: with {a, b}, toggling b gives favorite=false,
        // writes "a" to preferences, leaves {a} in the set and reports (b, false).
        boolean favorite = !set.contains(pageId);
        // Preferences are written first, then the set is changed and posted, then the listener is
        // told on the computation scheduler; if writing throws, the later steps are skipped and
        // the error is only logged.
        Observable.fromCallable(() -> saveFavorite(pageId, favorite))
                .subscribeOn(SchedulerProvider.getMainScheduler())
                .map((saved) -> updateFavoriteSet(favorite, set, pageId, saved))
                .observeOn(SchedulerProvider.getComputationScheduler())
                .subscribe(
                        (ignored) -> notifyFavoriteChanged(pageId, favorite, ignored),
                        FavoriteStorage::logToggleError);

    }

    private Boolean saveFavorite(String pageId, boolean favorite) throws Exception {
        return writeIds(pageId, favorite);
    }

    private Boolean updateFavoriteSet(boolean favorite, LinkedHashSet set, String pageId, Boolean saved)
            throws Exception {
        // Locks the instance so this change does not interleave with synchronized readers such as
        // getFavorites.
        synchronized (this) {
            if (favorite) {
                set.add(pageId);
            } else {
                set.remove(pageId);
            }
            favoritesLive.postValue(set);
        }
        return true;
    }

    private void notifyFavoriteChanged(String pageId, boolean favorite, Boolean ignored)
            throws Exception {
        if (listener != null) {
            listener.onFavoriteChanged(this, pageId, favorite);
        }
    }

    public static void logToggleError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        CrashLogger.logError(Log.WARN, "FavoriteStorage", "set item favorite failed", throwable);
    }

    /**
     * Builds the stored list from the current set plus or minus id; toggleFavorite adds only ids
     * that are absent, so the list holds no duplicates. commit writes synchronously before
     * returning.
     */
    public final boolean writeIds(String id, boolean favorite) {
        SharedPreferences.Editor editor = prefs.edit();
        List<String> ids = new ArrayList<String>(favoritesLive.getValue());
        if (favorite) {
            ids.add(id);
        } else {
            ids.remove(id);
        }
        editor.putString("favorites_ids", TextUtils.join(",", ids));
        editor.commit();
        return true;
    }

}
