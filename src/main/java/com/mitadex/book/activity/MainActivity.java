/*
 * Adds Google Mobile Ads rewarded and interstitial ads to the main screen. Each kind cycles the
 * same way: a load marks LOADING in LoadStateStore, the load callback keeps the ad and marks READY
 * or FAIL, and dismissal clears the ad, marks EMPTY and schedules a reload on mainHandler. A
 * failed show clears the ad without reloading. Paid events report revenue, and an earned reward is
 * tracked against the page set by playRewardAd before the current fragment takes it or hints are
 * shown. Showing ads is handed to AdHelper.
 */
package com.mitadex.book.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.fakerandroid.boot.AdHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.mitadex.book.repository.EventStatsRepository;
import com.zhige.game.chpyszts.mmy.R;

import backpress.BackPressHandler;

import analytics.EventLogger;

import app.common.AdStatsTracker;
import app.common.RemoteConfigManager;

public class MainActivity extends BaseMainActivity {

    /**
     * Set when a load succeeds and cleared on dismissal, failed show or release. loadRewardAd and
     * isRewardReady treat non-null as loaded.
     */
    public RewardedAd rewardedAd;
    public InterstitialAd interstitialAd;
    
    public RewardedAdLoadCallback rewardedLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedVideoAd) {
            super.onAdLoaded(rewardedVideoAd);
            rewardedAd = rewardedVideoAd;
            // Listeners are attached before READY is published, so any show after that reports
            // revenue and dismissal.
            rewardedAd.setOnPaidEventListener(rewardPaidListener);
            rewardedAd.setFullScreenContentCallback(rewardedContentCallback);
            com.mitadex.book.repository.LoadStateStore.getInstance().setStatus("reward", com.mitadex.book.repository.LoadStateStore.LoadState.Status.READY);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            super.onAdFailedToLoad(adError);
            // The SDK error code is stored as the failure reason.
            com.mitadex.book.repository.LoadStateStore.getInstance().setStatusWithReason("reward", com.mitadex.book.repository.LoadStateStore.LoadState.Status.FAIL, adError.getCode());
            Log.d("MainActivity", "onRewardedVideoAdFailedToLoad: reason=" + adError.toString());
        }
    };
    public FullScreenContentCallback rewardedContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // A shown full-screen ad cannot be shown again, so the reference is dropped and the
            // next one is loaded.
            rewardedAd = null;
            com.mitadex.book.repository.LoadStateStore.getInstance().setStatus("reward", com.mitadex.book.repository.LoadStateStore.LoadState.Status.EMPTY);
            // 广告关闭后延迟2秒预加载下一条
            mainHandler.postDelayed(this::retryLoad, 2000);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            rewardedAd = null;
            com.mitadex.book.repository.LoadStateStore.getInstance().setStatus("reward", com.mitadex.book.repository.LoadStateStore.LoadState.Status.EMPTY);
            // 展示失败不立即重试，等待下次触发
        }

        private void retryLoad() {
            // Calls the activity's loadRewardAd, which returns early if another ad has loaded in
            // the meantime.
            loadRewardAd();
        }
    };
    public InterstitialAdLoadCallback interstitialLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitial) {
            super.onAdLoaded(interstitial);
            MainActivity.this.interstitialAd = interstitial;
            // Same ordering as the rewarded ad: listeners first, then READY.
            MainActivity.this.interstitialAd.setOnPaidEventListener(interstitialPaidListener);
            MainActivity.this.interstitialAd.setFullScreenContentCallback(interstitialContentCallback);
            com.mitadex.book.repository.LoadStateStore.getInstance().setStatus("interstitial", com.mitadex.book.repository.LoadStateStore.LoadState.Status.READY);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            super.onAdFailedToLoad(adError);
            com.mitadex.book.repository.LoadStateStore.getInstance().setStatusWithReason("interstitial", com.mitadex.book.repository.LoadStateStore.LoadState.Status.FAIL, adError.getCode());
        }
    };
    public FullScreenContentCallback interstitialContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // Dropped because a shown interstitial cannot be reused; the reload follows after the
            // delay below.
            MainActivity.this.interstitialAd = null;
            com.mitadex.book.repository.LoadStateStore.getInstance().setStatus("interstitial", com.mitadex.book.repository.LoadStateStore.LoadState.Status.EMPTY);
            // 广告关闭后延迟1秒预加载下一条
            mainHandler.postDelayed(this::retryLoad, 1000);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            MainActivity.this.interstitialAd = null;
            com.mitadex.book.repository.LoadStateStore.getInstance().setStatus("interstitial", com.mitadex.book.repository.LoadStateStore.LoadState.Status.EMPTY);
            // 展示失败不立即重试，等待下次触发
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // 显示成功后才上报 af 埋点（此回调仅展示成功时触发）
            super.onAdShowedFullScreenContent();
            EventLogger.logEvent("af_ad_view", null);
        }

        private void retryLoad() {
            // Returns without loading for premium users or when an interstitial is already held.
            loadInterstitialAd();
        }
    };
    /**
     * Each paid event is recorded twice: once by EventStatsRepository and once by AdStatsTracker
     * with the ad kind as a label.
     */
    public OnPaidEventListener interstitialPaidListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // 通过 EventStatsRepository.trackAdPaid() 埋点
            EventStatsRepository.getInstance(getApplicationContext()).trackAdPaid(adValue);
            // 上报广告收益到 AdStatsTracker
            AdStatsTracker.getInstance().addAdRevenue(adValue, "interstitial", true);
        }
    };
    public OnPaidEventListener rewardPaidListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // 通过 EventStatsRepository.trackAdPaid() 埋点
            EventStatsRepository.getInstance(getApplicationContext()).trackAdPaid(adValue);
            // 上报广告收益到 AdStatsTracker
            AdStatsTracker.getInstance().addAdRevenue(adValue, "reward", true);
        }
    };

    /**
     * Reward callbacks are sent to the UI thread; runOnUiThread runs at once when already on it
     * and posts otherwise.
     */
    public OnUserEarnedRewardListener userEarnedRewardListener = this::onUserEarnedReward;

    private void onUserEarnedReward(RewardItem rewardItem) {
        runOnUiThread(this::handleRewardEarned);
    }

    private void handleRewardEarned() {
        if (getApplicationContext() != null) {
            // Tracked against currentPage, which playRewardAd set to the unlock type.
            EventStatsRepository.getInstance(getApplicationContext()).trackReward(getCurrentPage());
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The in-app reward is shown only when the current fragment is a BackPressHandler and does not
        // take the reward; other fragments get tracking alone.
        if (fragment instanceof BackPressHandler &&
            !((BackPressHandler) fragment).onRewardEarned()) {
            // The hint count comes from remote config. Because showReward defers while the
            // activity is not resumed, hints earned behind a full-screen ad appear on the next
            // onResume.
            showReward(RemoteConfigManager.getInstance().getRewardHintsCount());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d("MainActivity", "onResume: " + this.getLifecycle().getCurrentState());
        super.onResume();
        setPausedByAd(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainHandler.removeCallbacksAndMessages(null); // Clear any pending callbacks
        releaseAds();
    }

    @Override
    public void reloadAds() {
        super.reloadAds();
        loadInterstitialAd();
        loadRewardAd();
    }

    @Override
    public void releaseAds() {
        if (rewardedAd != null) {
            rewardedAd.setOnPaidEventListener(null);
            rewardedAd.setFullScreenContentCallback(null);
            rewardedAd = null;
        }
        if (interstitialAd != null) {
            interstitialAd.setOnPaidEventListener(null);
            interstitialAd.setFullScreenContentCallback(null);
            interstitialAd = null;
        }
    }

    @Override
    public void loadRewardAd() {
        Log.d("MainActivity", "loadRewardAd: ready=" + isRewardReady());
        // 已有广告已加载
        if (isRewardReady()) {
            return;
        }
        AdRequest rewardRequest = new AdRequest.Builder().build();
        RewardedAd.load(this,
                getString(R.string.ads_reward_color_position_help), rewardRequest, rewardedLoadCallback);
        com.mitadex.book.repository.LoadStateStore.getInstance().setStatus("reward", com.mitadex.book.repository.LoadStateStore.LoadState.Status.LOADING);
    }

    // Stand-in for the banner ad, an outside ad service: this app has no banner view to show or hide.
    @Override
    public void showBanner() {
    }

    @Override
    public void hideBanner() {
    }

    /**
     * Display is delegated to AdHelper; the interstitialAd field is not read here.
     */
    public void showInterstitial() {
        AdHelper.showInter();
    }

    @Override
    public void playRewardAd(String unlockType) {
        super.playRewardAd(unlockType);
        // Gives AdHelper a reference to this activity before the reward ad is shown.
        AdHelper.adReward = this;
        AdHelper.showReward(unlockType);
    }

    @Override
    public void showInterstitialForReward() {
        showInterstitial();
    }

    @Override
    public void showInterstitialAfterReward() {
        showInterstitial();
    }

    @Override
    public boolean isRewardReady() {
        if (rewardedAd != null) {
            // Reward ad is ready
            return true;
        }
        return false;
    }

    @Override
    public void loadInterstitialAd() {
        // Premium users never load interstitials, so isInterstitialReady stays false for them.
        if (isPremiumUser()) {
            return; // Don't load interstitials for premium users
        }
        if (this.interstitialAd != null) {
            return;
        }
        AdRequest interRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,
                getString(R.string.ads_color_return_interstitial),
                interRequest,
                interstitialLoadCallback);
        com.mitadex.book.repository.LoadStateStore.getInstance().setStatus("interstitial", com.mitadex.book.repository.LoadStateStore.LoadState.Status.LOADING);
    }

    @Override
    public boolean isInterstitialReady() {
        boolean cooldownOver = isAdCooldownOver();
        return cooldownOver && interstitialAd != null;
    }

    public static void launch(Activity activity) {
        // A plain intent with no extras; the splash screen uses it to open the main screen.
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

}
