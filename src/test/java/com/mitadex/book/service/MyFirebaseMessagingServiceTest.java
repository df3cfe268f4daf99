/*
 * Checks that the messaging service turns only topic messages into a notification, and that a new
 * token subscribes to the topics again. Messages are built from a Bundle holding the sender, title
 * and body. Results are read from the NotificationManager shadow and from the topics list of the
 * FirebaseMessaging instance.
 */
package com.mitadex.book.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import push.PushHelper;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Builds a message from the given sender; only the title changes between calls.
     */
    private RemoteMessage message(String from, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        bundle.putString("title", title);
        bundle.putString("body", "New pages are waiting");
        return new RemoteMessage(bundle);
    }

    @Test
    public void topicMessagesBecomeANotificationAndOthersAreIgnored() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(message("12345", "Direct"));
        // A sender that isn't a "/topics/" path posts nothing.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        service.onMessageReceived(message("/topics/all", "Weekly pages"));
        // The topic message is posted under PushHelper.NOTIFICATION_ID and carries its title.
        Notification notification = shadowOf(manager).getNotification(PushHelper.NOTIFICATION_ID);
        assertEquals("Weekly pages", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aNewTokenSubscribesToTheTopicsAgain() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("token-2");
        // After the token changes, both "all" and "lang_en" are subscribed.
        assertTrue(FirebaseMessaging.getInstance().topics.contains("all"));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("lang_en"));
    }
}
