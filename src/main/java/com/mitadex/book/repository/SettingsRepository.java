/*
 * Holds one set of settings for the whole process. Each LiveData is seeded from RatingPrefs when
 * the singleton is first built, and after that it changes only through these setters. Each setter
 * writes RatingPrefs first and then posts the value, so observers such as the coloring screen see
 * the change and a later start reads it back.
 */
package com.mitadex.book.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.common.RatingPrefs;

/**
 * The user's settings as LiveData, kept in RatingPrefs (defaults there, some from remote config):
 * auto next, colour splatter, hide completed, sound, vibration and the hint pattern.
 */
public class SettingsRepository {
    /**
     * Built once by getInstance; the context passed on later calls is ignored.
     */
    public static SettingsRepository instance;

    private final Context context;
    private final MutableLiveData<Boolean> autoNext;
    private final MutableLiveData<Boolean> colorSplatter;
    private final MutableLiveData<Boolean> hideComplete;
    private final MutableLiveData<Boolean> sound;
    private final MutableLiveData<Boolean> vibration;
    private final MutableLiveData<String> hintPattern;

    private SettingsRepository(Context context) {
        // Only the application context is kept, so the singleton does not hold an activity.
        this.context = context.getApplicationContext();
        autoNext = new MutableLiveData<>(RatingPrefs.isAutoSwitch(context));
        colorSplatter = new MutableLiveData<>(RatingPrefs.getColorSplatterEffect(context));
        hideComplete = new MutableLiveData<>(RatingPrefs.isHideCompletePages(context));
        sound = new MutableLiveData<>(RatingPrefs.isSoundsOpen(context));
        vibration = new MutableLiveData<>(RatingPrefs.isVibrateOpen(context));
        hintPattern = new MutableLiveData<>(RatingPrefs.getColoringHintPattern(context));
    }

    public static synchronized SettingsRepository getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsRepository(context);
        }
        return instance;
    }

    public LiveData<Boolean> getAutoNextLiveData() {
        return autoNext;
    }

    public LiveData<Boolean> getColorSplatterLiveData() {
        return colorSplatter;
    }

    public LiveData<Boolean> getHideCompleteLiveData() {
        return hideComplete;
    }

    public LiveData<Boolean> getSoundLiveData() {
        return sound;
    }

    public LiveData<Boolean> getVibrationLiveData() {
        return vibration;
    }

    public LiveData<String> getHintPatternLiveData() {
        return hintPattern;
    }

    public void setAutoNext(boolean value) {
        RatingPrefs.setAutoSwitch(context, value);
        // postValue may be called from any thread and reaches observers later on the main thread,
        // so getValue straight after a setter may still return the old value.
        autoNext.postValue(value);
    }

    public void setColorSplatter(boolean value) {
        RatingPrefs.setColorSplatterEffect(context, value);
        colorSplatter.postValue(value);
    }

    public void setHideComplete(boolean value) {
        RatingPrefs.setHideCompletePages(context, value);
        hideComplete.postValue(value);
    }

    public void setHintPattern(String pattern) {
        RatingPrefs.setColoringHintPattern(context, pattern);
        // The pattern name is stored exactly as given; any check on it is left to its readers.
        hintPattern.postValue(pattern);
    }

    public void setSound(boolean value) {
        RatingPrefs.setSoundsOpen(context, value);
        sound.postValue(value);
    }

    public void setVibration(boolean value) {
        RatingPrefs.setVibrateOpen(context, value);
        vibration.postValue(value);
    }
}
