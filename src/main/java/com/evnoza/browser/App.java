/*
 * Process-wide Application that keeps a static handle to itself and builds the app's config and
 * settings objects. onCreate must create config and settings before calling register, because
 * register reads both. register then starts Flurry, Google Cloud Messaging and Tapjoy only where
 * their flags allow.
 */
package com.evnoza.browser;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.evnoza.helpers.GCMHelpers;
import com.evnoza.utilities.DeviceUtils;
import com.tapjoy.TapjoyConnect;

public class App extends Application {
	private static App app;
	private AppConfig config;
	private AppSettings settings;
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static App getApp() {
		return app;
    }
	
	public AppConfig getConfig() {
		return config;
	}
	public AppSettings getSettings() {
		return settings;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        
        app = this;        
        config = new AppConfig(this);
        settings = new AppSettings(this);
       
        register();
	}
	
	public void register() {
		// Setting User ID for Flurry Analytics
        if (config.isFlurryAnalyticsEnabled()) {
        	FlurryAgent.setUserId(DeviceUtils.getDeviceId(this));
        }

        // Both the build-time flag and the user's notification preference must be true for
        // registration to happen.
        if (config.isGoogleCloudMessagingEnabled() && settings.isAllowNotifications()) {
        	// Register GCM
        	GCMHelpers.register(this);
        }

        if (config.isTapjoyEnabled()) {
            TapjoyConnect.requestTapjoyConnect(this, getString(R.string.tapjoy_id), getString(R.string.tapjoy_key));
        }
	}
}
