/*
 * Robolectric tests of rules in app.common. They cover when the rate dialog shows, remote config
 * defaults, the hint counter, MD5 formatting and analytics events reaching FirebaseAnalytics.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analytics.AnalyticsLogger;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes getInstance build a RateManager for this test's
        // application, with a fresh count.
        RateManager.instance = null;
    }

    @Test
    public void rateDialogNeedsAgreementADayPassedAndEveryThirdColoring() {
        RateManager rate = RateManager.getInstance(context);
        assertFalse(rate.shouldShowRateDialog());
        // recordColorDone returns the manager, so calls chain. The first coloring with no remind
        // time stored is enough to show the dialog.
        assertTrue(rate.recordColorDone().shouldShowRateDialog());

        // Saving the remind time as now restarts the count, and the day that must pass is then
        // measured from that time.
        RatingPrefs.saveRateRemindInterval(context);
        // Shown just now: the count starts again, but a day has not passed.
        assertFalse(rate.recordColorDone().shouldShowRateDialog());
        RatingPrefs.getPreferences(context).edit()
                .putLong("rate_remind_interval", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        // With the day passed, the dialog shows at count 1 after the restart and next at count 4,
        // three colorings later.
        assertTrue(rate.shouldShowRateDialog());
        assertFalse(rate.recordColorDone().shouldShowRateDialog());
        assertFalse(rate.recordColorDone().shouldShowRateDialog());
        assertTrue(rate.recordColorDone().shouldShowRateDialog());

        // Withdrawing agreement hides the dialog whatever the count or the time.
        RatingPrefs.setAgreeShowRateDialog(context, false);
        assertFalse(rate.shouldShowRateDialog());
    }

    @Test
    public void remoteValuesComeFromTheDefaultsXml() {
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        assertNotNull(config.remoteConfig);
        assertEquals("admob", config.remoteConfig.getString("mediation"));
        assertEquals(2, config.getRewardHintsCount());
        assertEquals("circle_purple", config.getDefaultHintPattern());
        assertTrue(config.isRemoveLockForPremium());
        // The minimum fetch interval is 3600 s, one hour.
        assertEquals(3600L, config.remoteConfig.settings.minimumFetchIntervalInSeconds);
    }

    @Test
    public void hintCounterStartsFromTheRemoteDefault() {
        // With nothing stored the counter starts at 4, and the increments sum: 4 + 2 - 1 = 5.
        assertEquals(4, ColorRemindCounter.getRemindNumber(context));
        ColorRemindCounter.increment(context, 2);
        ColorRemindCounter.increment(context, -1);
        assertEquals(5, ColorRemindCounter.getRemindNumber(context));
    }

    @Test
    public void md5IsLowerCaseHexAndNullSafe() {
        // The digest must be 32 lower-case hex digits, and a null input must give null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5("abc"));
        assertEquals(null, Md5Utils.md5(null));
    }

    @Test
    public void analyticsEventsReachTheAnalyticsService() {
        AnalyticsLogger.init(context);
        AnalyticsLogger.logEvent("share_category", "save_btn_click");

        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(context);
        // Only the last recorded event is checked, so events logged earlier, for example during
        // init, do not affect the test. logEvent's second argument must arrive as the "action"
        // parameter.
        int last = firebase.events.size() - 1;
        assertEquals("share_category", firebase.events.get(last));
        assertEquals("save_btn_click", firebase.params.get(last).getString("action"));
    }
}
