/*
 * Hosts the main screen, where a bottom navigation bar swaps one of three tab fragments into a
 * single container. It also acts as the HostActivity that those fragments call for favorites,
 * coloring pages, rewards, purchases and layout padding. A tab choice flows from navListener
 * through selectMenuItem to showFragmentForMenu, which saves the outgoing fragment's state in
 * fragmentStates under its menu id and restores it when that tab returns. onSaveInstanceState and
 * onCreate carry that map and currentMenuId across recreation. The resumed flag, set in onResume
 * and cleared in onPause, decides whether a network-triggered ad reload runs. The activity's
 * lifecycle state decides whether a reward shows now or waits for the next resume.
 */
package com.mitadex.book.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mitadex.book.fragment.CategoryHomeFragment;
import com.mitadex.book.fragment.ColoringFragment;
import com.mitadex.book.fragment.MyWorksCategoryFragment;
import com.mitadex.book.fragment.SettingFragment;
import com.mitadex.book.model.BaseRemoteLog;
import com.mitadex.book.repository.EventStatsRepository;
import com.mitadex.book.repository.PageRepository;
import com.mitadex.book.utils.RemoteLogger;
import com.mitadex.book.view.RewardView;
import com.mitadex.book.viewmodel.ActivityViewModel;
import com.zhige.game.chpyszts.mmy.R;

import java.util.List;

import unlock.UnlockType;

import host.HostActivity;

import backpress.BackPressHandler;

import app.common.ColorRemindCounter;
import app.common.CrashLogger;
import app.common.FragmentUtils;
import app.common.RemoteConfigManager;

/**
 * Abstract, so only subclasses such as MainActivity run; they override the ad hooks that do little
 * or nothing here.
 */
public abstract class BaseMainActivity extends AppCompatActivity implements HostActivity {
    public ActivityViewModel viewModel;
    /**
     * Incremented on every onResume and never reset here, so it counts resumes over the activity's
     * whole life.
     */
    public int resumeCount = 0;
    public long lastActiveTime = 0; // 上次活跃的时间，单位毫秒

    /**
     * Saved tab state keyed by bottom-navigation menu id, not by fragment index. onCreate creates
     * an empty map when the bundle has none, so it is non-null from then on.
     */
    public SparseArray<Fragment.SavedState> fragmentStates;
    public BottomNavigationView bottomNavigation;
    public RewardView rewardView;
    public ConnectivityManager connectivityManager;
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Hint count held while the activity is not resumed; null means nothing is pending. Only the
     * latest value survives, and showPendingReward consumes it.
     */
    public Integer pendingRewardHints = null;

    /**
     * Stays -1 only until onCreate, which falls back to the library tab.
     */
    public int currentMenuId = -1;
    /**
     * Takes the values 0, 1 and 2 for library, my works and settings. It stays -1 until a tab
     * fragment has been committed, including after recreation, so the first swap never animates.
     */
    public int currentFragmentIndex = -1;

    public boolean resumed = false;
    /**
     * Overwritten by playRewardAd with the unlock type, so reward tracking reports which unlock
     * the ad was played for.
     */
    public String currentPage = UnlockType.DEFAULT;

    /**
     * Runs delayed work on the main thread; onDestroy drops everything still queued.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Must run before currentMenuId changes, because it files the fragment now in the container
     * under the old id. Example: on the library tab, choosing settings stores the library state
     * under navigation_library, then sets navigation_setting. On first launch the container is
     * empty, so nothing is stored.
     */
    public final void setCurrentMenuId(int menuId) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment != null) {
            Fragment.SavedState currentState = getSupportFragmentManager().saveFragmentInstanceState(currentFragment);
            fragmentStates.put(currentMenuId, currentState); // 保存之前选中标签的状态
        }
        currentMenuId = menuId;
    }

    public final void setCurrentPage(String page) {
        this.currentPage = page;
    }

    /**
     * Used below KitKat: hides the status bar and lays content out behind it.
     */
    public final void applyFullscreenUi() {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * With IMMERSIVE_STICKY, a swipe shows both bars briefly and they hide again without the app
     * reacting. The LAYOUT flags keep the content from resizing when that happens.
     */
    public final void applyImmersiveUi() {
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public final void applyEdgeToEdgeUi() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Returning true lets the bar mark the item as selected. Returning false, for an unknown id or
     * a failed transaction, leaves the old selection highlighted.
     */
    public BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            if (selectMenuItem(BaseMainActivity.this, item.getItemId())) {
                return true;
            }
            return false;
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public final void registerNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (networkCallback == null) {
                // Created once and reused across registrations. onAvailable runs off the main
                // thread, so the reload is posted to mainHandler after 200 ms and runs only if the
                // activity is still resumed then.
                networkCallback = new ConnectivityManager.NetworkCallback() {

                    @Override
                    public void onAvailable(@NonNull Network network) {
                        mainHandler.postDelayed(() -> reloadIfResumed(),200);
                    }

                    private void reloadIfResumed() {
                        if(isResumed(BaseMainActivity.this)) {
                            reloadAds();
                        }
                    }

                };
            }
            // onAvailable also fires right after registration for a network that already matches,
            // so a reload is scheduled at startup as well.
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public final void unregisterNetworkCallback() {
        // Skips when no callback was ever created.
        if (networkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    /**
     * Static accessors that let the inner listener and callbacks reach the activity's fields.
     */
    public static boolean selectMenuItem(BaseMainActivity activity, int itemId) {
        return activity.showFragmentForMenu(itemId);
    }

    public static boolean isResumed(BaseMainActivity activity) {
        return activity.resumed;
    }

    public static ActivityViewModel getViewModel(BaseMainActivity activity) {
        return activity.viewModel;
    }

    /**
     * False while the view model or its premium LiveData is missing. Otherwise it returns the
     * LiveData's current value.
     */
    public boolean isPremiumUser() {
        ActivityViewModel model = this.viewModel;
        return model != null && model.getPremiumSettingLiveData() != null
                && this.viewModel.getPremiumSettingLiveData().getValue();
    }

    /**
     * Builds a new fragment on every call; only its saved state carries over from earlier visits.
     * An id other than the three tabs returns false and leaves all state alone.
     */
    public final boolean showFragmentForMenu(int menuId) {
        Fragment selectedFragment = null;
        int fragmentIndex = -1;
        switch (menuId) {
            case R.id.navigation_library:
                selectedFragment = new CategoryHomeFragment();
                fragmentIndex = 0;
                break;
            case R.id.navigation_my_works:
                selectedFragment = new MyWorksCategoryFragment();
                fragmentIndex = 1;
                break;
            case R.id.navigation_setting:
                selectedFragment = new SettingFragment();
                fragmentIndex = 2;
                break;
        }
        if (selectedFragment != null) {
            // Animates only between two different known tabs; the first show (index -1) and
            // reselecting the same tab swap without animation.
            boolean needAnim = (currentFragmentIndex >= 0 && fragmentIndex >= 0) && (currentFragmentIndex != fragmentIndex);
            // Saving happens before the lookup below, so reselecting the current tab hands its
            // just-saved state to the new instance.
            setCurrentMenuId(menuId);
            Fragment.SavedState savedState = fragmentStates.get(menuId);
            if (savedState != null) {
                // Apply the preserved state if it exists
                selectedFragment.setInitialSavedState(savedState);
            }
            // commit() throws IllegalStateException once the activity's state has been saved. That
            // failure is logged and returns false, so the navigation bar keeps its old selection.
            try {
                if (needAnim) {
                    int animIn = R.anim.in_from_left;
                    int animOut = R.anim.out_to_right;
                    // Higher index enters from the right. Example: from my works (1) to settings
                    // (2), settings slides in from the right and my works leaves to the left;
                    // going back to library (0) slides the other way.
                    if (fragmentIndex > currentFragmentIndex) {
                        animIn = R.anim.in_from_right;
                        animOut = R.anim.out_to_left;
                    }
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(animIn, animOut)
                            .replace(R.id.fragment_container, selectedFragment)
                            .commit();
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, selectedFragment).commit();
                }
                // Updated only after a successful commit, so the next animation direction is
                // measured from the tab actually on screen.
                currentFragmentIndex = fragmentIndex;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                CrashLogger.logError(Log.WARN, "BaseMainActivity", "swap fragment failed", e);
            }
        }
        return false;
    }

    /**
     * Sets the start of the interval that isAdCooldownOver measures.
     */
    public void markActive() {
        lastActiveTime = System.currentTimeMillis();
    }

    public void recordPauseTime() {
        long pauseTimeMillis = System.currentTimeMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, restores the saved tab map and menu id under the same keys that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            fragmentStates = savedInstanceState.getSparseParcelableArray("FragmentStates");
            currentMenuId = savedInstanceState.getInt("CurrentMenuId", -1);
        }
        if (fragmentStates == null) {
            fragmentStates = new SparseArray<>();
        }
        // A fresh start, or a bundle without the key, lands on the library tab.
        if (currentMenuId == -1) {
            currentMenuId = R.id.navigation_library;
        }
        setContentView(R.layout.activity_main);
        rewardView = findViewById(R.id.main_reward_view);
        bottomNavigation = findViewById(R.id.navigation);
        // 强制使用原色，不参与着色，确保选中图标的颜色正确
        bottomNavigation.setItemIconTintList(null);
        bottomNavigation.setOnNavigationItemSelectedListener(navListener);
        int sysVersion = Build.VERSION.SDK_INT;
        // API 22 and up draws edge to edge, 19 to 21 uses sticky immersive, and older versions
        // fall back to plain fullscreen. onWindowFocusChanged reapplies the same split.
        if (sysVersion >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            applyEdgeToEdgeUi();
        } else if (sysVersion >= Build.VERSION_CODES.KITKAT) {
            applyImmersiveUi();
        } else {
            applyFullscreenUi();
        }
        initViewModel();
        setupViews();
        // After recreation the FragmentManager restores the container's fragment itself, so a tab
        // is shown here only on a fresh start.
        if (savedInstanceState == null) {
            showFragmentForMenu(currentMenuId);
        }
        // Must be set before registerNetworkCallback, which registers through this manager.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerNetworkCallback();
        }
    }

    @Override
    public void onResume() {
        Log.d("MainActivity", "onResume: " + this.getLifecycle().getCurrentState());
        super.onResume();
        // Set after super.onResume, so the network callback's check sees the activity as resumed
        // only from here on.
        resumed = true;
        resumeCount++;
        // Shows any reward that arrived while the activity was paused.
        showPendingReward();
        setPausedByAd(false);
    }

    public void showPendingReward() {
        if (pendingRewardHints != null) {
            showRewardView(pendingRewardHints);
            pendingRewardHints = null;
        }
    }

    /**
     * Does nothing when the layout has no reward view.
     */
    public void showRewardView(Integer hintCount) {
        if (rewardView == null) {
            return;
        }
        rewardView.showReward();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until the next resume, network callbacks skip the ad reload.
        resumed = false;
        recordPauseTime();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Dialogs and focus changes can clear the system UI flags, so they are reapplied whenever
        // the window gets focus back.
        if (hasFocus) {
            int sysVersion = Build.VERSION.SDK_INT;
            // "> LOLLIPOP" is API 22 and up, the same boundary as LOLLIPOP_MR1 in onCreate.
            if (sysVersion > Build.VERSION_CODES.LOLLIPOP) {
                applyEdgeToEdgeUi();
            } else if (sysVersion >= Build.VERSION_CODES.KITKAT) {
                applyImmersiveUi();
            } else {
                applyFullscreenUi();
            }
        }
    }

    public final void initViewModel() {
        // The ViewModel is scoped to this activity and outlives recreation. The observer is tied
        // to this lifecycle, so purchase updates arrive only while the activity is started, and
        // the observer is removed on destroy.
        viewModel = ViewModelProviders.of(this).get(ActivityViewModel.class);
        viewModel.getPurchaseUpdateEvent().observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchases) {
                if (getViewModel(BaseMainActivity.this) != null) {
                    getViewModel(BaseMainActivity.this).updatePurchase(purchases);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones onCreate reads.
        outState.putSparseParcelableArray("FragmentStates", fragmentStates);
        outState.putInt("CurrentMenuId", currentMenuId);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            Log.d("MainActivity", "onBackPressed: fragments: " + fm.getFragments());
            fm.executePendingTransactions();
        }
        Fragment currentFragment = fm.findFragmentById(R.id.fragment_container);
        Log.d("MainActivity", "onBackPressed: " + currentFragment + "is FragmentImpl: " + (currentFragment instanceof BackPressHandler));
        if (currentFragment instanceof BackPressHandler) {
            if (((BackPressHandler) currentFragment).onBackPressed()) {
                return; // Fragment 已处理返回操作，不再调用 super.onBackPressed()
            }
        }
        if (fm.getBackStackEntryCount() > 0) {
            if (FragmentUtils.popBackStack(this)) {
                return;
            }
        }
        if (currentMenuId != R.id.navigation_library) {
            // Setting the selected item fires navListener, which swaps in the library fragment
            // through showFragmentForMenu.
            bottomNavigation.setSelectedItemId(R.id.navigation_library);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // The callback is unregistered and the handler cleared after super, so no delayed reload
        // runs on a destroyed activity.
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            unregisterNetworkCallback();
        }
        mainHandler.removeCallbacksAndMessages(null); // Clear any pending callbacks
        releaseAds();
    }

    @Override
    public void purchasePremium() {
        if (viewModel != null) {
            viewModel.makePurchase(BaseMainActivity.this, "anc_premium_user");
        }
    }

    /**
     * The base version only trims the page repository's memory; MainActivity adds the ad loads on
     * top of it.
     */
    public void reloadAds() {
        PageRepository.getInstance(getApplicationContext()).trimMemory();
    }

    public void releaseAds() {

    }

    @Override
    public void loadRewardAd() {

    }

    @Override
    public boolean isRewardReady() {
        return false;
    }

    @Override
    public void showBottomNav() {
        bottomNavigation.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBottomNav() {
        // GONE frees the bar's layout space, but getContentPadding still reports the bar's height.
        bottomNavigation.setVisibility(View.GONE);
    }

    /**
     * While not resumed the reward is stored and shown by onResume, so it is not shown to a hidden
     * screen; only the latest pending count is kept.
     */
    public void showReward(Integer hintCount) {
        // The counter is incremented right away, even when showing the view is deferred.
        ColorRemindCounter.increment(getApplicationContext(), hintCount);
        // Uses the lifecycle state rather than the resumed flag. When the state is not RESUMED,
        // the count waits in pendingRewardHints for onResume.
        if (this.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            pendingRewardHints = hintCount;
        } else {
            showRewardView(hintCount);
        }
    }

    /**
     * The elapsed time is truncated to whole seconds. Example: last active at 10000 ms and now
     * 70500 ms gives 60 s, which passes an interval of 60. If markActive was never called,
     * lastActiveTime is 0, so the elapsed value is huge and the check passes.
     */
    public boolean isAdCooldownOver() {
        long current = System.currentTimeMillis();
        long diff = (current - lastActiveTime) / 1000;
        return diff >= RemoteConfigManager.getInstance().getShowInterstitialInterval();
    }

    /**
     * Looks up the bottom-navigation dimension by name in this package and returns that dimension,
     * not the measured view. It returns 0 when the resource is absent.
     */
    public int getBottomNavHeight() {
        int resourceId = getResources().getIdentifier("design_bottom_navigation_height", "dimen", getPackageName());
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    @Override
    public Rect getContentPadding() {
        int topPadding = 0;
        if (Build.VERSION.SDK_INT >= 22) {
            topPadding += getStatusBarHeight();
        }
        Rect padding;
        int bottomPadding = getBottomNavHeight();
        padding = new Rect();
        padding.top = topPadding;
        padding.bottom = bottomPadding;
        return padding;
    }

    @Override
    public Rect getStatusBarPadding() {
        int topPadding = 0;
        Rect padding;
        padding = new Rect(0, 0, 0, 0);
        if (Build.VERSION.SDK_INT >= 22) {
            topPadding += getStatusBarHeight();
        }
        padding.top = topPadding;
        return padding;
    }

    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        // Reads the platform's status_bar_height dimension and returns 0 when the identifier is
        // not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public final void setupViews() {

    }

    @Override
    public void setPausedByAd(boolean paused) {
        // Only logs here.
        Log.d("SplashActivity", "setPauseByAd: " + paused);
    }

    @Override
    public void playRewardAd(String unlockType) {
        setCurrentPage(unlockType);
        EventStatsRepository.getInstance(getApplicationContext()).trackPlayReward(unlockType);
    }

    @Override
    public void onFavoriteToggled(String filename, boolean isFavorite, String source, int currentGroup) {
        if (viewModel == null) {
            return;
        }
        if (!isFavorite) {
            RemoteLogger.sendLog(new BaseRemoteLog("favorite", filename, source, currentGroup));
        }
        viewModel.toggleFavorite(filename);
    }

    @Override
    public void openColoringPage(@Nullable Fragment fragment, String imageName, String source, int group, boolean isUserContent) {
        ColoringFragment coloringFragment = ColoringFragment.newInstance(imageName, source, group, isUserContent);
        try {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right)
                    .replace(R.id.fragment_container, coloringFragment)
                    .addToBackStack(null)
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
            CrashLogger.logError(Log.WARN, "BaseMainActivity", "go to color page failed", e);
        }
    }

}
