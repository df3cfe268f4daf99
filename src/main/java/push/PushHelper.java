/*
 * handleMessage reads title and body from the message's data map only and ignores messages that
 * have neither. On Android O and later it creates the notification channel, then posts an
 * auto-cancelling notification that opens the app's launch activity. onTokenRefresh subscribes to
 * the "all" topic and to a language topic.
 */
package push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.zhige.game.chpyszts.mmy.R;

import java.util.Map;

import app.common.DeviceUtils;

/**
 * Push messages: a topic message with a title or body becomes a notification that opens the app;
 * a new token subscribes the app to its topics again.
 */
public class PushHelper {
    public static final String CHANNEL_ID = "push";
    /**
     * Every push uses this single ID, so a new notification replaces the one shown before it.
     */
    public static final int NOTIFICATION_ID = 1001;

    public static void handleMessage(Context context, RemoteMessage message) {
        Map<String, String> data = message.getData();
        String title = data.get("title");
        String body = data.get("body");
        if (title == null && body == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Creating a channel that already exists is allowed, so this can run on every message.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(title == null ? context.getString(R.string.app_name) : title)
                .setContentText(body)
                .setAutoCancel(true);
        // This is null when the package has no launcher activity, and then tapping the
        // notification opens nothing.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }

    public static void onTokenRefresh(Context context) {
        FirebaseMessaging.getInstance().subscribeToTopic("all");
        // The language part of the topic comes from DeviceUtils.getLanguage().
        FirebaseMessaging.getInstance().subscribeToTopic("lang_" + DeviceUtils.getLanguage());
    }
}
