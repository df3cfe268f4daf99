package analytics;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's analytics events: each goes to Firebase Analytics and to Facebook App Events. Events
 * logged before init are dropped.
 */
public class AnalyticsLogger {
    private static FirebaseAnalytics firebase;
    private static AppEventsLogger facebook;

    public static void init(Context context) {
        firebase = FirebaseAnalytics.getInstance(context);
        // If the Facebook logger cannot be built, Facebook is left out and Firebase still gets
        // every event.
        try {
            facebook = AppEventsLogger.newLogger(context);
        } catch (RuntimeException e) {
            facebook = null;
        }
    }

    /**
     * An event with no parameters goes out with an empty bundle.
     */
    public static void logEvent(String event) {
        logEventWithBundle(event, new Bundle());
    }

    /**
     * An event with one action, as its "action" parameter.
     */
    public static void logEvent(String event, String action) {
        logEventWithValue(event, action);
    }

    public static void logEventWithValue(String event, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("action", value);
        logEventWithBundle(event, bundle);
    }

    /**
     * The category becomes the event name, and the action becomes its "action" parameter.
     */
    public static void logCategoryEvent(String category, String action) {
        logEventWithValue(category, action);
    }

    public static void logEventWithBundle(String event, Bundle bundle) {
        // Each destination is checked on its own, so one missing does not stop the other.
        if (firebase != null) {
            firebase.logEvent(event, bundle);
        }
        if (facebook != null) {
            facebook.logEvent(event, bundle);
        }
    }
}
