/*
 * Checks that MessagingService turns a received push message into a notification. It also checks
 * that the notification's tap intent depends on whether the message carries a link. Both tests go
 * through receive, which hands the message straight to onMessageReceived and reads back the single
 * posted notification.
 */
package com.zenvavex.mycall.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.zenvavex.mycall.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A pushed message becomes a notification whose tap opens its link. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    @Test
    public void messageWithLinkViewsTheLink() {
        // With a link, the tap is a plain ACTION_VIEW on that URI.
        Intent tap = receive("https://example.com/news");
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("https://example.com/news"), tap.getData());
    }

    @Test
    public void messageWithoutLinkOpensMainActivity() {
        // Without a link, the tap falls back to an explicit intent for MainActivity.
        assertEquals(MainActivity.class.getName(), receive(null).getComponent().getClassName());
    }

    /** Delivers a message with body, tag and link; returns the posted notification's tap intent. */
    private static Intent receive(String link) {
        Bundle bundle = new Bundle();
        // These are RemoteMessage's notification-payload keys, so the service sees a notification
        // with this body, tag and link.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", "New tariff");
        bundle.putString("gcm.n.tag", "news");
        if (link != null) {
            bundle.putString("gcm.n.link", link);
        }
        // The call goes directly to a created service, with no Firebase delivery in between.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));

        StatusBarNotification[] posted = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class).getActiveNotifications();
        // There must be exactly one active notification, posted under the message's tag.
        assertEquals(1, posted.length);
        assertEquals("news", posted[0].getTag());
        Notification notification = posted[0].getNotification();
        assertEquals("New tariff", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent wrapped in the notification's PendingIntent is what a tap would send.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
