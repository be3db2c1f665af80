/*
 * Launches MainActivity with the app's own launcher intent and checks its first screen. It expects
 * two action bar tabs, MAIN and HISTORY, a drawer with three entries, and a hidden ad area. It
 * also expects BridgeService to have been started as a side effect of launching. Selecting the
 * settings item of the options menu should start SettingActivity.
 */
package com.bradetro.qqsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.bradetro.qqsleep.activity.MainActivity;
import com.bradetro.qqsleep.activity.SettingActivity;
import com.bradetro.qqsleep.services.BridgeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() {
		AppState.reset();
	}

	@Test
	public void startsWithTabsDrawerMenuAndTheService() {
		// Resolved through the package manager, so the test also checks that the manifest declares
		// a launcher activity.
		Intent launch = AppState.app().getPackageManager().getLaunchIntentForPackage(AppState.app().getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Settle lets worker threads started during launch finish before the views are read.
		AppState.settle();

		ActionBar bar = activity.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("MAIN", bar.getTabAt(0).getText().toString());
		assertEquals("HISTORY", bar.getTabAt(1).getText().toString());
		assertEquals(3, ((ListView) activity.findViewById(R.id.drawer)).getAdapter().getCount());
		// the ad networks load nothing, so the ad area stays hidden
		assertEquals(View.GONE, activity.findViewById(R.id.adlayout).getVisibility());
		Intent service = shadowOf(AppState.app()).getNextStartedService();
		assertEquals(BridgeService.class.getName(), service.getComponent().getClassName());

		// A bare MenuBuilder stands in for the options menu the framework would create, so the
		// test can inflate it and select an item directly.
		Menu menu = new MenuBuilder(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
		assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
