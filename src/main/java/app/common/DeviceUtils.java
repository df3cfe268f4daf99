package app.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;

import java.util.Locale;

/**
 * What the app asks of the device: network, free storage, memory class, screen width, dp and
 * language.
 */
public class DeviceUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Free space of the app's files storage in GB (2^30 bytes).
     */
    public static float getFreeStorageGb(Context context) {
        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
        // For example, 2147483648 available bytes gives 2.0.
        return stat.getAvailableBytes() / (1024f * 1024f * 1024f);
    }

    /**
     * Free space of the app's files storage as a percentage of its size.
     */
    public static float getFreeSpacePercent(Context context) {
        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
        long total = stat.getTotalBytes();
        // A total of zero or less gives 0 instead of dividing by it. For example, 16 GB free of 64
        // GB gives 25.
        return total <= 0 ? 0 : stat.getAvailableBytes() * 100f / total;
    }

    public static int getMemoryClass(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager.getMemoryClass();
    }

    /**
     * A device that says it is low on RAM, or gives apps 128 MB or less.
     */
    public static boolean isLowEndDevice(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The memory class is in MB. Either test alone marks the device, so a low-RAM device with
        // a class of 256 still counts.
        return manager.isLowRamDevice() || manager.getMemoryClass() <= 128;
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, float dp) {
        // The result is rounded to the nearest pixel: 10 dp at density 2.75 is 27.5, which gives
        // 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
