/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a local notification through
 * the helper.
 */
package com.zenvavex.mycall.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvavex.mycall.helpers.MyCallHelper;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the notification part's body, tag and link are passed on; the data payload is not
        // read.
        MyCallHelper.generateNotification(getApplicationContext(), remoteMessage.getNotification().getBody(),remoteMessage.getNotification().getTag(), remoteMessage.getNotification().getLink());

    }
}
