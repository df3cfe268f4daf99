/*
 * Keeps one Firebase Analytics instance, set by init, and hands each event with its bundle
 * straight to it; logEventWithBundle does nothing until init has run.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Events that go to Firebase Analytics alone.
 */
public class FirebaseLogger {
    private static FirebaseAnalytics firebase;

    public static void init(Context context) {
        firebase = FirebaseAnalytics.getInstance(context);
    }

    public static void logEventWithBundle(String event, Bundle bundle) {
        if (firebase != null) {
            firebase.logEvent(event, bundle);
        }
    }
}
