/*
 * Turns an incoming push message into a status-bar notification when the user's settings allow it.
 * onMessage reads the "msgbody" and "title" extras and builds a notification that opens the intent
 * returned by getLaunchIntent. The notification uses lights, the configured sound and, optionally,
 * vibration. getMainActivityClass supplies BrowserActivity to the base service.
 */
package com.evnoza.browser.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evnoza.browser.App;
import com.evnoza.browser.AppSettings;
import com.evnoza.browser.R;
import com.evnoza.browser.activities.BrowserActivity;
import com.evnoza.services.BaseGCMIntentService;
import com.evnoza.utilities.PackageUtils;

/**
 * Handles GCM events.
 *
 */
public class GCMIntentService extends BaseGCMIntentService {
	@Override
	protected void onMessage(Context context, Intent intent) {
		AppSettings settings = App.getApp().getSettings();
		Bundle extras = intent.getExtras();

		// A message without extras is dropped without building any notification.
		if (extras != null) {
			String	msg = intent.getExtras().getString("msgbody"),
					title = intent.getExtras().getString("title");

			if (settings.isAllowNotifications()) {
				NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

				Intent notificationIntent = getLaunchIntent(context);
				PendingIntent contentIntent;

				if (notificationIntent != null) {
					// SINGLE_TOP lets an activity already at the top of the stack receive the tap
					// instead of starting a second copy.
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				} else {
					// Fall back to a generic intent just to provide a
					// PendingIntent
					contentIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
				}

				int icon = R.drawable.ic_launcher;
				long when = System.currentTimeMillis();

				Notification notification = new Notification(icon, msg, when);
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.defaults = Notification.DEFAULT_LIGHTS;  // Default lights

				// The sound setting is stored as a URI string and parsed on each message.
				notification.sound = Uri.parse(settings.getSoundNotifications());

				// Vibration is added only when the VIBRATE permission is held and the user enabled
				// it, while lights are requested on every notification built here.
				if (PackageUtils.hasPermission(context, android.Manifest.permission.VIBRATE)) {
					if (settings.isVibrateNotifications()) {
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					}
				}

				// This overwrites the timestamp passed to the constructor, so the notification
				// carries zero as its time.
				notification.when = 0;

				//Set the notification's message
				notification.setLatestEventInfo(context, title, msg, contentIntent);

				//  Setting 1 as ID so that we only have one notification
				mNotificationManager.notify(1, notification);
			}
		}
	}

	@Override
	public Class<? extends Activity> getMainActivityClass() {
		return BrowserActivity.class;
	}
}
