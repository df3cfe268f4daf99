/*
 * Receives Firebase Cloud Messaging events: topic data messages are handed to PushHelper, and a
 * new registration token goes to AppsFlyer's uninstall tracking and then to PushHelper.
 */
package com.mitadex.book.service;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import push.PushHelper;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getFrom().startsWith("/topics")) {
            // Only topic messages carrying data reach here; all others are ignored.
            handleDataMessage(remoteMessage);
        }
    }

    public final void handleDataMessage(RemoteMessage remoteMessage){
        // Exceptions from PushHelper are swallowed, so a bad message is dropped quietly.
        try {
            PushHelper.handleMessage(getApplicationContext(), remoteMessage);
        }catch (Exception e){}

    }

    @Override
    public void onNewToken(String token) {
        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);

        PushHelper.onTokenRefresh(getApplicationContext());
    }
}
