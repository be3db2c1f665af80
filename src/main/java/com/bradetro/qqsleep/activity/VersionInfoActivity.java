/*
 * Shows the installed app's version name by filling the version_info format string in a text view.
 * The screen has an action bar with the home logo and the app title. onStart and onStop report
 * when the screen is shown and hidden to Google Analytics through EasyTracker.
 */
package com.bradetro.qqsleep.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.TextView;

import com.bradetro.qqsleep.R;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Shows the installed version of the app, opened from the drawer's version row.
 */
public class VersionInfoActivity extends ActionBarActivity {
	protected static final String TAG = "VersionInfoActivity";

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version_info);

		ActionBar bar = getSupportActionBar();
		// getSupportActionBar returns null when the theme provides no action bar, so the logo and
		// title are set only when a bar exists.
		if (bar != null) {
			bar.setHomeButtonEnabled(true);
			bar.setDisplayUseLogoEnabled(true);
			bar.setLogo(R.drawable.ic_home);
			bar.setTitle(R.string.app_name_title);
		}

		// Starts empty so that, if the package lookup throws, the format string is still filled
		// and the screen shows its text with a blank version.
		String versionName = "";
		try {
			// Flags 0 asks for the basic package info only, which is enough for versionName.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "onCreate():" + e.toString());
		}
		((TextView) findViewById(R.id.version)).setText(String.format(getResources().getString(R.string.version_info), versionName));
	}
}
