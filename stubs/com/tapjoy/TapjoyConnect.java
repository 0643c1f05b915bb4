package com.tapjoy;

import android.content.Context;

/**
 * Stand-in for the Tapjoy SDK, which no registry serves: a connect request is kept in memory
 * instead of reaching Tapjoy's servers, so the app id it was given can be read back.
 */
public final class TapjoyConnect {
	private static String appId;

	/**
	 * Context and key are ignored.
	 */
	public static void requestTapjoyConnect(Context context, String id, String key) {
		appId = id;
	}

	public static String getAppId() {
		return appId;
	}
}
