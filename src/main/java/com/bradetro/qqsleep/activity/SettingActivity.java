/*
 * Android settings screen that loads eight boolean preferences from PrefsData into toggle rows,
 * keeps dependent rows enabled or disabled as toggles change, and writes the toggle states back
 * (with one analytics event each) only when Save is pressed. Cancel, the action-bar home button
 * and Back close the screen without saving, so unsaved toggle changes are discarded. A background
 * AsyncTask counts the permitted apps whose packages can no longer be found, while the same redraw
 * method rebuilds the strip of app icons on the UI thread before and after that count. The
 * initialized flag links initSettings to onResume, which repeats the scan and refreshes the button
 * labels each time the screen returns to the front.
 */
package com.bradetro.qqsleep.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bradetro.qqsleep.R;
import com.bradetro.qqsleep.data.PermitApp;
import com.bradetro.qqsleep.data.PermitAppListHandler;
import com.bradetro.qqsleep.data.PermitFromListHandler;
import com.bradetro.qqsleep.data.PrefsData;
import com.bradetro.qqsleep.utils.LayoutUtil;
import com.bradetro.qqsleep.utils.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * One OnClickListener serves every row, its toggle and the buttons; onClick branches on the
 * clicked view's id.
 */
public class SettingActivity extends ActionBarActivity implements android.view.View.OnClickListener {
	protected static final String TAG = "SettingActivity";

	/**
	 * Set true only at the very end of initSettings, so onResume starts the installed-app scan
	 * only after the toggles hold their stored values; if initSettings threw partway, the flag
	 * stays false and onResume skips the scan.
	 */
	private boolean initialized = false;

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the analytics session covers the time the screen
		// is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is added, so this has to stay
		// ahead of setContentView.
		this.requestWindowFeature(Window.FEATURE_SWIPE_TO_DISMISS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		ActionBar bar = getSupportActionBar();
		if(bar != null) {
			bar.setHomeButtonEnabled(true);
			bar.setDisplayUseLogoEnabled(true);
			bar.setLogo(R.drawable.ic_home);
			bar.setTitle(R.string.setting_title);
			bar.setSubtitle(R.string.setting_subtitle);
		}

		// Both calls look up views from activity_setting, so they depend on setContentView having
		// run first.
		setListener();
		initSettings();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home button comes here, not to onClick.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// Reads the current toggle views, not the saved prefs, so the From button reflects unsaved
		// changes while its label count is refreshed from PermitFromListHandler after returning
		// from another screen.
		boolean app_permit_alarm = LayoutUtil.getToggleButtonInLayout((RelativeLayout)findViewById(R.id.app_permit_alarm), R.id.toggle_app_permit_alarm);
		boolean app_permit_from = LayoutUtil.getToggleButtonInLayout((RelativeLayout)findViewById(R.id.app_permit_from), R.id.toggle_app_permit_from);
		updateFromNotiView(app_permit_alarm, app_permit_from);

		boolean app_permit_all = LayoutUtil.getToggleButtonInLayout((RelativeLayout)findViewById(R.id.app_permit), R.id.toggle_app_permit);
		// Uses the on-screen permit-all state, which may differ from the saved preference if the
		// user has not pressed Save yet.
		if(initialized == true) {
			checkUninstalledAsync(app_permit_all);
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Every toggle row follows the same pattern: a tap on the row flips its toggle here, a tap
		// on the toggle itself is left as the widget set it, and in both cases the state is read
		// again afterwards before dependent views are updated.
		int id = v.getId();
		
		if(id == R.id.cancel) {
			finish();
		} else if(id == R.id.home) {
			finish();
		} else if(id == R.id.save) {
			// Prefs are written before finish; Cancel and home call finish alone, so their changes
			// are never stored.
			saveSettings();
			finish();
		} else if(id == R.id.phone_priority || id == R.id.toggle_phone_priority) {
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.phone_priority);
			boolean state = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_phone_priority);
			if(R.id.phone_priority == v.getId()) {
				LayoutUtil.setToggleButtonInLayout(layout, R.id.toggle_phone_priority, !state);
			}
			// Re-read because the row branch above may just have flipped it.
			state = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_phone_priority);
			boolean smsState = LayoutUtil.getToggleButtonInLayout((RelativeLayout)findViewById(R.id.sms_priority), R.id.toggle_sms_priority);
			RelativeLayout layoutContactPermit = (RelativeLayout)findViewById(R.id.permit_contact);
			// The contact row is enabled while either phone or SMS priority is on, e.g. phone off
			// and SMS on gives enabled; its own toggle value is kept and still saved while the row
			// is disabled.
			LayoutUtil.setEnabledAllInLayout(layoutContactPermit, state || smsState, true);
		} else if(id == R.id.sms_priority || id == R.id.toggle_sms_priority) {
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.sms_priority);
			boolean state = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_sms_priority);
			if(R.id.sms_priority == v.getId()) {
				LayoutUtil.setToggleButtonInLayout(layout, R.id.toggle_sms_priority, !state);
			}
			state = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_sms_priority);
			boolean phoneState = LayoutUtil.getToggleButtonInLayout((RelativeLayout)findViewById(R.id.phone_priority), R.id.toggle_phone_priority);
			RelativeLayout layoutContactPermit = (RelativeLayout)findViewById(R.id.permit_contact);
			LayoutUtil.setEnabledAllInLayout(layoutContactPermit, state || phoneState, true);
		} else if(id == R.id.permit_contact || id == R.id.toggle_permit_contact) {
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.permit_contact);
			boolean state = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_permit_contact);
			if(R.id.permit_contact == v.getId()) {
				LayoutUtil.setToggleButtonInLayout(layout, R.id.toggle_permit_contact, !state);
			}
		} else if(id == R.id.monitoring || id == R.id.toggle_monitoring) {
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.monitoring);
			boolean state = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_monitoring);
			if(R.id.monitoring == v.getId()) {
				LayoutUtil.setToggleButtonInLayout(layout, R.id.toggle_monitoring, !state);
			}
		} else if(id == R.id.app_permit_alarm || id == R.id.toggle_app_permit_alarm) {
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.app_permit_alarm);
			boolean alarmState = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_app_permit_alarm);
			if(R.id.app_permit_alarm == v.getId()) {
				LayoutUtil.setToggleButtonInLayout(layout, R.id.toggle_app_permit_alarm, !alarmState);
			}
			// Re-read after the optional flip so the dependent row and button see the new alarm
			// state.
			alarmState = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_app_permit_alarm);

			RelativeLayout layoutNoti = (RelativeLayout)findViewById(R.id.app_permit_from);
			boolean fromState = LayoutUtil.getToggleButtonInLayout(layoutNoti, R.id.toggle_app_permit_from);
			// The From row is usable only while the alarm toggle is on; the From button further
			// needs both toggles on, which updateFromNotiView decides.
			LayoutUtil.setEnabledAllInLayout(layoutNoti, alarmState, true);

			updateFromNotiView(alarmState, fromState);
		} else if(id == R.id.app_permit_from || id == R.id.toggle_app_permit_from) {
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.app_permit_from);
			boolean state = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_app_permit_from);
			if(R.id.app_permit_from == v.getId()) {
				LayoutUtil.setToggleButtonInLayout(layout, R.id.toggle_app_permit_from, !state);
			}

			// Only the From toggle can change in this branch, so the alarm state is simply read
			// from its row.
			boolean alarmState = LayoutUtil.getToggleButtonInLayout((RelativeLayout)findViewById(R.id.app_permit_alarm), R.id.toggle_app_permit_alarm);
			boolean fromState = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_app_permit_from);
			updateFromNotiView(alarmState, fromState);
		} else if(id == R.id.app_permit_from_button) {
			// Opens the sender picker; the button's count label is refreshed by onResume when this
			// screen returns.
			Intent intent = new Intent(getApplicationContext(), FromSelectActivity.class);
			startActivity(intent);

			// ga log
			EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent(
					   "SETTING",     // Event category (required)
					   "MENU_CLICK",  // Event action (required)
					   "PERMIT_FROM",  // Event label
					   null)            // Event value
					   .build()
					);
		} else if(id == R.id.app_permit || id == R.id.toggle_app_permit) {
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.app_permit);
			boolean state = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_app_permit);
			if(R.id.app_permit == v.getId()) {
				LayoutUtil.setToggleButtonInLayout(layout, R.id.toggle_app_permit, !state);
			}

			// With permit-all on, the per-app list and its button are disabled, since every app is
			// already allowed.
			boolean app_permit_all = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_app_permit);
			Button listButton = (Button)findViewById(R.id.app_permit_list_button);
			findViewById(R.id.app_permit_list).setEnabled(!app_permit_all);
			listButton.setEnabled(!app_permit_all);
			// Passes 0 as the uninstalled count because no scan runs for this toggle change.
			updateAppNotiView(app_permit_all, 0);
		} else if(id == R.id.app_permit_show || id == R.id.toggle_app_permit_show) {
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.app_permit_show);
			boolean state = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_app_permit_show);
			if(R.id.app_permit_show == v.getId()) {
				LayoutUtil.setToggleButtonInLayout(layout, R.id.toggle_app_permit_show, !state);
			}
		} else if(id == R.id.app_permit_list || id == R.id.app_permit_list_button || id == R.id.app_list) {
			// The list row, its button and the icon strip all open the same app picker.
			Intent intent = new Intent(getApplicationContext(), AppSelectActivity.class);
			startActivity(intent);

			// ga log
			EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent(
					   "SETTING",     // Event category (required)
					   "MENU_CLICK",  // Event action (required)
					   "PERMIT_APP",  // Event label
					   null)            // Event value
					   .build()
					);
		}
	}

	private void setListener() {
		// All listener calls share one try, so one failing lookup or cast logs the error and
		// leaves every later row without a listener.
		try {
			findViewById(R.id.cancel).setOnClickListener(this);
			findViewById(R.id.save).setOnClickListener(this);

			LayoutUtil.setListenerAllInLayout((RelativeLayout)findViewById(R.id.phone_priority), this);
			LayoutUtil.setListenerAllInLayout((RelativeLayout)findViewById(R.id.sms_priority), this);
			LayoutUtil.setListenerAllInLayout((RelativeLayout)findViewById(R.id.permit_contact), this);
			LayoutUtil.setListenerAllInLayout((RelativeLayout)findViewById(R.id.monitoring), this);
			LayoutUtil.setListenerAllInLayout((RelativeLayout)findViewById(R.id.app_permit_alarm), this);
			LayoutUtil.setListenerAllInLayout((RelativeLayout)findViewById(R.id.app_permit_from), this);
			LayoutUtil.setListenerAllInLayout((RelativeLayout)findViewById(R.id.app_permit), this);
			LayoutUtil.setListenerAllInLayout((RelativeLayout)findViewById(R.id.app_permit_show), this);

			LayoutUtil.setListenerAllInLayout((RelativeLayout)findViewById(R.id.app_permit_list), this);
			findViewById(R.id.app_permit_list_button).setOnClickListener(this);
		} catch(Exception e) {
			Log.e(TAG, "setListener():" + e.toString());
		}
	}

	private void initSettings() {
		// Each key is read with getBoolean, so an unset key yields whatever default PrefsData
		// gives.
		PrefsData prefs = PrefsData.getDB(getApplicationContext());

		boolean phone_priority = prefs.getBoolean(PrefsData.CHECKBOX_PHONE_PRIORITY);
		boolean sms_priority = prefs.getBoolean(PrefsData.CHECKBOX_SMS_PRIORITY);
		boolean permit_contact = prefs.getBoolean(PrefsData.CHECKBOX_PERMIT_CONTACT);
		boolean monitoring = prefs.getBoolean(PrefsData.CHECKBOX_MONITORING);
		boolean app_permit_alarm = prefs.getBoolean(PrefsData.CHECKBOX_APP_PERMIT_ALARM);
		boolean app_permit_from = prefs.getBoolean(PrefsData.CHECKBOX_APP_PERMIT_FROM);
		boolean app_permit_all = prefs.getBoolean(PrefsData.CHECKBOX_APP_PERMIT_ALL);
		boolean app_permit_show = prefs.getBoolean(PrefsData.CHECKBOX_APP_PERMIT_SHOW);

		LayoutUtil.setToggleButtonInLayout((RelativeLayout)findViewById(R.id.phone_priority), R.id.toggle_phone_priority, phone_priority);
		LayoutUtil.setToggleButtonInLayout((RelativeLayout)findViewById(R.id.sms_priority), R.id.toggle_sms_priority, sms_priority);
		LayoutUtil.setToggleButtonInLayout((RelativeLayout)findViewById(R.id.permit_contact), R.id.toggle_permit_contact, permit_contact);
		RelativeLayout layoutContactPermit = (RelativeLayout)findViewById(R.id.permit_contact);
		// Applies the same enable rule as onClick: the contact row is usable only when phone or
		// SMS priority is on.
		LayoutUtil.setEnabledAllInLayout(layoutContactPermit, phone_priority || sms_priority, true);
		LayoutUtil.setToggleButtonInLayout((RelativeLayout)findViewById(R.id.monitoring), R.id.toggle_monitoring, monitoring);
		LayoutUtil.setToggleButtonInLayout((RelativeLayout)findViewById(R.id.app_permit_alarm), R.id.toggle_app_permit_alarm, app_permit_alarm);
		LayoutUtil.setToggleButtonInLayout((RelativeLayout)findViewById(R.id.app_permit_from), R.id.toggle_app_permit_from, app_permit_from);
		// The From row is enabled only while the alarm toggle is on, matching the onClick branch.
		LayoutUtil.setEnabledAllInLayout((RelativeLayout)findViewById(R.id.app_permit_from), app_permit_alarm, true);

		updateFromNotiView(app_permit_alarm, app_permit_from);

		LayoutUtil.setToggleButtonInLayout((RelativeLayout)findViewById(R.id.app_permit), R.id.toggle_app_permit, app_permit_all);
		LayoutUtil.setToggleButtonInLayout((RelativeLayout)findViewById(R.id.app_permit_show), R.id.toggle_app_permit_show, app_permit_show);

		// Starts the background scan, which also draws the app icon strip for the stored
		// permit-all value.
		checkUninstalledAsync(app_permit_all);

		initialized = true;
	}

	private void checkUninstalledAsync(boolean app_permit_all) {
		// A fresh task is created on every call because an AsyncTask instance can be executed only
		// once.
		new loadInstalledAppTask(app_permit_all).execute();
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker; the icon
	 * strip is drawn immediately with a count of 0 and redrawn once the scan finishes, and
	 * AsyncTask makes the uninstalled field written in the background visible to onPostExecute.
	 */
	class loadInstalledAppTask extends AsyncTask<String, Integer, Boolean> {
		boolean app_permit_all;
		/**
		 * Filled by doInBackground and read in onPostExecute; stays 0 if the scan never completes.
		 */
		int uninstalled = 0;
		public loadInstalledAppTask(boolean app_permit_all) {
			this.app_permit_all = app_permit_all;
		}

		@Override
		protected void onPreExecute() {
			updateAppNotiView(app_permit_all, 0);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			updateAppNotiView(app_permit_all, uninstalled);
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			uninstalled = checkUninstalled();
			return null;
		}
	}

	/**
	 * getPackageInfo throws when a package is not installed, and any exception is counted as
	 * uninstalled; e.g. three permitted apps with one removed package returns 1. This runs off the
	 * UI thread and reads PermitAppListHandler by index.
	 */
	private int checkUninstalled() {
		int uninstalled = 0;
		PackageManager pkgMgr = getApplicationContext().getPackageManager();

		for(int i=0; i<PermitAppListHandler.size(); i++) {
			PermitApp app = PermitAppListHandler.get(i);

			try {
				pkgMgr.getPackageInfo(app.getAppPackageName(), 0);
			} catch (Exception e) {
				// A failure while logging is swallowed so the counter below is still incremented.
				try { Log.e(TAG, "checkUninstalled():" + app.getAppPackageName() + " uninstalled"); } catch(Exception e2) { }
				uninstalled++;
				continue;
			}
		}

		return uninstalled;
	}

	/**
	 * Values come from the toggle views, not from prefs, so whatever is on screen is stored,
	 * including the toggles of rows that are currently disabled.
	 */
	private void saveSettings() {
		PrefsData prefs = PrefsData.getDB(getApplicationContext());

		boolean phone_priority = LayoutUtil.getToggleButtonInLayout((RelativeLayout)findViewById(R.id.phone_priority), R.id.toggle_phone_priority);
		boolean sms_priority = LayoutUtil.getToggleButtonInLayout((RelativeLayout)findViewById(R.id.sms_priority), R.id.toggle_sms_priority);
		boolean permit_contact = LayoutUtil.getToggleButtonInLayout((RelativeLayout)findViewById(R.id.permit_contact), R.id.toggle_permit_contact);
		boolean monitoring = LayoutUtil.getToggleButtonInLayout((RelativeLayout)findViewById(R.id.monitoring), R.id.toggle_monitoring);
		boolean app_permit_alarm = LayoutUtil.getToggleButtonInLayout((RelativeLayout)findViewById(R.id.app_permit_alarm), R.id.toggle_app_permit_alarm);
		boolean app_permit_from = LayoutUtil.getToggleButtonInLayout((RelativeLayout)findViewById(R.id.app_permit_from), R.id.toggle_app_permit_from);
		boolean app_permit_all = LayoutUtil.getToggleButtonInLayout((RelativeLayout)findViewById(R.id.app_permit), R.id.toggle_app_permit);
		boolean app_permit_show = LayoutUtil.getToggleButtonInLayout((RelativeLayout)findViewById(R.id.app_permit_show), R.id.toggle_app_permit_show);

		prefs.setBoolean(PrefsData.CHECKBOX_PHONE_PRIORITY, phone_priority);
		prefs.setBoolean(PrefsData.CHECKBOX_SMS_PRIORITY, sms_priority);
		prefs.setBoolean(PrefsData.CHECKBOX_PERMIT_CONTACT, permit_contact);
		prefs.setBoolean(PrefsData.CHECKBOX_MONITORING, monitoring);
		prefs.setBoolean(PrefsData.CHECKBOX_APP_PERMIT_ALARM, app_permit_alarm);
		prefs.setBoolean(PrefsData.CHECKBOX_APP_PERMIT_FROM, app_permit_from);
		prefs.setBoolean(PrefsData.CHECKBOX_APP_PERMIT_ALL, app_permit_all);
		prefs.setBoolean(PrefsData.CHECKBOX_APP_PERMIT_SHOW, app_permit_show);

		// ga log
		try {
			EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent(
					   "SETTING",     // Event category (required)
					   "phone_priority",  // Event action (required)
					   (phone_priority ? "ON" : "OFF"),  // Event label
					   null)            // Event value
					   .build()
					);
			EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent(
					   "SETTING",     // Event category (required)
					   "sms_priority",  // Event action (required)
					   (sms_priority ? "ON" : "OFF"),  // Event label
					   null)            // Event value
					   .build()
					);
			EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent(
					   "SETTING",     // Event category (required)
					   "permit_contact",  // Event action (required)
					   (permit_contact ? "ON" : "OFF"),  // Event label
					   null)            // Event value
					   .build()
					);
			EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent(
					   "SETTING",     // Event category (required)
					   "monitoring",  // Event action (required)
					   (monitoring ? "ON" : "OFF"),  // Event label
					   null)            // Event value
					   .build()
					);
			EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent(
					   "SETTING",     // Event category (required)
					   "app_permit_alarm",  // Event action (required)
					   (app_permit_alarm ? "ON" : "OFF"),  // Event label
					   null)            // Event value
					   .build()
					);
			EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent(
					   "SETTING",     // Event category (required)
					   "app_permit_from",  // Event action (required)
					   (app_permit_from ? "ON" : "OFF"),  // Event label
					   null)            // Event value
					   .build()
					);
			EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent(
					   "SETTING",     // Event category (required)
					   "app_permit_all",  // Event action (required)
					   (app_permit_all ? "ON" : "OFF"),  // Event label
					   null)            // Event value
					   .build()
					);
			EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent(
					   "SETTING",     // Event category (required)
					   "app_permit_show",  // Event action (required)
					   (app_permit_show ? "ON" : "OFF"),  // Event label
					   null)            // Event value
					  .build()
					);
		} catch(Exception e) {
			// no op
		}
	}

	/**
	 * The button is enabled only when both the alarm and From toggles are on; its label shows the
	 * count from PermitFromListHandler.onSize, e.g. 3 formats the in-list string with 3, while 0
	 * or less shows the no-sender text.
	 */
	private void updateFromNotiView(boolean app_permit_alarm, boolean app_permit_from) {
		int permitFromCnt = PermitFromListHandler.onSize();
		Button listButton = (Button)findViewById(R.id.app_permit_from_button);
		listButton.setEnabled(app_permit_alarm && app_permit_from);
		if(permitFromCnt > 0) {
			listButton.setText(String.format(getApplicationContext().getResources().getString(R.string.app_select_from_in_list), permitFromCnt));
		} else {
			listButton.setText(getApplicationContext().getResources().getString(R.string.app_select_no_from_in_list));
		}
	}

	/**
	 * Rebuilds the icon strip from PermitAppListHandler and disables the list, strip and button
	 * while permit-all is on.
	 */
	private void updateAppNotiView(boolean app_permit_all, int uninstalled) {
		int permitAppCnt = PermitAppListHandler.size();
		Button listButton = (Button)findViewById(R.id.app_permit_list_button);

		findViewById(R.id.app_permit_list).setEnabled(!app_permit_all);
		findViewById(R.id.app_list).setEnabled(!app_permit_all);
		listButton.setEnabled(!app_permit_all);

		// app_list is searched inside app_permit_list; a null result is handled below by hiding
		// the list.
		LinearLayout layout = (LinearLayout)findViewById(R.id.app_permit_list).findViewById(R.id.app_list);
		// Clearing first keeps repeated calls (pre-scan, post-scan, toggle taps) from stacking
		// duplicate icons.
		if(layout != null) layout.removeAllViewsInLayout();

		// With no layout or an empty app list, the list is hidden and the button shows the no-app
		// text.
		if(layout == null || permitAppCnt <= 0) {
			findViewById(R.id.app_permit_list).setVisibility(View.GONE);
			listButton.setText(getApplicationContext().getResources().getString(R.string.app_select_no_app_in_list));
		} else {
			findViewById(R.id.app_permit_list).setVisibility(View.VISIBLE);

			Context context = getApplicationContext();
			Drawable dr = null;
			PermitApp app;
			ImageView iv;
			int permitAppOnCnt = 0;
			for(int i=0; i<permitAppCnt; i++) {
				app = PermitAppListHandler.get(i);
				// Apps with both save and alarm flags off are neither shown nor counted.
				if(app.getSaveOn() == false && app.getAlarmOn() == false) {
					// do nothing
				} else {
					iv = new ImageView(context);
					dr = Util.getAppIcon(context, app.getAppPackageName());
					// An app is counted only if an icon was found, e.g. five apps, two with both
					// flags off and one with no icon, shows two icons and labels the button with
					// 2.
					if(dr != null && (app.getSaveOn() || app.getAlarmOn())) {
						// Icons are scaled to 64 by 64 pixels so all entries in the strip share
						// one size.
						iv.setImageBitmap(Util.drawableToBitmap(dr, 64, 64));
						if(app_permit_all == true) {
							// When permit-all is on, the grayscale copy replaces the colour icon
							// to show that the per-app list is inactive.
							iv.setImageDrawable(Util.convertGrayscale(iv.getDrawable()));
						}
						iv.setEnabled(!app_permit_all);
						layout.addView(iv);

						permitAppOnCnt++;
					}
				}
			}
			// The label counts only the icons actually added, not the full list size.
			listButton.setText(String.format(getApplicationContext().getResources().getString(R.string.app_select_app_in_list), permitAppOnCnt));
		}
	}
}
