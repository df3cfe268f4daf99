package com.mitadex.book;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.mitadex.book.repository.AppOpenManager;

import analytics.AnalyticsLogger;
import analytics.AppsFlyerLogger;
import analytics.FirebaseLogger;

/**
 * The Application: starts the SDKs and the loggers the app's code uses, and the app-open ad
 * manager.
 */
public class CustomApp extends Application {
    public AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        AnalyticsLogger.init(this);
        FirebaseLogger.init(this);
        AppsFlyerLogger.init(this);
        appOpenManager = new AppOpenManager(this);
    }
}
