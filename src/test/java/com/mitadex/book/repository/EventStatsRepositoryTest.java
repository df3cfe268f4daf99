/*
 * Checks how EventStatsRepository batches ad revenue and sends its one-time threshold events,
 * reading what reached FirebaseAnalytics from the events and params lists of that instance. Each
 * test resets the singleton and clears those lists, so counts start at zero.
 */
package com.mitadex.book.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.AdValue;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import app.common.RatingPrefs;

@RunWith(RobolectricTestRunner.class)
public class EventStatsRepositoryTest {
    private Context context;
    private EventStatsRepository stats;
    private FirebaseAnalytics firebase;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clearing the static instance makes getInstance build a new repository instead of
        // returning one left by an earlier test.
        EventStatsRepository.instance = null;
        stats = EventStatsRepository.getInstance(context);
        firebase = FirebaseAnalytics.getInstance(context);
        firebase.events.clear();
        firebase.params.clear();
    }

    private void idle() {
        // Runs the tasks queued on the main looper, so any posted tracking work is done before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paidValuesAddUpAndFlushOnceTheRemoteIntervalPassed() {
        stats.trackAdPaid(new AdValue("USD", 1_000_000));
        stats.trackAdPaid(new AdValue("USD", 500_000));
        idle();
        assertFalse(firebase.events.contains("ad_paid"));
        // Before any flush the two values add up to 1,500,000 micros in the stored total and no
        // ad_paid event is sent, with a flush interval of 600 seconds.
        assertEquals(600, stats.paidFlushSeconds);
        assertEquals(1_500_000, context.getSharedPreferences("com.mitadex.free.coloring.pages.games.value_event_stats", 0)
                .getLong(EventStatsRepository.PREF_PAID_VALUE, 0));

        // Moving the last flush 601 seconds back puts it past the 600-second interval, so the next
        // value triggers a flush.
        stats.lastPaidFlushTime = System.currentTimeMillis() - 601_000;
        stats.trackAdPaid(new AdValue("USD", 250_000));
        idle();

        assertEquals("ad_paid", firebase.events.get(0));
        // The flushed total is 1,500,000 + 250,000 = 1,750,000 micros, sent as 1.75, and the
        // running total then returns to zero.
        assertEquals(1.75f, firebase.params.get(0).getFloat("value"), 1e-6);
        assertEquals(0, stats.paidValueMicros);
    }

    @Test
    public void thresholdEventsFireOnceWithinTheirWindow() {
        // An install time two hours ago puts every completion inside both the 6-hour and the
        // 24-hour windows.
        RatingPrefs.getPreferences(context).edit()
                .putLong("rate_install_date", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();
        for (int i = 0; i < 5; i++) {
            stats.trackColorDone("p" + i, "animal", i);
        }
        idle();

        // Five completions pass the 3-count threshold more than once, but its event is sent only
        // one time.
        assertEquals(1, firebase.events.stream().filter("event_color_done_3_in_6hours"::equals).count());
        assertTrue(firebase.events.contains("event_color_done_5_in_24hours"));
        assertTrue(stats.isEventSent(EventStatsRepository.EVENT_COLOR_DONE_3_IN_24H));
        // Only the first six characters of the stored counter string are compared.
        assertEquals("0,0,5,", stats.prefs.getString(EventStatsRepository.PREF_COLOR_DONE_STATS, "").substring(0, 6));
    }

    @Test
    public void aSecondActiveDayAfterInstallFiresTheActiveEvent() {
        RatingPrefs.getPreferences(context).edit()
                .putLong("rate_install_date", System.currentTimeMillis() - 24 * 3600 * 1000L - 60_000).commit();
        stats.trackColorStart("p1", "animal", 0);
        idle();

        // The events list is the failure message, so a failure shows what was sent instead.
        assertTrue(firebase.events.toString(), firebase.events.contains("event_active_2_in_2days"));
    }
}
