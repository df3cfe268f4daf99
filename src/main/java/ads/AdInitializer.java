package ads;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.MobileAds;

import app.common.RemoteConfigManager;

/**
 * Starts the ad SDK that the remote mediation setting names: AppLovin for "max", else Google's.
 */
public class AdInitializer {

    public static void initialize(Context context) {
        // Only the exact string "max" picks AppLovin; a missing or any other mediation value
        // starts Google's SDK.
        if ("max".equals(RemoteConfigManager.getInstance().getMediation())) {
            AppLovinSdk.initializeSdk(context);
        } else {
            MobileAds.initialize(context);
        }
    }
}
