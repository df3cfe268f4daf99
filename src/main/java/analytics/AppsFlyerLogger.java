package analytics;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

/**
 * Events that go to AppsFlyer. Events logged before init are dropped.
 */
public class AppsFlyerLogger {
    private static Context context;

    public static void init(Context context) {
        // The application context is kept, so this static field never holds an activity.
        AppsFlyerLogger.context = context.getApplicationContext();
    }

    public static void logEvent(String event, Map<String, Object> values) {
        if (context != null) {
            AppsFlyerLib.getInstance().logEvent(context, event, values);
        }
    }
}
