/*
 * Tests how GCMIntentService turns a push intent into a notification. push runs the service
 * synchronously on the given intent. The tests then read what the Robolectric notification manager
 * holds under id 1: title and text, tap target, and sound and vibration taken from the app's
 * settings. Two cases are expected to post nothing: a push without extras, and notifications
 * turned off.
 */
package com.evnoza.browser.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evnoza.browser.App;
import com.evnoza.browser.activities.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    /**
     * Read through the shadow, which keeps every notification posted, so the tests can count them
     * and fetch one by id.
     */
    ShadowNotificationManager notifications = shadowOf((NotificationManager) App.getApp().getSystemService(Context.NOTIFICATION_SERVICE));

    /** Hands a message to the service as the push service would. */
    static void push(Intent message) {
        Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
    }

    static Intent message() {
        // The service is expected to take the notification title from "title" and its text from
        // "msgbody", as the first test's asserts show.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "News").putExtra("msgbody", "Hello there");
    }

    @Test
    public void aMessagePostsOneNotificationThatOpensTheBrowser() {
        push(message());
        push(message());
        // Two identical pushes still leave one notification, so the service must post under one
        // fixed id and the second replaces the first.
        assertEquals(1, notifications.size());
        // Id 1 is the id the service is expected to post under; the other tests read the same id.
        Notification notification = notifications.getNotification(1);
        assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent saved in the pending intent is expected to open BrowserActivity.
        assertEquals(BrowserActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The sound is the Uri parsed from the settings' stored sound string.
        assertEquals(Uri.parse(App.getApp().getSettings().getSoundNotifications()), notification.sound);
        // With default settings, vibration is expected to be among the notification's defaults.
        assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
    }

    @Test
    public void vibrationFollowsTheSetting() {
        App.getApp().getSettings().setVibrateNotifications(false);
        push(message());
        assertEquals(0, notifications.getNotification(1).defaults & Notification.DEFAULT_VIBRATE);
    }

    @Test
    public void nothingWhenNotificationsOffOrNoExtras() {
        // A push with neither title nor body must post nothing.
        push(new Intent("com.google.android.c2dm.intent.RECEIVE"));
        // With notifications off, even a complete message posts nothing, so id 1 stays empty after
        // both pushes.
        App.getApp().getSettings().setAllowNotifications(false);
        push(message());
        assertNull(notifications.getNotification(1));
    }
}
