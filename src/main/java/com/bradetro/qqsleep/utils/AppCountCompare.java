/*
 * Sorts AppInfo by cnt, largest first: compare(cnt 5, cnt 2) returns 2 - 5 = -3.
 */
package com.bradetro.qqsleep.utils;

import java.util.Comparator;

public class AppCountCompare implements Comparator<AppInfo> {
	@Override
	public int compare(AppInfo s, AppInfo t) {
		int r = 0;
		try {
			r = t.cnt - s.cnt;
		} catch (Exception e) {
		}
		return r;
	}
}
