/*
 * Forwards a formatted log line, and an optional throwable, to Firebase Crashlytics.
 */
package app.common;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashLogger {

    public static void logError(int priority, String tag, String message, Throwable t) {
        try {
            // Priority 5 with tag "ActivityUtils" gives "5/ActivityUtils:message". Catching
            // Throwable below keeps any logging failure from reaching the caller.
            String log = String.format("%s/%s:%s", priority, tag, message);
            FirebaseCrashlytics.getInstance().log(log);
            if (t != null) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        } catch (Throwable ignore) {
        }

    }

}
