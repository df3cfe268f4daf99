package com.mitadex.book;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import analytics.AnalyticsLogger;
import analytics.AppsFlyerLogger;
import analytics.FirebaseLogger;

/**
 * The Application: starts the SDKs and the loggers the app's code uses.
 */
public class CustomApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        AnalyticsLogger.init(this);
        FirebaseLogger.init(this);
        AppsFlyerLogger.init(this);
    }
}
