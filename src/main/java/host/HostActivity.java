package host;

import android.graphics.Rect;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * What the screens ask of the activity that hosts them: insets, the bottom navigation, the banner
 * ad, opening a page, favorites, rewards, interstitials and the premium purchase.
 */
public interface HostActivity {
    /**
     * Insets the content must keep clear of.
     */
    Rect getContentPadding();

    Rect getStatusBarPadding();

    void showBottomNav();

    void hideBottomNav();

    void showBanner();

    void hideBanner();

    /**
     * fragment may be null.
     */
    void openColoringPage(@Nullable Fragment fragment, String imageName, String source, int group, boolean isUserContent);

    void onFavoriteToggled(String filename, boolean isFavorite, String source, int currentGroup);

    /**
     * Plays the rewarded ad for the given UnlockType.
     */
    void playRewardAd(String unlockType);

    boolean isRewardReady();

    void loadRewardAd();

    void loadInterstitialAd();

    boolean isInterstitialReady();

    void showInterstitialForReward();

    void showInterstitialAfterReward();

    void purchasePremium();

    void setPausedByAd(boolean paused);
}
