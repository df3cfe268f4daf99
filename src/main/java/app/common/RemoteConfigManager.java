/*
 * Wraps Firebase Remote Config as a lazily created singleton that supplies app settings. Each
 * getter falls back to a hard-coded value when the Firebase instance could not be obtained. The
 * constructor sets a one-hour minimum fetch interval, registers the XML defaults and starts
 * fetchAndActivate; until that completes, getters return the defaults or values activated earlier.
 * The banner flag is also exposed as LiveData: getBannerOnColorPageLiveData creates it from the
 * current value, and the fetch callback posts the fetched value only if the LiveData already
 * exists.
 */
package app.common;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zhige.game.chpyszts.mmy.R;

public class RemoteConfigManager {

    public static final String TAG = "g";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile RemoteConfigManager instance;
    /**
     * Stays null if FirebaseRemoteConfig.getInstance threw, and every getter checks for that case.
     */
    public FirebaseRemoteConfig remoteConfig;

    /**
     * Null until getBannerOnColorPageLiveData first creates it.
     */
    public MutableLiveData<Boolean> bannerLiveData;

    public RemoteConfigManager() {

        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        } catch (Exception e) {
            CrashLogger.logError(Log.WARN, TAG, "fail get remote config", e);
        }
        if (remoteConfig == null) {
            return;
        }
        // The minimum fetch interval is given in seconds, so 3600 means a fetch at most once an
        // hour.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchInterval(3600L)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Asynchronous: the constructor returns before the fetch finishes, and the listener runs
        // later.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            final boolean updated = remoteConfig.getBoolean("show_banner_on_color_page");
                            // If the fetch finishes before anyone has asked for the LiveData,
                            // nothing is posted, and the value is read from remoteConfig when the
                            // LiveData is created. postValue can be called from any thread.
                            if (bannerLiveData != null) {
                                bannerLiveData.postValue(remoteConfig.getBoolean("show_banner_on_color_page"));
                            }
                        }
                    }
                });

    }

    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            synchronized (RemoteConfigManager.class) {
                if (instance == null) {
                    instance = new RemoteConfigManager();
                }
            }
        }
        return instance;
    }

    public String getBannerAdId(Context context) {
        if (remoteConfig == null) {
            // Without remote config, the banner id comes from a string resource and not from the
            // ads_banner_id key.
            return context.getString(R.string.ads_banner_on_color_page);
        }
        return remoteConfig.getString("ads_banner_id");
    }

    public long getNewUserJumpDays() {
        if(remoteConfig == null) {
            return 3;
        }
        return remoteConfig.getLong("days_new_user_jump_to_hot_tag");
    }

    public boolean isDefaultHideComplete() {
        if (remoteConfig == null) {
            return false;
        }
        return remoteConfig.getBoolean("default_hide_complete");
    }

    public String getDefaultHintPattern() {
        if (remoteConfig == null) {
            return "circle_purple";
        }
        return remoteConfig.getString("default_hint_pattern");
    }

    public int getDefaultHintsCount() {
        if (remoteConfig == null) {
            return 4;
        }
        // The long value is narrowed to int, so values outside the int range wrap around.
        return (int) remoteConfig.getLong("default_hints_count");
    }

    public long getInterstitialOnBackProtectTime() {
        if (remoteConfig == null) {
            // Both protect-time getters share this 300 fallback.
            return 5 * 60;
        }
        return remoteConfig.getLong("interstitial_on_back_new_user_protect_time");
    }

    public long getInterstitialOnStartProtectTime() {
        if (remoteConfig == null) {
            return 5 * 60;
        }
        return remoteConfig.getLong("interstitial_on_start_new_user_protect_time");
    }

    public String getMediation() {
        // Without remote config the mediation name falls back to "admob".
        if (remoteConfig == null) return "admob";
        return remoteConfig.getString("mediation");
    }

    public long getPaidValuePushInterval() {
        if (remoteConfig == null) {
            return 10 * 60;
        }
        return remoteConfig.getLong("paid_value_push_interval");
    }

    public boolean isPaidValuePushToAf() {
        if (remoteConfig == null) {
            return false;
        }
        return remoteConfig.getBoolean("paid_value_push_to_af");
    }

    public boolean isRemoveLockForPremium() {
        if (remoteConfig == null) {
            return true;
        }
        return remoteConfig.getBoolean("rm_lock_for_premium");
    }

    public boolean isRewardDirectOnContinue() {
        if (remoteConfig == null) {
            return false;
        }
        return remoteConfig.getBoolean("reward_direct_on_continue");
    }


    public int getRewardHintsCount() {
        if (remoteConfig == null) {
            return 2;
        }
        return (int) remoteConfig.getLong("reward_hints_count");
    }

    public long getRewardRemindInterval() {
        if (remoteConfig == null) {
            return 90;
        }
        return remoteConfig.getLong("reward_remind_interval");
    }

    public boolean isRewardRemindOnContinue() {
        if (remoteConfig == null) {
            return true;
        }
        return remoteConfig.getBoolean("reward_remind_on_continue");
    }

    public LiveData<Boolean> getBannerOnColorPageLiveData() {
        if (bannerLiveData == null) {
            // Defaults to true when remote config is unavailable.
            boolean isOn = true;
            if (remoteConfig != null) {
                isOn = remoteConfig.getBoolean("show_banner_on_color_page");
            }
            // Created only once; later calls return this same object, which changes only when the
            // fetch callback posts to it.
            bannerLiveData = new MutableLiveData<>(isOn);
        }
        return bannerLiveData;
    }

    public long getShowInterstitialInterval() {
        if (remoteConfig == null) {
            return 30;
        }
        return remoteConfig.getLong("show_interstitial_interval");
    }

    public boolean isShowInterstitialOnColorStart() {
        if (remoteConfig == null) {
            return true;
        }
        return remoteConfig.getBoolean("show_interstitial_on_color_start");
    }

    public boolean isShowInterstitialOnResume() {
        if (remoteConfig == null) {
            return false; // 默认false
        }
        return remoteConfig.getBoolean("show_interstitial_on_resume");
    }

}
