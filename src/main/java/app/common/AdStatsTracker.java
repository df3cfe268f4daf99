/*
 * Collects per-ad-type revenue totals and per-page coloring sessions in memory and sends them as
 * flat parameter maps through RemoteLogger.sendParams. For ads, startAdStats opens a record keyed
 * by ad type, addAdRevenue adds paid values into it, and reportAdRevenue or reportAdStats sends
 * the record and drops it. For coloring, startColorStats replaces the single current session,
 * markColorStart stamps a start time, accumulateColorTime adds the elapsed whole seconds, and
 * reportColorData sends the totals. Every page-scoped call is ignored unless its pageId matches
 * the current session, and all of this state sits unsynchronized in the lazily created shared
 * instance.
 */
package app.common;

import com.google.android.gms.ads.AdValue;
import com.mitadex.book.utils.RemoteLogger;

import java.util.HashMap;

/**
 * 广告和关键数据统计
 */
public class AdStatsTracker {

    /**
     * Keyed by ad type, so a second startAdStats for the same type replaces the earlier record
     * along with any revenue it has not yet reported.
     */
    public final HashMap<String, AdRevenueStats> adStats = new HashMap<>();
    /**
     * Created lazily in getInstance with no locking, so the single instance is only guaranteed
     * when every caller uses the same thread.
     */
    public static AdStatsTracker instance;

    /**
     * Only one coloring session exists at a time; each page-scoped method compares its pageId
     * argument against this session's pageId.
     */
    public ColorStats currentColorStats;

    public AdStatsTracker() {
    }

    public static AdStatsTracker getInstance() {
        if (instance == null) {
            instance = new AdStatsTracker();
        }
        return instance;
    }

    public void startAdStats(String pageId, String from, int position, String adType, String adSrc) {
        AdRevenueStats revenueStats = new AdRevenueStats(pageId, from, position, adType, adSrc);
        adStats.put(adType, revenueStats);
    }

    public void accumulateColorTime(String pageId) {
        if (currentColorStats == null || !currentColorStats.pageId.equals(pageId)) {
            return;
        }
        // Integer division truncates to whole seconds before adding, so 2,999 ms adds 2. The
        // result depends on markColorStart having set startTime for this page first.
        currentColorStats.totalColorTime += (int) ((System.currentTimeMillis() - currentColorStats.startTime) / 1000);
    }

    public void reportAdStats(String adType) {
        if (adStats.containsKey(adType)) {
            // The record stays in the map until reportAdRevenue removes it, whether or not
            // anything is sent.
            reportAdRevenue(adStats.get(adType));
        }
    }

    public void reportAdRevenue(AdRevenueStats adRevenue) {
        if (adRevenue == null) {
            return;
        }
        // A record with no paid events is discarded without sending anything.
        if (adRevenue.adCount == 0) {
            adStats.remove(adRevenue.adType);
            return;
        }
        HashMap<String, Object> extra = new HashMap<>();

        extra.put("type", "revenue");
        extra.put("res", adRevenue.pageId);
        extra.put("from", adRevenue.from);
        extra.put("position", adRevenue.position);
        extra.put("ad_type", adRevenue.adType);
        extra.put("ad_src", adRevenue.adSrc);
        extra.put("ad_count", adRevenue.adCount);
        extra.put("cur", adRevenue.adCurrency);
        // For example, a summed 1,250,000 is sent as 1.25.
        extra.put("rev", adRevenue.adRevenue / 1e6f); // micros to currency units

        RemoteLogger.sendParams(extra);
        // Because the record is removed after sending, each record is reported at most once, and
        // revenue for this type is ignored until startAdStats opens a new record.
        adStats.remove(adRevenue.adType);
    }

    public void reportColorData() {
        // Skips a session with no whole seconds accumulated. It does not clear currentColorStats,
        // so calling it again resends the same totals.
        if (currentColorStats == null || currentColorStats.totalColorTime == 0) {
            return;
        }
        HashMap<String, Object> extra = new HashMap<>();

        extra.put("type", "color_data");
        extra.put("res", currentColorStats.pageId);
        extra.put("from", currentColorStats.from);
        extra.put("position", currentColorStats.position);
        extra.put("progress", currentColorStats.progress);
        extra.put("duration", currentColorStats.totalColorTime);

        RemoteLogger.sendParams(extra);
    }


    public void reportColorDataFor(String pageId) {
        if (currentColorStats != null && currentColorStats.pageId.equals(pageId)) {
            reportColorData();
        }
    }

    /**
     * Sent at once, without reading or changing any tracked state.
     */
    public void reportRate(String pageId, String from, int position, float score) {
        HashMap<String, Object> extra = new HashMap<>();

        extra.put("type", "rate");
        extra.put("res", pageId);
        extra.put("from", from);
        extra.put("position", position);
        extra.put("score", score);

        RemoteLogger.sendParams(extra);
    }

    /**
     * Revenue for a type with no open record from startAdStats is dropped. The currency code is
     * overwritten on each event, so the last event labels the whole sum, and report=true sends and
     * removes the record right after adding.
     */
    public void addAdRevenue(AdValue adValue, String adType, boolean report) {
        if (adStats.containsKey(adType)) {
            AdRevenueStats adStats = this.adStats.get(adType);

            adStats.adCurrency = adValue.getCurrencyCode();
            adStats.adRevenue += adValue.getValueMicros();
            adStats.adCount += 1;

            if (report) {
                reportAdRevenue(adStats);
            }
        }
    }

    public void markColorStart(String pageId) {
        if (currentColorStats != null && currentColorStats.pageId.equals(pageId)) {
            currentColorStats.startTime = System.currentTimeMillis();
        }
    }

    public void startColorStats(String pageId, String from, int position) {
        // Replaces any previous session without reporting it, so reportColorData must run first if
        // those totals are to be sent.
        currentColorStats = new ColorStats(pageId, from, position);
    }

    public void setColorProgress(int percent, String pageId) {
        if (currentColorStats != null && currentColorStats.pageId.equals(pageId)) {
            currentColorStats.progress = percent;
        }
    }

    /**
     * A mutable session record: totalColorTime is in seconds, startTime is in epoch milliseconds,
     * and progress holds the last value from setColorProgress.
     */
    public class ColorStats {
        public String from;
        public int position;

        public long totalColorTime;
        public long startTime;
        public float progress;
        public String pageId;

        public ColorStats(String pageId, String from, int position) {
            this.pageId = pageId;
            this.from = from;
            this.position = position;
        }

        @Override
        public String toString() {
            return "ColorStats{" +
                    "pageId='" + pageId + '\'' +
                    ", from='" + from + '\'' +
                    ", position=" + position +
                    ", totalColorTime=" + totalColorTime +
                    ", startTime=" + startTime +
                    ", progress=" + progress +
                    '}';
        }
    }

    /**
     * A per-ad-type accumulator: adRevenue holds summed micros and adCount counts the paid events
     * added by addAdRevenue.
     */
    public class AdRevenueStats {
        public int position;
        public String pageId;
        public String from;
        public String adType;

        public int adCount;
        public String adCurrency;
        public float adRevenue;
        public String adSrc;

        public AdRevenueStats(String pageId, String from, int position, String adType, String adSrc) {
            this.pageId = pageId;
            this.from = from;
            this.position = position;
            this.adType = adType;
            this.adSrc = adSrc;
        }

        @Override
        public String toString() {
            return "AdRevenueStats{" +
                    "pageId='" + pageId + '\'' +
                    ", from='" + from + '\'' +
                    ", position=" + position +
                    ", adType='" + adType + '\'' +
                    ", adCount=" + adCount +
                    ", adCurrency='" + adCurrency + '\'' +
                    ", adRevenue=" + adRevenue +
                    ", adSrc='" + adSrc + '\'' +
                    '}';
        }
    }
}
