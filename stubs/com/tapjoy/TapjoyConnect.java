package com.tapjoy;

import android.content.Context;

/**
 * Stand-in for the Tapjoy SDK, which no registry serves: a connect request is kept in memory
 * instead of reaching Tapjoy's servers, so the ids it was given can be read back.
 */
public final class TapjoyConnect {
	private static String appId, secretKey;

	public static void requestTapjoyConnect(Context context, String id, String key) {
		appId = id;
		secretKey = key;
	}

	public static String getAppId() {
		return appId;
	}

	public static String getSecretKey() {
		return secretKey;
	}
}
