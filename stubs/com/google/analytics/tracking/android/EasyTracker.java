/*
 * Stand-in for Google Analytics v3's EasyTracker: one tracker per process that records an activity
 * start or stop as a hit of its own, like any other hit, in memory only.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {
	private static EasyTracker instance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		send(MapBuilder.createEvent("activity", "start", activity.getClass().getName(), null).build());
	}

	public void activityStop(Activity activity) {
		send(MapBuilder.createEvent("activity", "stop", activity.getClass().getName(), null).build());
	}
}
