/*
 * Stores user settings and rate-dialog bookkeeping as key/value pairs. Premium, auto switch,
 * splatter, hint pattern, hide-complete and PNG-migration go through NumberPreferences. Sounds,
 * vibrate, launch counts, timestamps and the coloring counter use the private SharedPreferences
 * file reached through getPreferences. The rate flow works like this: initDefaults records the
 * install time once, initCounts adds one launch, and initTimes stamps the last active time. The
 * config getters supply thresholds, and the coloring counter can be zeroed through needsReset and
 * reset.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

public class RatingPrefs {
    private static final String APP_LAUNCH_TIMES = "rate_launch_times";
    private static final String AGREE_SHOW_RATE_DIALOG = "agree_show_rate_dialog";
    private static final String APP_INSTALL_DATE = "rate_install_date";
    /**
     * Despite the key text, the value stored here is the time in milliseconds at which
     * saveRateRemindInterval last ran.
     */
    private static final String RATE_DIALOG_LAST_SHOW_TIME = "rate_remind_interval";

    /**
     * These config keys are only read in this class; when a key is absent the getters return 60
     * minutes, 3 launches and 1440 minutes.
     */
    private static final String RATE_ELAPSE_INSTALL_MINUTES_CONFIG = "rate_elapse_install_minutes_config";
    private static final String RATE_LAUNCH_TIMES_CONFIG = "rate_launch_times_config";
    private static final String RATE_REMIND_INTERVAL_MINUTES_CONFIG = "rate_remind_interval_minutes_config";
    private static final String SHARED_PREFERENCE_SETTING = "com.mitadex.free.coloring.pages.games.wheel_preferences";

    private static final String IS_PREMIUM = "is_premium";

    private static final String APP_LAST_ACTIVE_TIME = "last_active_time";
    private static final String COLOR_SPLATTER_EFFECT = "color_splatter_effect";
    private static final String AUTO_SWITCH = "auto_switch";
    private static final String PNG_MIGRATED = "png_format_files_migrate";
    private static final String HIDE_COMPLETE_PAGES = "hide_complete_pages";
    private static final String SOUNDS_OPEN = "sounds_open";
    private static final String VIBRATE_OPEN = "vibrate_open";
    private static final String COLOR_DONE_NUMS = "color_done_nums";
    private static final String LAST_COLOR_TIME = "last_color_time";

    public static void setPremium(Context context, boolean enable) {
        NumberPreferences.putBoolean(context, IS_PREMIUM, enable);
    }

    public static void setPngFormatMigrated(Context context) {
        NumberPreferences.putBoolean(context, PNG_MIGRATED, true);
    }

    public static boolean isPngFormatMigrated(Context context) {
        return NumberPreferences.getBoolean(context, PNG_MIGRATED, false);
    }

    public static boolean isSoundsOpen(Context context) {
        // Defaults to true, so sounds stay on until the user turns them off; vibrate works the
        // same way.
        return getBoolean(context, SOUNDS_OPEN, true);
    }

    public static void setSoundsOpen(Context context, boolean open) {
        saveBoolean(context, SOUNDS_OPEN, open);
    }

    public static boolean isVibrateOpen(Context context) {
        return getBoolean(context, VIBRATE_OPEN, true);
    }

    public static void setVibrateOpen(Context context, boolean open) {
        saveBoolean(context, VIBRATE_OPEN, open);
    }

    public static boolean isAutoSwitch(Context context) {
        return NumberPreferences.getBoolean(context, AUTO_SWITCH, true);
    }

    public static void setAutoSwitch(Context context, boolean autoSwitch) {
        NumberPreferences.putBoolean(context, AUTO_SWITCH, autoSwitch);
    }

    public static Boolean getColorSplatterEffect(Context context) {
        return NumberPreferences.getBoolean(context, COLOR_SPLATTER_EFFECT, true);
    }

    public static void setColorSplatterEffect(Context context, boolean enable) {
        NumberPreferences.putBoolean(context, COLOR_SPLATTER_EFFECT, enable);
    }

    public static String getColoringHintPattern(Context context) {
        String defHintPattern = RemoteConfigManager.getInstance().getDefaultHintPattern();
        // A non-null remote default wins over the literal "default"; a pattern the user has stored
        // overrides both.
        String defaultPattern = defHintPattern != null ? defHintPattern : "default";

        return NumberPreferences.getString(
                context,
                "coloring_hint_pattern",
                defaultPattern
        );
    }

    public static void setColoringHintPattern(Context context, String pattern) {
        NumberPreferences.putString(
                context,
                "coloring_hint_pattern",
                pattern
        );
    }

    public static boolean isHideCompletePages(Context context) {
        // Until the user sets this flag, its value follows the remote config default on each read.
        return NumberPreferences.getBoolean(context, HIDE_COMPLETE_PAGES, RemoteConfigManager.getInstance().isDefaultHideComplete());
    }

    public static void setHideCompletePages(Context context, boolean enable) {
        NumberPreferences.putBoolean(context, HIDE_COMPLETE_PAGES, enable);
    }

    public static Boolean isPremium(Context context) {
        return NumberPreferences.getBoolean(context, IS_PREMIUM, false);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor edit = getEditor(context);
        edit.putBoolean(key, value);
        // commit writes synchronously on the calling thread, so the value is on disk by the time
        // the method returns.
        edit.commit();
    }

    public static void saveLong(Context context, String key, long value) {
        SharedPreferences.Editor edit = getEditor(context);
        edit.putLong(key, value);
        edit.commit();
    }

    public static void saveInt(Context context, String key, int value) {
        SharedPreferences.Editor edit = getEditor(context);
        edit.putInt(key, value);
        edit.commit();
    }

    public static SharedPreferences getPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE: the file is readable only by this app.
        return context.getSharedPreferences(SHARED_PREFERENCE_SETTING, 0);
    }


    //以下rate dialog相关
    public static boolean isAgreeShowRateDialog(Context context) {
        return getBoolean(context, AGREE_SHOW_RATE_DIALOG, true);
    }

    public static void saveRateInstallDate(Context context) {
        saveLong(context, APP_INSTALL_DATE, System.currentTimeMillis());
    }

    public static long getRateInstallDate(Context context) {
        return getLong(context, APP_INSTALL_DATE, 0L);
    }

    public static void saveLastActiveTime(Context context) {
        saveLong(context, APP_LAST_ACTIVE_TIME, System.currentTimeMillis());
    }

    public static long getLastActiveTime(Context context) {
        return getLong(context, APP_LAST_ACTIVE_TIME, 0L);
    }

    public static void saveRateRemindInterval(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(RATE_DIALOG_LAST_SHOW_TIME);
        editor.putLong(RATE_DIALOG_LAST_SHOW_TIME, System.currentTimeMillis());
        // apply persists in the background, unlike the commit used by the save helpers; reads in
        // this process see the new value at once.
        editor.apply();
    }

    public static long getRateRemindInterval(Context context) {
        return getLong(context, RATE_DIALOG_LAST_SHOW_TIME, 0L);
    }

    public static void saveRateLaunchTimes(Context context, int times) {
        saveInt(context, APP_LAUNCH_TIMES, times);
    }

    public static int getRateLaunchTimes(Context context) {
        return getInt(context, APP_LAUNCH_TIMES, 0);
    }

    public static boolean isFirstLaunch(Context context) {
        // True until initCounts has stored at least one launch.
        return getInt(context, APP_LAUNCH_TIMES, 0) == 0;
    }


    public static void incrementColorDoneNums(Context context) {
        // A stored 4 becomes 5; with no key yet, the count goes from 0 to 1.
        saveInt(context, COLOR_DONE_NUMS, getColorDoneNums(context) + 1);
    }

    public static int getColorDoneNums(Context context) {
        return getInt(context, COLOR_DONE_NUMS, 0);
    }

    public static void setAgreeShowRateDialog(Context context, boolean enable) {
        saveBoolean(context, AGREE_SHOW_RATE_DIALOG, enable);
    }

    public static int getRateElapseInstallMinutesConfig(Context context) {
        return getInt(context, RATE_ELAPSE_INSTALL_MINUTES_CONFIG, 60);
    }

    public static int getRateLaunchTimesConfig(Context context) {
        return getInt(context, RATE_LAUNCH_TIMES_CONFIG, 3);
    }

    public static int getRateRemindIntervalMinutesConfig(Context context) {
        // The default of 24 * 60 is 1440 minutes, one day.
        return getInt(
                context,
                RATE_REMIND_INTERVAL_MINUTES_CONFIG,
                24 * 60
        );
    }

    /**
     * Saves the install date on the first start.
     */
    public static void initDefaults(Context context) {
        // An install date of 0 means none has been saved, so only the first call records the time
        // and later calls keep it.
        if (getRateInstallDate(context) == 0L) {
            saveRateInstallDate(context);
        }
    }

    public static void initCounts(Context context) {
        // A stored 2 becomes 3; the very first call writes 1, after which isFirstLaunch returns
        // false.
        saveRateLaunchTimes(context, getRateLaunchTimes(context) + 1);
    }

    public static void initTimes(Context context) {
        saveLastActiveTime(context);
    }

    public static long getInstallTime(Context context) {
        return getRateInstallDate(context);
    }

    public static void setColorDoneNums(Context context, int count) {
        saveInt(context, COLOR_DONE_NUMS, count);
    }

    public static void saveColorTime(Context context) {
        saveLong(context, LAST_COLOR_TIME, System.currentTimeMillis());
    }

    /**
     * The count starts again once the rate dialog has been shown after the last counted coloring.
     */
    public static boolean needsReset(Context context) {
        // Compares the last dialog time with the time saved by saveColorTime. With dialog 1000 and
        // coloring 900 it returns true; with both keys absent (0 > 0) it returns false.
        return getRateRemindInterval(context) > getLong(context, LAST_COLOR_TIME, 0L);
    }

    public static void reset(Context context) {
        // Zeroes only the coloring counter; launch counts and timestamps are kept.
        setColorDoneNums(context, 0);
    }
}
