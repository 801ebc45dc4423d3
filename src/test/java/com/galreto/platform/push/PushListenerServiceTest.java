/*
 * Robolectric tests that push Firebase data messages into whichever messaging service the manifest
 * registers, then check what reaches the NotificationManager. The push helper finds the service by
 * intent query, builds it, and calls handleIntent with a fresh message id and key/value extras.
 * Each test then reads posted notifications through the shadow manager.
 */
package com.galreto.platform.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushListenerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * Static because JUnit creates a new test instance per test, so an instance field would
     * restart at zero and repeat ids.
     */
    private static int messageId; // Firebase drops an id it has seen, in any test

    // Delivers a data message the way Firebase does: to the service that the manifest registers.
    private void push(String... data) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Takes the first matching service; if the manifest registers none, get(0) throws and the
        // test fails before any push.
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        FirebaseMessagingService service = Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("google.message_id", "id" + messageId++).putExtra("from", "sender");
        // Arguments are read as key, value pairs, so an odd count throws on the last key.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        service.handleIntent(intent);
    }

    @Test
    public void ukenPushShowsNotification() throws Exception {
        push("origin", "uken", "message", "Hello", "uid", "42");

        // A numeric uid becomes the notification id, so uid "42" is posted under id 42.
        Notification notification = shadowOf(manager).getNotification(42);
        assertEquals("Push listener", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getPackageName(), notification.getChannelId());
        assertEquals("android.app.Activity", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(notification.contentIntent.isImmutable()); // Android 12 refuses one without a mutability flag
        assertEquals("notification_icon", app.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
    }

    @Test
    public void foreignPushesShowNothing() throws Exception {
        push("origin", "other", "message", "Hello", "uid", "1");
        // This message carries no origin key at all, which must also be ignored.
        push("message", "Hello", "uid", "2");

        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void uidRule() throws Exception {
        long before = System.currentTimeMillis();
        push("origin", "uken", "message", "Hello", "uid", "abc");
        long after = System.currentTimeMillis();
        StatusBarNotification[] shown = manager.getActiveNotifications();
        assertEquals(1, shown.length);
        // A non-numeric uid yields an id taken from the clock, so it must fall between the
        // int-truncated times read around the push.
        int offset = shown[0].getId() - (int) before;
        assertTrue(offset >= 0 && offset <= after - before);

        push("origin", "uken", "message", "first", "uid", "7");
        push("origin", "uken", "message", "second", "uid", "7");
        // Two, not three: the second uid 7 push replaces the first under id 7, leaving it beside
        // the clock-id one.
        assertEquals(2, shadowOf(manager).size());
        assertEquals("second", shadowOf(manager).getNotification(7).extras.getString(Notification.EXTRA_TEXT));
    }
}
