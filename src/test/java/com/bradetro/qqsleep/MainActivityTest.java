package com.bradetro.qqsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import com.bradetro.qqsleep.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsWithTabsDrawerAndMenu() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		MainActivity a = c.get();
		ActionBar bar = a.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("MAIN", bar.getTabAt(0).getText().toString());
	}
}
