/*
 * Runs BaseFirebaseMessaging under Robolectric and checks which data messages become
 * notifications. setUp grants the notification permission and fetches the NotificationManager
 * before each test. receive builds a service and hands it a data message. Each test then reads
 * what the shadow manager recorded as posted.
 */
package com.lanrorex.firewall.utility.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseFirebaseMessagingTest {

    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        // Granted up front so that a missing runtime permission cannot be why a notification is
        // absent.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void receive(String type) {
        // setupService creates the service and runs its onCreate, and each receive call gets a
        // fresh instance.
        BaseFirebaseMessaging service = Robolectric.setupService(BaseFirebaseMessaging.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm")
                .addData("type", type).addData("title", "Title").addData("content", "Content").build());
    }

    @Test
    public void messagePayloadPostsNotification() {
        receive("message");
        // The count is checked first, so a missing post fails on the size rather than on get(0).
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Content", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void otherTypePostsNothing() {
        // The payload still carries a title and content, so the empty result depends on the type
        // alone.
        receive("update");
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
    }
}
