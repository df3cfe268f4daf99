/*
 * Records app events to analytics loggers and keeps small persisted counters behind them, all in
 * one SharedPreferences file held by a lazily created singleton. Each public track method wraps a
 * private log method in Observable.fromCallable and subscribes the shared subscriber, which only
 * logs failures. Ad revenue is summed in micros and pushed as one ad_paid event once the flush
 * interval has passed. Coloring and reward events feed per-day or per-hour slot arrays counted
 * from install time. When the counts cross a threshold, a one-shot milestone event fires, and its
 * sent flag is stored in the same preferences.
 */
package com.mitadex.book.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdValue;
import com.mitadex.book.model.BaseRemoteLog;
import com.mitadex.book.utils.RemoteLogger;

import app.common.CrashLogger;
import app.common.RatingPrefs;
import app.common.RemoteConfigManager;
import app.common.SchedulerProvider;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

import analytics.AnalyticsLogger;
import analytics.AppsFlyerLogger;
import analytics.FirebaseLogger;

public class EventStatsRepository {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    public static volatile EventStatsRepository instance;
    public static final String TAG = "i";
    public Context context;

    /**
     * Running revenue total in micros. The value -1 means it has not been read from preferences
     * yet, which makes the first onAdPaid call loadPaidValue.
     */
    public long paidValueMicros = -1;
    public String paidCurrency;
    public SharedPreferences prefs;
    public static String PREF_PAID_VALUE_CURRENCY = "pref_paid_value_currency";
    public static String PREF_PAID_VALUE = "pref_paid_value";
    public static String PREF_LAST_PUSH_PAID_VALUE = "pref_last_push_paid_value";
    /**
     * Default of 300 seconds, replaced by the remote config interval in loadPaidValue.
     */
    public long paidFlushSeconds = 5 * 60;
    /**
     * Stays -1 until loadPaidValue runs. A missing stored time becomes the load time, so the first
     * flush waits a full interval after first use.
     */
    public long lastPaidFlushTime = -1;
    public boolean appsFlyerEnabled = false;

    public EventStatsRepository(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("com.mitadex.free.coloring.pages.games.value_event_stats",
                Context.MODE_PRIVATE);
        // Installs a process-wide handler for errors RxJava cannot deliver to any observer,
        // replacing any handler set before. This happens each time a repository is constructed.
        RxJavaPlugins.setErrorHandler(EventStatsRepository::logUndeliverable);
    }

    /**
     * Only the first caller's context is used; once the instance exists, later contexts are
     * ignored.
     */
    public static EventStatsRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (EventStatsRepository.class) {
                if (instance == null) {
                    instance = new EventStatsRepository(context);
                }
            }
        }
        return instance;
    }


    public void trackAdPaid(AdValue value) {
        // With no subscribeOn, onAdPaid runs synchronously on the calling thread during subscribe.
        // observeOn only moves the result and any error onto the main scheduler before they reach
        // subscriber.
        Observable
                .fromCallable(() -> onAdPaid(value))
                .observeOn(SchedulerProvider.getMainScheduler())
                .subscribe(subscriber);
    }

    /**
     * One observer shared by every track call. Results are ignored and errors are only logged as
     * warnings, so a failing log method ends in onError rather than being thrown to the caller.
     */
    public Observer<Object> subscriber = new Observer<Object>() {
        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(Object o) {

        }

        @Override
        public void onError(Throwable e) {
            CrashLogger.logError(Log.WARN, TAG, "track event failed", e);
        }

        @Override
        public void onComplete() {

        }
    };

    /**
     * Target of the global RxJava error handler set in the constructor, so undeliverable errors
     * are logged as warnings.
     */
    public static void logUndeliverable(Throwable throwable) throws Exception {
        CrashLogger.logError(Log.WARN, TAG, "rxjava UndeliverableException", throwable);
    }

    /**
     * Adds one ad value to the pending total, pushes the total when the flush interval has passed,
     * and persists the result either way.
     */
    private Boolean onAdPaid(AdValue value) throws Exception {
        if (paidValueMicros == -1) {
            loadPaidValue();
        }
        // A value is added only when nothing is pending or its currency matches the pending one.
        // For example, with 2,000 micros pending in USD, a EUR value of 500 is left out and the
        // total stays 2,000.
        if (paidValueMicros == 0 || paidCurrency.equals(value.getCurrencyCode())) {
            paidValueMicros += value.getValueMicros();
            paidCurrency = value.getCurrencyCode();
        }
        // Decided before reporting because reportPaidValue resets lastPaidFlushTime. The flag then
        // tells savePaidValue to store the new push time.
        boolean pushed = isPaidFlushDue();
        if (pushed) {
            reportPaidValue();
        }
        savePaidValue(pushed);
        return true;
    }

    public final boolean isPaidFlushDue() {
        // Whole seconds since the last flush must exceed the interval. With 300, an elapsed 300.9
        // seconds truncates to 300 and is not due, while 301 seconds is.
        return (System.currentTimeMillis() - lastPaidFlushTime) / 1000 > paidFlushSeconds;
    }

    public final void reportPaidValue() {
        // Micros to currency units; for example, 1,500,000 becomes 1.5.
        float paidValue = paidValueMicros / 1_000_000.0f;
        // AppsFlyerLogger gets the event only when remote config enabled it in loadPaidValue,
        // while FirebaseLogger always gets it.
        if (appsFlyerEnabled) {
            Map<String, Object> param = new HashMap<>();
            param.put("af_currency", paidCurrency);
            param.put("af_revenue", paidValue);
            AppsFlyerLogger.logEvent("ad_paid", param);
        }
        Bundle bundle = new Bundle();
        bundle.putString("currency", paidCurrency);
        bundle.putFloat("value", paidValue);
        FirebaseLogger.logEventWithBundle("ad_paid", bundle);
        // Clearing the total and currency lets the next value in any currency start a new batch,
        // because onAdPaid accepts anything while the total is 0.
        this.paidValueMicros = 0;
        this.paidCurrency = "";
        this.lastPaidFlushTime = System.currentTimeMillis();
    }

    public final void loadPaidValue() {
        paidValueMicros = prefs.getLong(PREF_PAID_VALUE, 0);
        paidCurrency = prefs.getString(PREF_PAID_VALUE_CURRENCY, "");
        // On a first run with nothing stored, now is treated as the last push time.
        lastPaidFlushTime = prefs.getLong(PREF_LAST_PUSH_PAID_VALUE, System.currentTimeMillis());
        // The interval and the push switch are read from remote config only here, which onAdPaid
        // does when the total is still -1.
        paidFlushSeconds = RemoteConfigManager.getInstance().getPaidValuePushInterval();
        appsFlyerEnabled = RemoteConfigManager.getInstance().isPaidValuePushToAf();
    }

    public final void savePaidValue(boolean pushed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_PAID_VALUE, paidValueMicros);
        editor.putString(PREF_PAID_VALUE_CURRENCY, paidCurrency);
        if (pushed) {
            editor.putLong(PREF_LAST_PUSH_PAID_VALUE, System.currentTimeMillis());
        }
        // commit writes synchronously on the current thread, so the stored total is in place when
        // onAdPaid returns.
        editor.commit();
    }

    public void trackColorStart(String contentId, String packId, int index) {
        Observable.fromCallable(() -> logColorStart(contentId, packId, index))
                .observeOn(SchedulerProvider.getMainScheduler()).subscribe(subscriber);
    }

    public void trackColorDone(String contentId, String packId, int index) {
        Observable.fromCallable(() -> logColorDone(contentId, packId, index))
                .observeOn(SchedulerProvider.getMainScheduler()).subscribe(subscriber);
    }

    /**
     * Every color start also counts toward the active-day stats, whatever content is started.
     */
    private Boolean logColorStart(String contentId, String packId, int index) throws Exception {
        RemoteLogger.sendLog(new BaseRemoteLog("color_start", contentId, packId, index));
        AnalyticsLogger.logEvent("color_start");
        AppsFlyerLogger.logEvent("color_start", null);
        updateActiveStats();
        return true;
    }

    private Boolean logColorDone(String contentId, String packId, int index) throws
            Exception {
        RemoteLogger.sendLog(new BaseRemoteLog("color_done", contentId, packId, index));
        AnalyticsLogger.logEvent("color_done");
        AppsFlyerLogger.logEvent("color_done", null);

        updateColorDoneStats();
        return true;
    }

    /**
     * Keys for the comma-separated slot arrays written by saveStats; the slot counts below set
     * their lengths.
     */
    public static String PREF_ACTIVE_STATS = "pref_active_stats";
    public static String PREF_COLOR_DONE_STATS = "pref_color_done_stats";
    public static String PREF_REWARD_SUCCESS_STATS = "pref_reward_success_stats";
    /**
     * Slots are whole days or hours since install time, and indices past the last slot are not
     * recorded.
     */
    public static int ACTIVE_DAYS_COUNT = 7;
    public static int COLOR_DONE_HOURS = 24;
    public static int REWARD_HOURS = 24;

    public static String EVENT_ACTIVE_2_IN_2DAYS = "event_active_2_in_2days";
    public static String EVENT_ACTIVE_2_IN_3DAYS = "event_active_2_in_3days";
    public static String EVENT_ACTIVE_2_IN_5DAYS = "event_active_2_in_5days";
    public static String EVENT_ACTIVE_2_IN_7DAYS = "event_active_2_in_7days";

    public static String EVENT_COLOR_DONE_3_IN_6H = "event_color_done_3_in_6hours";
    public static String EVENT_COLOR_DONE_3_IN_24H = "event_color_done_3_in_24hours";
    public static String EVENT_COLOR_DONE_5_IN_24H = "event_color_done_5_in_24hours";

    public static String EVENT_REWARD_3_IN_24H = "event_reward_3_in_24hours";
    public static String EVENT_REWARD_5_IN_24H = "event_reward_5_in_24hours";

    /**
     * Loaded lazily on the first update and kept in memory afterwards, so each array is read from
     * preferences once per process and written after each change.
     */
    public int[] activeDayCounts;
    public int[] colorDoneHourCounts;
    public int[] rewardHourCounts;

    public final void updateActiveStats() {
        // Once the widest active milestone has been sent, active tracking stops, including the
        // stats save.
        boolean sendEvent7days = isEventSent(EVENT_ACTIVE_2_IN_7DAYS);
        if (sendEvent7days) {
            return;
        }

        if (activeDayCounts == null) {
            activeDayCounts = loadStats(PREF_ACTIVE_STATS, ACTIVE_DAYS_COUNT);
        }

        long now = System.currentTimeMillis();
        // Whole days since install, at 86,400,000 ms each and truncated, so 36 hours gives 1.
        int dayIndex = (int) ((now - RatingPrefs.getInstallTime(context)) / (24 * 3600 * 1000));
        // Day 0 is skipped because loadStats already marks slot 0 active in a fresh array.
        if (dayIndex == 0 || dayIndex >= activeDayCounts.length) {
            return;
        }
        // Each day counts once, however many colorings start that day. An already-marked day
        // returns before any save.
        if (activeDayCounts[dayIndex] == 1) {
            return;
        }
        activeDayCounts[dayIndex] = 1;

        // All four thresholds are checked each time. For example, with slots 0 and 2 marked, the
        // first two days hold 1 but the first three hold 2, so the 3-, 5- and 7-day events fire
        // together.
        checkEventThreshold(EVENT_ACTIVE_2_IN_2DAYS, 2, 2, activeDayCounts);
        checkEventThreshold(EVENT_ACTIVE_2_IN_3DAYS, 2, 3, activeDayCounts);
        checkEventThreshold(EVENT_ACTIVE_2_IN_5DAYS, 2, 5, activeDayCounts);
        checkEventThreshold(EVENT_ACTIVE_2_IN_7DAYS, 2, 7, activeDayCounts);

        saveStats(PREF_ACTIVE_STATS, activeDayCounts);
    }

    public final void updateColorDoneStats() {
        boolean sendEvent5in24hours = isEventSent(EVENT_COLOR_DONE_5_IN_24H);
        if (sendEvent5in24hours) {
            return;
        }
        if (colorDoneHourCounts == null) {
            colorDoneHourCounts = loadStats(PREF_COLOR_DONE_STATS, COLOR_DONE_HOURS);
        }
        long now = System.currentTimeMillis();
        // Whole hours since install, at 3,600,000 ms each. Hour 0 counts here, unlike in the
        // active-day stats.
        int hourIndex = (int) ((now - RatingPrefs.getInstallTime(context)) / (3600 * 1000));
        if (hourIndex >= colorDoneHourCounts.length) {
            return;
        }
        // Counts every completion in that hour, not just the first.
        colorDoneHourCounts[hourIndex]++;

        // For example, completions in hours 1, 2 and 5 sum to 3 within the first six slots, which
        // fires both 3-completion events at once.
        checkEventThreshold(EVENT_COLOR_DONE_3_IN_6H, 3, 6, colorDoneHourCounts);
        checkEventThreshold(EVENT_COLOR_DONE_3_IN_24H, 3, 24, colorDoneHourCounts);
        checkEventThreshold(EVENT_COLOR_DONE_5_IN_24H, 5, 24, colorDoneHourCounts);

        saveStats(PREF_COLOR_DONE_STATS, colorDoneHourCounts);
    }

    public final void checkEventThreshold(String event, int n, int m, int[] counts) {
        // Each milestone fires at most once, because the sent flag is a boolean stored under the
        // event name itself in the same preferences.
        if (isEventSent(event)) return;
        if (hasEnoughCount(n, m, counts)) {
            AnalyticsLogger.logEvent(event);
            AppsFlyerLogger.logEvent(event, null);
            // Marked after logging, with a synchronous commit.
            markEventSent(event);
        }
    }

    // true when the positive counts of the first m slots add up to at least n
    public final boolean hasEnoughCount(int n, int m, int[] hourCounts) {
        // An m larger than the array gives false rather than an index error.
        if (hourCounts == null || hourCounts.length == 0 || m > hourCounts.length) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < m; i++) {
            if (hourCounts[i] > 0) {
                sum += hourCounts[i];
            }
        }
        return sum >= n;
    }

    public boolean isEventSent(String event) {
        return prefs.getBoolean(event, false);
    }

    public void markEventSent(String event) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(event, true);
        editor.commit();
    }

    /**
     * Rebuilds a slot array from the comma-separated string that saveStats writes.
     */
    public final int[] loadStats(String key, int length) {
        int[] counts = new int[length];
        boolean insright = false;
        String activeStatsString = prefs.getString(key, "");
        if (!TextUtils.isEmpty(activeStatsString)) {
            // String.split drops the trailing empty string left by saveStats's final comma, so a
            // stored 7-slot array yields exactly 7 parts.
            String[] split = activeStatsString.split(",");
            // A stored array of a different length is discarded, and the slots start from zero.
            if (split != null && split.length == length) {
                insright = true;
                for (int i = 0; i < length; i++) {
                    // A non-numeric part makes parseInt throw, which ends the calling track chain
                    // in subscriber.onError.
                    counts[i] = Integer.parseInt(split[i]);
                }
            }
        }
        if (!insright) {
            for (int i = 0; i < length; i++) {
                counts[i] = 0;
            }
            // For active days, slot 0 stands for the install day and starts marked active.
            if (PREF_ACTIVE_STATS.equals(key)) {
                counts[0] = 1;
            }
        }
        return counts;
    }

    /**
     * Writes each value followed by a comma; for example, [1, 0, 1] becomes "1,0,1,".
     */
    public final void saveStats(String key, int[] stats) {
        int length = stats.length;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(stats[i]).append(",");
        }
        prefs.edit().putString(key, builder.toString()).commit();
    }

    public void trackPlayReward(String rewardFrom) {
        Observable
                .fromCallable(() -> logRewardPlayed(rewardFrom))
                .observeOn(SchedulerProvider.getMainScheduler())
                .subscribe(subscriber);
    }

    /**
     * Only logs the event; played rewards do not feed any counter.
     */
    public static Boolean logRewardPlayed(String rewardFrom) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("rewardFrom", rewardFrom);
        AnalyticsLogger.logEventWithBundle("PlayReward", bundle);
        return true;
    }

    public void trackReward(String rewardFrom) {
        Observable
                .fromCallable(() -> logRewardSuccess(rewardFrom))
                .observeOn(SchedulerProvider.getMainScheduler())
                .subscribe(subscriber);
    }


    private Boolean logRewardSuccess(String rewardFrom) throws Exception {
        AppsFlyerLogger.logEvent("reward_ad_rewarded", null);
        Bundle bundle = new Bundle();
        bundle.putString("rewardFrom", rewardFrom);
        AnalyticsLogger.logEventWithBundle("SuccessRewarded", bundle);

        // Successful rewards, unlike played ones, count toward the reward milestones.
        updateRewardStats();
        return true;
    }

    public final void updateRewardStats() {
        // Uses the same hourly scheme as color completions. Once the 5-in-24-hours event has been
        // sent, counting stops.
        boolean sendEvent5in24hours = isEventSent(EVENT_REWARD_5_IN_24H);
        if (sendEvent5in24hours) {
            return;
        }
        if (rewardHourCounts == null) {
            rewardHourCounts = loadStats(PREF_REWARD_SUCCESS_STATS, REWARD_HOURS);
        }
        long now = System.currentTimeMillis();
        int hourIndex = (int) ((now - RatingPrefs.getInstallTime(context)) / (3600 * 1000));
        if (hourIndex >= rewardHourCounts.length) {
            return;
        }
        rewardHourCounts[hourIndex]++;
        checkEventThreshold(EVENT_REWARD_3_IN_24H, 3, 24, rewardHourCounts);
        checkEventThreshold(EVENT_REWARD_5_IN_24H, 5, 24, rewardHourCounts);
        saveStats(PREF_REWARD_SUCCESS_STATS, rewardHourCounts);
    }

    /**
     * position_helper => click_for_position
     */
    public void trackColorTip(String contentId, String packId, int index) {
        Observable.fromCallable(() -> logColorTip(contentId, packId, index)).observeOn(SchedulerProvider.getMainScheduler()).subscribe(subscriber);
    }

    public static Boolean logColorTip(String contentId, String packId, int index) throws Exception {
        // Logs a fixed event name and value, then the remote log; no stats are kept for tips.
        AnalyticsLogger.logEventWithValue("position_helper", "click_for_position");
        RemoteLogger.sendLog(new BaseRemoteLog("color_tip", contentId, packId, index));
        return true;
    }
}
