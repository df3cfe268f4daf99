/*
 * Static lifecycle and event callbacks whose bodies are empty, so calling them has no effect.
 */
package app.common;

import android.app.Activity;
import android.content.Context;

/**
 * Hooks that are intentionally left empty.
 */
public class EmptyHooks {

    public static void onAppCreate(Context app) {
    }

    public static void onAppStart(Context app) {
    }

    public static void onEvent(Context context, String extra) {
    }

    public static void onActivityCreate(Activity activity) {
    }


}
