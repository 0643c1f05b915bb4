/*
 * Filters the intents delivered on the service's worker thread so that only GCM RECEIVE messages
 * reach the subclass's onMessage. It also gives subclasses getLaunchIntent, an explicit intent for
 * the activity they return from getMainActivityClass.
 */
package com.evnoza.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each GCM message to onMessage; subclasses name the activity that a message opens.
 */
public abstract class BaseGCMIntentService extends IntentService {

	public BaseGCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents and intents with any other action are ignored.
		if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract Class<? extends Activity> getMainActivityClass();

	protected Intent getLaunchIntent(Context context) {
		return new Intent(context, getMainActivityClass());
	}
}
