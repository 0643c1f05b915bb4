package com.flurry.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flurry Analytics SDK, which no registry serves: it keeps the user id and the
 * events logged in memory instead of sending them, so they can be read back.
 */
public final class FlurryAgent {
	private static String userId;
	private static final List<String> events = new ArrayList<>();

	public static void setUserId(String id) {
		userId = id;
	}

	public static void logEvent(String eventId) {
		events.add(eventId);
	}

	public static String getUserId() {
		return userId;
	}

	public static List<String> getLoggedEvents() {
		return events;
	}
}
