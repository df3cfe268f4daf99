/*
 * These are Robolectric tests where the LocalServer rule captures the HTTP requests that
 * AdStatsTracker sends. The tests treat null from server.next(ms) as no request within that many
 * milliseconds, and otherwise read the request text.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.AdValue;
import com.mitadex.book.utils.RemoteLogger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class AdStatsTrackerTest {
    @Rule
    public LocalServer server = new LocalServer();
    private final AdStatsTracker tracker = new AdStatsTracker();

    @Before
    public void setUp() {
        RemoteLogger.setUid("u1");
    }

    @Test
    public void revenueOfAStartedAdIsReportedOnceInCurrencyUnits() throws Exception {
        // Revenue arriving before any startAdStats must send nothing.
        tracker.addAdRevenue(new AdValue("USD", 2_000_000), "reward", true);
        assertNull(server.next(300));

        tracker.startAdStats("p1", "animal", 3, "reward", "unlock");
        // AdValue carries micros, so 1,500,000 must be reported as rev 1.5.
        tracker.addAdRevenue(new AdValue("USD", 1_500_000), "reward", true);

        String sent = server.next(10_000);
        assertTrue(sent, sent.startsWith("POST /napi/log/params ") && sent.contains("\"rev\":1.5")
                && sent.contains("\"ad_count\":1") && sent.contains("\"res\":\"p1\""));
        // A second report after the revenue was sent must send nothing, so the stats go out only
        // once.
        tracker.reportAdStats("reward");
        assertNull(server.next(300));
    }

    @Test
    public void coloringTimeCountsWholeSecondsOfItsOwnPage() throws Exception {
        tracker.startColorStats("p1", "animal", 3);
        // The first captured request must carry duration 5, so this early report must send
        // nothing.
        tracker.reportColorData();
        // Backdating the start by 5.5 s must yield a duration of 5, counted in whole seconds.
        tracker.currentColorStats.startTime = System.currentTimeMillis() - 5_500;
        // Time accumulated for a different page id must not be added.
        tracker.accumulateColorTime("p2");
        assertEquals(0, tracker.currentColorStats.totalColorTime);
        tracker.accumulateColorTime("p1");
        tracker.setColorProgress(40, "p1");
        tracker.reportColorDataFor("p1");

        String sent = server.next(10_000);
        assertTrue(sent, sent.contains("\"type\":\"color_data\"") && sent.contains("\"duration\":5")
                && sent.contains("\"progress\":40"));
        // Exactly one request is sent for the whole session.
        assertNull(server.next(300));
    }
}
