package com.mitadex.book;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.mitadex.book.repository.AppOpenManager;
import com.mitadex.book.utils.RemoteLogger;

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
        // Firebase and Facebook start before the loggers, which fetch their SDK instances in init.
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        // Events logged before these init calls are dropped.
        AnalyticsLogger.init(this);
        FirebaseLogger.init(this);
        AppsFlyerLogger.init(this);
        // The remote logs carry the install's AppsFlyer id.
        RemoteLogger.setUid(AppsFlyerLib.getInstance().getAppsFlyerUID(this));
        appOpenManager = new AppOpenManager(this);
    }
}
