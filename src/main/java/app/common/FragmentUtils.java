/*
 * Pops the fragment back stack of an activity only when its state has not been saved, and returns
 * whether anything was popped.
 */
package app.common;

import android.os.Build;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class FragmentUtils {

    public static boolean popBackStack(FragmentActivity activity) {
        if (activity == null) return false;
        try {
            FragmentManager manager = activity.getSupportFragmentManager();
            boolean isStateSaved = manager.isStateSaved();

            // On API 25 and lower a saved state returns false early; the branch below also returns
            // false for a saved state on any API level, so the result is the same either way.
            if (isStateSaved && Build.VERSION.SDK_INT <= 25) {
                return false;
            }
            // fragment manager 的状态是否已经被保存
            if(!isStateSaved) {
                // Runs pending transactions synchronously and returns false when the back stack is
                // empty.
                return manager.popBackStackImmediate();
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception is logged as a warning and reported to the caller as no pop.
            CrashLogger.logError(Log.WARN, "ActivityUtils", "safe pop back stack failed", e);
            return false;
        }
    }
}
