/*
 * Shows toasts from plain text or string resources, returning quietly when the context is null.
 * showToastRes passes through showToast to showToastFor, which uses the short duration by default
 * and skips empty text. showToastResAt builds its own toast so it can set gravity and offsets.
 */
package app.common;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtils {
    public static void showToastRes(Context context, int resId) {
        if (context == null)
            return;
        // getText keeps any styling in the resource, while showToastResAt uses getString and gets
        // plain text.
        CharSequence text = context.getResources().getText(resId);
        showToast(context, text);
    }

    public static void showToastResAt(Context context, int resId, int duration, int gravity, int xOffset, int yOffset) {
        if (context == null)
            return;
        String text = context.getResources().getString(resId);
        if (TextUtils.isEmpty(text))
            return;

        Toast toast = Toast.makeText(context, text, duration);
        // The gravity uses Gravity constants, and the offsets are in pixels from that anchor.
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    public static void showToast(Context context, CharSequence text) {
        showToastFor(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToastFor(Context context, CharSequence text, int duration) {
        if (context == null)
            return;
        if (TextUtils.isEmpty(text))
            return;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }
}
