/*
 * Static getters and setters over one private SharedPreferences file. The getters return the
 * supplied default when a key is absent, and the setters commit synchronously. ColorRemindCounter
 * stores its hint count here.
 */
package app.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class NumberPreferences {

    private static final String PREFS_NAME = "number_preferences";

    public static boolean getBoolean(Context context, String k, boolean d) {
        return getPreferences(context).getBoolean(k, d);
    }

    /**
     * If the key holds a value of another type, SharedPreferences throws ClassCastException and
     * does not return the default.
     */
    public static int getInt(Context context, String k, int d) {
        return getPreferences(context).getInt(k, d);
    }

    public static String getString(Context context, String k, String defaultValue) {
        return getPreferences(context).getString(k, defaultValue);
    }

    /**
     * The editor is returned uncommitted, so the caller must commit or apply it.
     */
    @SuppressLint("CommitPrefEdits")
    public static SharedPreferences.Editor edit(Context context) {
        return getPreferences(context).edit();
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String k, boolean v) {
        SharedPreferences.Editor editor = edit(context);
        editor.putBoolean(k, v);
        editor.commit();
    }

    /**
     * commit blocks until the disk write finishes, and its boolean result is ignored.
     */
    public static void putInt(Context context, String k, int v) {
        SharedPreferences.Editor editor = edit(context);
        editor.putInt(k, v);
        editor.commit();
    }

    public static void putString(Context context, String k, String v) {
        // Only putString checks for a null context; every other method here dereferences the
        // context directly.
        if (context == null) return;
        SharedPreferences.Editor editor = edit(context);
        editor.putString(k, v);
        editor.commit();
    }

}
