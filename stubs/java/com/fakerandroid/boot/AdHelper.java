// Stand-in for the ad helper that the app's screens call (its own code is not part of this
// project): it shows the host activity's loaded rewarded ad with the host's reward listener, and
// its loaded interstitial.
package com.fakerandroid.boot;

import androidx.fragment.app.Fragment;

import com.mitadex.book.activity.MainActivity;
import com.mitadex.book.model.RemotePageItem;

public class AdHelper {
    /**
     * The activity whose ads are shown.
     */
    public static MainActivity adReward;

    /**
     * Shows the host's rewarded ad; with none loaded, asks the host to load one.
     */
    public static void showReward(String from) {
        MainActivity host = adReward;
        if (host == null) return;
        if (host.rewardedAd != null) {
            host.rewardedAd.show(host, host.userEarnedRewardListener);
        } else {
            host.loadRewardAd();
        }
    }

    /**
     * Called on each page click: the fragment's activity becomes the host whose ads are shown.
     */
    public static void showReward(Fragment fragment, RemotePageItem item) {
        if (fragment != null && fragment.getActivity() instanceof MainActivity) {
            adReward = (MainActivity) fragment.getActivity();
        }
    }

    /**
     * Shows the host's interstitial when one is loaded and its cooldown is over.
     */
    public static void showInter() {
        MainActivity host = adReward;
        if (host != null && host.isInterstitialReady()) {
            host.interstitialAd.show(host);
        }
    }
}
