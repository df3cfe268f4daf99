/*
 * Shows an app-open ad when the user returns to MainActivity while a ColoringFragment sits in its
 * fragment container, remote config enables it and the user is not premium. Activity callbacks
 * track the current activity: a start sets pendingShow, a resume clears it if the coloring screen
 * is gone, and a pause requests an ad. showAdIfAvailable then posts a delayed show to the main
 * thread. A loaded ad expires after four hours, dismissing an ad clears it and loads the next one,
 * and the process-level onStop cancels any pending show.
 */
package com.mitadex.book.repository;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.mitadex.book.CustomApp;
import com.mitadex.book.activity.MainActivity;
import com.mitadex.book.fragment.ColoringFragment;
import com.zhige.game.chpyszts.mmy.R;

import app.common.RemoteConfigManager;

import java.util.Date;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    /**
     * Static, so it is shared across instances. The content callback sets it, and
     * showAdIfAvailable reads it so a second show is not started while one is on screen.
     */
    public static boolean adShowing = false;
    public AppOpenAd appOpenAd = null;
    public AppOpenAd.AppOpenAdLoadCallback loadCallback;
    public Activity currentActivity;
    public CustomApp app;
    /**
     * Set in onAdLoaded; isAdAvailable measures the four-hour age from this timestamp.
     */
    public long loadTime = 0;
    public boolean pendingShow = false;
    /**
     * Set from isPremiumUser at show time. Once it is true, onActivityStarted never sets
     * pendingShow again, so showAdOnMain, the only place that writes it, never runs again and the
     * flag stays true for this manager's lifetime.
     */
    public boolean suppressedByMain = false;

    /**
     * Bound to the main looper, so the delayed show runs on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public FullScreenContentCallback fullScreenContentCallback =
            new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    // Dropping the ad makes isAdAvailable false, so the loadAd below fetches a
                    // fresh ad for the next return.
                    appOpenAd = null;
                    setAdShowing(false);

                    loadAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    setAdShowing(true);
                }
            };

    /**
     * Registers for both per-activity callbacks and process lifecycle events; these feed
     * currentActivity, pendingShow and the onStop cleanup.
     */
    public AppOpenManager(CustomApp myApplication) {
        this.app = myApplication;
        this.app.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(AppOpenManager.this);
    }

    public void loadAd() {
        // Do not load ad if there is an unused ad or one is already loaded.
        if (isAdAvailable()) {
            return;
        }

        // Each call makes a new callback, and in-flight loads are not tracked. Overlapping loads
        // can therefore run, and whichever finishes last sets appOpenAd.
        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {

            @Override
            public void onAdLoaded(AppOpenAd ad) {
                super.onAdLoaded(ad);

                AppOpenManager.this.appOpenAd = ad;
                AppOpenManager.this.loadTime = (new Date()).getTime();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }
        };

        AdRequest adRequest = new AdRequest.Builder().build();

        AppOpenAd.load(
                this.app,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                adRequest,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                loadCallback);
    }


    /**
     * Compares elapsed milliseconds with hours times 3,600,000. For hours=4 the limit is
     * 14,400,000 ms, so an ad loaded 3h59m ago passes and one loaded 4h ago fails.
     */
    public final boolean wasLoadedWithin(long hours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * hours));
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadedWithin(4);
    }

    /**
     * True only when the activity is a MainActivity and the fragment currently in its
     * fragment_container is a ColoringFragment. A null or other activity gives false.
     */
    public final boolean isColoringVisible(Activity activity) {
        if (activity != null && activity instanceof MainActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            Fragment frag = fm.findFragmentById(R.id.fragment_container);
            return frag != null && frag instanceof ColoringFragment;
        }
        return false;
    }

    public void showAdIfAvailable() {
        // All three conditions must hold. Otherwise the method only requests an ad, and that
        // request returns at once while a fresh ad is held.
        if (!adShowing && pendingShow && isAdAvailable()) {
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            // showAdOnMain rechecks pendingShow and the activity because both can change within
            // the 250 ms delay; onStop also removes this pending callback.
            handler.postDelayed(this::showAdOnMain, 250);
        } else {
            loadAd();
        }
    }

    private void showAdOnMain() {
        if (!pendingShow) {
            return;
        }
        // Checks the activity that is current when the callback runs, not the one that scheduled
        // the show, and requires it to be a live MainActivity.
        if (currentActivity != null && currentActivity instanceof MainActivity && !currentActivity.isDestroyed()) {
            try {
                suppressedByMain = ((MainActivity) currentActivity).isPremiumUser();
                if (!suppressedByMain) {
                    appOpenAd.show(currentActivity);
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    private static void setAdShowing(boolean isShowing) {
        AppOpenManager.adShowing = isShowing;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Coloring visibility is first checked here. The resume check that follows can only clear
        // pendingShow, never set it.
        currentActivity = activity;
        if (!suppressedByMain && isColoringVisible(activity) && RemoteConfigManager.getInstance().isShowInterstitialOnResume()) {
            pendingShow = true;
        } else {
            pendingShow = false;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        if (!isColoringVisible(activity)) {
            pendingShow = false;
        }
        if (pendingShow) {
            showAdIfAvailable();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Preloads while the user leaves the coloring screen, so an ad can be ready when they
        // start and resume it again.
        if (isColoringVisible(activity) && RemoteConfigManager.getInstance().isShowInterstitialOnResume()) {
            loadAd();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the current activity itself is destroyed; the next start or resume
        // sets it again.
        if (currentActivity == activity) currentActivity = null;
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        // Removing all callbacks cancels a show still waiting out its 250 ms delay when the whole
        // app moves to the background.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
