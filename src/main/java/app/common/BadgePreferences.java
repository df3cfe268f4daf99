/*
 * Static wrapper over one private SharedPreferences file that holds boolean badge flags; each call
 * looks the file up again through getPreferences.
 */
package app.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class BadgePreferences {


    private static final String PREFS_NAME = "com.mitadex.free.coloring.pages.games.badge_preference";

    public static boolean getBoolean(Context context, String k, boolean d) {
        return getPreferences(context).getBoolean(k, d);
    }

    /**
     * Returns an uncommitted editor, and the lint suppression leaves committing or applying it to
     * the caller.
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
        // commit writes synchronously on the calling thread, and its success result is discarded.
        editor.commit();
    }

}
