/*
 * Gives the settings screens one place to reach the shared SettingsRepository and BillingManager
 * instances; each getter returns their LiveData directly, so observers see those objects' own
 * updates.
 */
package com.mitadex.book.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.mitadex.book.repository.SettingsRepository;

import data.BillingManager;

/**
 * The settings tab and the settings sheet: the settings, the hint pattern and the premium flag.
 */
public class SettingsViewModel extends AndroidViewModel {
    private final SettingsRepository settingsRepository;
    private final BillingManager billingManager;

    public SettingsViewModel(Application application) {
        super(application);
        // Both instances are obtained from the Application, so the view model holds no activity
        // context.
        settingsRepository = SettingsRepository.getInstance(application);
        billingManager = BillingManager.getInstance(application);
    }

    public SettingsRepository getSettingsRepository() {
        return settingsRepository;
    }

    public LiveData<String> getHintPatternLiveData() {
        return settingsRepository.getHintPatternLiveData();
    }

    public LiveData<Boolean> getPremiumSettingLiveData() {
        return billingManager.getPremiumLiveData();
    }
}
