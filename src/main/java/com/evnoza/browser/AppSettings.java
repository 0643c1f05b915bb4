/*
 * Wraps the private SharedPreferences file "settings" with typed getters and setters. Each getter
 * supplies its own default when the key is missing. Each setter opens a fresh editor with one
 * change and hands it to save.
 */
package com.evnoza.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

@SuppressLint("CommitPrefEdits")
public final class AppSettings {

	public static final String SHARED_PREFS_NAME = "settings";
	private SharedPreferences preferences;

	protected AppSettings(Context context) {
		preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getUrl() {
		// The fallback applies only while "url" has never been stored.
		return preferences.getString("url", "http://bit.ly/browser_app");
	}

	public void setUrl(String url) {
		save(preferences.edit().putString("url", url));
	}

	public String getHomePage() {
		return preferences.getString("home_page", "https://www.google.com");
	}

	public void setHomePage(String home_page) {
		save(preferences.edit().putString("home_page", home_page));
	}

	public boolean isCloseOnExit() {
		return preferences.getBoolean("kill", true);
	}
	
	public void setCloseOnExit(boolean value) {
		save(preferences.edit().putBoolean("kill", value));
	}
	/**
	 * The minutes are kept as a string, probably for a preference screen that stores text.
	 * parseInt throws NumberFormatException if a non-numeric value was saved under "kill_time".
	 */
	public int getMinutesBeforeCloseOnExit() {
		return Integer.parseInt(preferences.getString("kill_time",
				"5"));
	}
	public void setMinutesBeforeCloseOnExit(int value) {
		save(preferences.edit().putString("kill_time", Integer.toString(value)));
	}

	/**
	 * True until setFirstRun(false) is called, because the default is true.
	 */
	public boolean isFirstRun() {
		return preferences.getBoolean("firstRun", true);
	}
	public void setFirstRun(boolean value) {
		save(preferences.edit().putBoolean("firstRun", value));
	}

	public boolean isAllowNotifications() {
		return preferences.getBoolean("notifications_enabled",
				true);
	}
	public void setAllowNotifications(boolean value) {
		save(preferences.edit().putBoolean("notifications_enabled", value));
	}
	
	public String getSoundNotifications() {
		return preferences.getString("notifications_ringtone",
				"DEFAULT_SOUND");
	}
	public void setSoundNotifications(String value) {
		save(preferences.edit().putString("notifications_ringtone", value));
	}
	
	public boolean isVibrateNotifications() {
		return preferences.getBoolean("notifications_vibrate", true);
	}
	public void setVibrateNotifications(boolean value) {
		save(preferences.edit().putBoolean("notifications_vibrate", value));
	}	
	@SuppressLint("NewApi")
	private void save(SharedPreferences.Editor editor) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			editor.commit();
		} else {
			editor.apply();
		}
	}
}
