/*
 * Checks the wake-up summary that MainActivity opens from a notification tap, and the rows of the
 * navigation drawer. setUp installs two apps, stores one sleep and five history entries around a
 * last visit one hour ago: one NEWS before it, then one NEWS and three CHAT after it. wakeUp
 * builds MainActivity with ACTION and CTIME extras, checks that it selects navigation index 1 and
 * starts WakeUpActivity only once, even after recreate, then builds the summary from that intent.
 * The tests then check which summary buttons move LAST_VISIT_TIME forward.
 */
package com.bradetro.qqsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetro.qqsleep.activity.MainActivity;
import com.bradetro.qqsleep.activity.SettingActivity;
import com.bradetro.qqsleep.activity.VersionInfoActivity;
import com.bradetro.qqsleep.activity.WakeUpActivity;
import com.bradetro.qqsleep.data.PrefsData;
import com.bradetro.qqsleep.data.Sleep;
import com.bradetro.qqsleep.utils.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

/** The wake-up summary and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class WakeUpAndDrawerTest {
	static final String CHAT = "com.example.chat";
	static final String NEWS = "com.example.news";

	/**
	 * Set in setUp for each test, then compared with the stored pref after a summary button is
	 * clicked.
	 */
	long lastVisit;

	@Before
	public void setUp() {
		AppState.reset();
		AppState.installApp(CHAT, "Chat");
		AppState.installApp(NEWS, "News");
		Sleep night = AppState.storeSleep("Night", 120, 240);
		// 3600000 ms is one hour, so the entries at plus or minus 60000 ms fall on either side of
		// the last visit.
		lastVisit = System.currentTimeMillis() - 3600000L;
		AppState.prefs().setLong(PrefsData.LAST_VISIT_TIME, lastVisit);
		// Only entries after the last visit count in the summary, giving NEWS 1 and CHAT 3; the
		// drawer counts both NEWS entries.
		HistoryScreenTest.store(night, NEWS, "Desk", lastVisit - 60000L);
		HistoryScreenTest.store(night, NEWS, "Desk", lastVisit + 60000L);
		for (int i = 0; i < 3; i++) {
			// Adding i gives the three CHAT entries distinct times.
			HistoryScreenTest.store(night, CHAT, "Kim", lastVisit + 120000L + i);
		}
	}

	/** Opens the wake-up summary as the wake-up notification does, through MainActivity. */
	static WakeUpActivity wakeUp() {
		Intent tapped = new Intent(AppState.app(), MainActivity.class);
		tapped.putExtra("ACTION", "WAKEUP");
		tapped.putExtra("CTIME", System.currentTimeMillis());
		ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, tapped).setup();
		MainActivity main = opened.get();
		// Navigation index 1 is the selected tab when MainActivity opens from the wake-up tap.
		assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
		Intent summary = shadowOf(main).getNextStartedActivity();
		assertEquals(WakeUpActivity.class.getName(), summary.getComponent().getClassName());
		// turning the phone makes the screen again, which opens no second summary
		opened.recreate();
		assertNull(shadowOf(opened.get()).getNextStartedActivity());
		return Robolectric.buildActivity(WakeUpActivity.class, summary).setup().get();
	}

	@Test
	public void wakeUpSummaryCountsPerAppSinceTheLastVisit() {
		WakeUpActivity summary = wakeUp();
		GridView grid = (GridView) summary.findViewById(R.id.grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// Two apps are listed, with CHAT and its count of 3 first and NEWS with 1 second.
		assertEquals(2, grid.getAdapter().getCount());
		AppInfo first = (AppInfo) grid.getAdapter().getItem(0);
		assertEquals(CHAT, first.pkgName);
		assertEquals(3, first.cnt);
		assertEquals(1, ((AppInfo) grid.getAdapter().getItem(1)).cnt);

		// The home button finishes the summary and moves LAST_VISIT_TIME past the old value.
		summary.findViewById(R.id.home).performClick();
		assertTrue(summary.isFinishing());
		assertTrue(AppState.prefs().getLong(PrefsData.LAST_VISIT_TIME) > lastVisit);
	}

	@Test
	public void onlyCancelLeavesTheLastVisitAsItWas() {
		WakeUpActivity summary = wakeUp();
		// Cancel finishes the summary without writing LAST_VISIT_TIME, while the summary button
		// does write it.
		summary.findViewById(R.id.cancel).performClick();
		assertTrue(summary.isFinishing());
		assertEquals(lastVisit, AppState.prefs().getLong(PrefsData.LAST_VISIT_TIME));

		summary = wakeUp();
		summary.findViewById(R.id.summary).performClick();
		assertTrue(summary.isFinishing());
		assertTrue(AppState.prefs().getLong(PrefsData.LAST_VISIT_TIME) > lastVisit);
	}

	@Test
	public void drawerShowsCountsVersionAndSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppState.settle();
		DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		ListView drawer = (ListView) main.findViewById(R.id.drawer);
		drawerLayout.openDrawer(drawer);
		AppState.idleFor(1);

		// Drawer child 2 holds the message grid, which counts all history: CHAT 3, then NEWS 2,
		// including the entry before the last visit. Child 0 opens version info and child 1 opens
		// settings.
		GridView grid = (GridView) drawer.getChildAt(2).findViewById(R.id.grid);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("all of Chat's messages, the most first", 3, ((AppInfo) grid.getAdapter().getItem(0)).cnt);
		assertEquals(2, ((AppInfo) grid.getAdapter().getItem(1)).cnt);

		drawer.getChildAt(0).findViewById(R.id.layout).performClick();
		Intent version = shadowOf(main).getNextStartedActivity();
		assertEquals(VersionInfoActivity.class.getName(), version.getComponent().getClassName());
		VersionInfoActivity info = Robolectric.buildActivity(VersionInfoActivity.class, version).setup().get();
		assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.version)).getText().toString());

		drawer.getChildAt(1).findViewById(R.id.layout).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
