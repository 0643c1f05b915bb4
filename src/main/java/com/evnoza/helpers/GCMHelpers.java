/*
 * Sends a registration request for push messages to the Google Play services package as a started
 * service, carrying the sender id taken from resources.
 */
package com.evnoza.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evnoza.R;

/**
 * Static helpers for Google Cloud Messaging.
 */
public class GCMHelpers {

	/**
	 * Asks Google's services to register this app for push messages from the app's sender id.
	 */
	public static void register(Context context) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gms");
		// An empty broadcast PendingIntent is passed as "app", from which the receiving service
		// can tell which package is asking.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", context.getString(R.string.gcm_sender_id));
		context.startService(intent);
	}
}
