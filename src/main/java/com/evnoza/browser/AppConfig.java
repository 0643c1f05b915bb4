package com.evnoza.browser;

import android.content.Context;

/**
 * Answers feature-flag questions from boolean resources. Nothing is cached, so each call reads the
 * resources again.
 */
public class AppConfig {
	
	Context context;

	/**
	 * Keeps the given context; App passes itself, the application context.
	 */
	public AppConfig(Context appContext) {
		context = appContext;
	}
	public boolean isAarkiEnabled() {
		return context.getResources().getBoolean(R.bool.use_aarki);
	}
	public boolean isTapjoyEnabled() {
		return context.getResources().getBoolean(R.bool.use_tapjoy);
	}
	public boolean isFlurryAnalyticsEnabled(){
		return context.getResources().getBoolean(R.bool.use_flurry_analytics);
	}
	public boolean isGoogleAnalyticsEnabled(){
		return context.getResources().getBoolean(R.bool.use_google_analytics);
	}
	public boolean isGoogleCloudMessagingEnabled() {
		return context.getResources().getBoolean(R.bool.use_google_cloud_messaging);
	}
}
