/*
 * Stand-in for Google Analytics v3's Tracker (no analytics server is rebuilt here): it keeps the
 * hits it is sent in memory and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public void send(Map<String, String> hit) {
		synchronized (hits) {
			hits.add(hit);
		}
	}
}
