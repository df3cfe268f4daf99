package analytics;

import java.util.Map;

/**
 * Events that go to AppsFlyer and to the analytics events of AnalyticsLogger.
 */
public class EventLogger {

    public static void logEvent(String event, Map<String, Object> values) {
        AppsFlyerLogger.logEvent(event, values);
        // Only the event name reaches Firebase and Facebook; the values go to AppsFlyer alone.
        AnalyticsLogger.logEvent(event);
    }
}
