/*
 * Shows a Lottie splash animation while starting the ad, analytics and rating SDKs, then opens
 * MainActivity and finishes. onCreate styles the window, picks and starts the animation,
 * initialises SDKs and sends a visit log, in that order. Since the listener is attached before
 * playback, moving on depends only on the animation ending; cancelling it leaves the splash open.
 */
package com.mitadex.book.activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.mitadex.book.utils.RemoteLogger;
import com.zhige.game.chpyszts.mmy.R;

import java.util.HashMap;

import ads.AdInitializer;

import app.common.DeviceUtils;
import app.common.RateManager;
import app.common.RemoteConfigManager;

public class SimpleSplashActivity extends AppCompatActivity {

    public LottieAnimationView splashAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_simple);
        // "> 21" means API 22 and up, the same split the main activity uses.
        if (android.os.Build.VERSION.SDK_INT > 21) {
            applyEdgeToEdgeUi();
        } else {
            applyLegacyFullscreen();
        }
        setupAnimation();
        initSdks();
        try {
            // A failure sending the visit log is swallowed so the splash continues.
            HashMap map = new HashMap<>();
            map.put("type", "visit");
            RemoteLogger.sendParams(map);
        } catch (Exception e) {
        }
        // AppLovin starts last, after the other SDKs and the visit log.
        AppLovinSdk.initializeSdk(getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressLint("WrongConstant")
    public final void applyLegacyFullscreen() {
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
    public final void applyEdgeToEdgeUi() {
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // ORs the flags into the window attributes' existing value instead of replacing the decor
        // view's flags.
        attributes.systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // Both bars are made transparent so the animation fills the screen behind them.
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    public final void initSdks() {
        // Runs on every splash start, before any SDK is initialised.
        RateManager.getInstance(this).recordColorDone();

        AdInitializer.initialize(getApplicationContext());
        try {
            // Facebook App Events
            AppEventsLogger.activateApp(getApplication());
            // When the mediation setting is "mp", the Google Mobile Ads and Audience Network setup
            // is skipped. Any exception is ignored, so startup goes on.
            if (!"mp".equals(RemoteConfigManager.getInstance().getMediation())) {
                MobileAds.initialize(getApplicationContext());
                AudienceNetworkAds.initialize(getApplicationContext());
            }
        } catch (Exception ignored) {
        }
    }

    public void setupAnimation() {
        // Low-end devices get a separate animation view; whichever is chosen is made visible
        // before playback.
        if (DeviceUtils.isLowEndDevice(this)) {
            splashAnimation = findViewById(R.id.splash_lottie_view_low);
        } else {
            splashAnimation = findViewById(R.id.splash_lottie_view);
        }
        splashAnimation.setVisibility(View.VISIBLE);
        splashAnimation.addAnimatorListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(@NonNull Animator animation) {
                        // Animation started
                    }

                    @Override
                    public void onAnimationEnd(@NonNull Animator animation) {
                // finish() follows the launch so Back from the main screen does not return to the
                // splash.
                MainActivity.launch(SimpleSplashActivity.this);
                        finish();
                    }

                    @Override
                    public void onAnimationCancel(@NonNull Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(@NonNull Animator animation) {

                    }
                });
        splashAnimation.playAnimation();
    }
}
