/*
 * Checks runtime permissions and requests a single missing permission, logging an analytics event
 * each time it launches a request.
 */
package app.common;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import analytics.AnalyticsLogger;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PERMISSION_GRANTED;
    }

    /**
     * 如需权限则自动请求权限
     *
     * @param activity    请求权限的activity
     * @param permission  请求的权限名称
     * @param requestCode 请求权限的requestCode
     * @return 返回true表示已经给过权限，false表示没给权限
     */
    public static boolean requestPermissionIfNeeded(Activity activity
            , String permission, int requestCode) {
        // When the permission is missing, the request runs asynchronously and the user's answer
        // arrives later with this requestCode.
        boolean granted = ContextCompat.checkSelfPermission(activity, permission) == PERMISSION_GRANTED;

        if (!granted) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}
                    , requestCode);
            AnalyticsLogger.logEvent("permission_dialog_show");
        }

        // Returns the state before the request, so false means a request was just launched, not
        // that the user refused it.
        return granted;
    }

}
