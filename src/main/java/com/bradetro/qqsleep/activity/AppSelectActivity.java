/*
 * Lets the user choose which installed apps get the save and alarm toggles, and writes those
 * choices to PermitAppListHandler. onCreate wires the Cancel and Save buttons, loads the stored
 * entries, then starts loadTask. Its onPreExecute shows the stored apps with either toggle on
 * right away, while doInBackground gathers the stored apps with both toggles off and the installed
 * apps granted INTERNET that have no stored entry. onPostExecute hands the longer list to
 * AppListAdapter, which keeps per-row toggle arrays until Save calls its save method; Cancel, home
 * and back leave without writing.
 */
package com.bradetro.qqsleep.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bradetro.qqsleep.R;
import com.bradetro.qqsleep.data.PermitApp;
import com.bradetro.qqsleep.data.PermitAppListHandler;
import com.bradetro.qqsleep.utils.LayoutUtil;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppSelectActivity extends ActionBarActivity implements
		OnClickListener {
	protected static final String TAG = "SettingActivity";
	/**
	 * Built by the task in three sorted blocks: stored apps with a toggle on, stored apps with
	 * both off, then unstored INTERNET apps. onPreExecute fills the first block and
	 * getInstalledAppList appends the other two.
	 */
	private List<ApplicationInfo> appInfo;
	/**
	 * Assigned in onPreExecute and read by doInBackground and the adapter, so it has a value only
	 * once the task has started.
	 */
	PackageManager pkgMgr;
	/**
	 * Stays null until loadTask creates it; saveSettings skips a null adapter, so pressing Save
	 * before loading ends writes nothing.
	 */
	private AppListAdapter listAdapter = null;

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

		// The window feature must be requested before setContentView adds content, or the
		// framework throws.
		requestWindowFeature(Window.FEATURE_SWIPE_TO_DISMISS);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_select);

		ActionBar bar = getSupportActionBar();
		if (bar != null) {

			bar.setHomeButtonEnabled(true);
			bar.setDisplayUseLogoEnabled(true);
			bar.setLogo(R.drawable.ic_home);
			bar.setTitle(R.string.app_select_title);
			bar.setSubtitle(R.string.app_select_subtitle);
		}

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
	public void onClick(View v) {
		// Only Save writes to the store; Cancel and home close the screen and drop any toggles set
		// on the rows.
		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;
		case R.id.home:
			finish();
			break;
		case R.id.save:
			saveSettings();
			finish();
			break;
		default:
			break;
		}
	}

	private void setListener() {

		// A missing button makes findViewById return null, and the exception is logged; if Cancel
		// is the missing one, Save is also left without a listener.
		try {
			findViewById(R.id.cancel).setOnClickListener(this);
			findViewById(R.id.save).setOnClickListener(this);
		} catch (Exception e) {
			Log.e(TAG, "setListener():" + e.toString());
		}
	}

	private void initSettings() {

		// The store is loaded before the task starts, because onPreExecute and the background
		// lookups read it by index and by package name.
		PermitAppListHandler.loadData(getApplicationContext());
		new loadTask(getApplicationContext()).execute();
	}

	private void saveSettings() {
		// save setting value
		if (listAdapter != null) {
			listAdapter.save();
		}
	}

	static class AppTitleCompare implements Comparator<ApplicationInfo> {
		private PackageManager pkgMgr;

		public AppTitleCompare(Context ctx) {
			pkgMgr = ctx.getPackageManager();
		}

		public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
			int diff = 0;

			// Labels compare ignoring case, so "alarm" sorts before "Browser"; if loading a label
			// throws, the pair counts as equal.
			try {
				diff = lhs.loadLabel(pkgMgr).toString()
						.compareToIgnoreCase(rhs.loadLabel(pkgMgr).toString());
			} catch (Exception e) {
			}

			return diff;
		}
	}

	class AppListAdapter extends BaseAdapter implements OnClickListener {
		protected static final String TAG = "AppListAdapter";
		private Context context;
		/**
		 * Icons cached by package name and created on the first getView, so each icon is loaded
		 * once while labels are reloaded on every draw.
		 */
		HashMap<String, Drawable> appIconHT = null;
		private List<ApplicationInfo> ai;
		private LayoutInflater inflater;

		private PackageManager pkgMgr;
		/**
		 * Toggle states by list position, parallel to ai; onClick writes them and save reads them.
		 */
		private boolean[] piSaveStatus;
		private boolean[] piAlarmStatus;

		public AppListAdapter(Context ctx, PackageManager pm,
				List<ApplicationInfo> list) {
			context = ctx;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			pkgMgr = pm;
			reload(list);
		}

		/**
		 * New arrays are filled completely before the fields are swapped, so getView never pairs a
		 * list with arrays of another size. Rows already shown keep the toggles set on them, since
		 * the longer list begins with them. A package with no stored entry starts with both
		 * toggles off.
		 */
		public synchronized void reload(List<ApplicationInfo> list) {
			boolean[] piSaveStatusTemp = new boolean[list.size()];
			boolean[] piAlarmStatusTemp = new boolean[list.size()];
			// With 3 rows already shown and a new list of 7, positions 0 to 2 copy the old toggles
			// and positions 3 to 6 come from the store or start off.
			for (int i = 0; i < list.size(); i++) {
				PermitApp permitApp = PermitAppListHandler.get(list.get(i).packageName);
				if (ai != null && i < ai.size()) {
					piSaveStatusTemp[i] = piSaveStatus[i];
					piAlarmStatusTemp[i] = piAlarmStatus[i];
				} else if (permitApp == null) {
					piSaveStatusTemp[i] = false;
					piAlarmStatusTemp[i] = false;
				} else {
					piSaveStatusTemp[i] = permitApp.getSaveOn();
					piAlarmStatusTemp[i] = permitApp.getAlarmOn();
				}
			}

			piSaveStatus = piSaveStatusTemp;
			piAlarmStatus = piAlarmStatusTemp;
			ai = list;
		}

		public int getCount() {
			return ai.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (appIconHT == null) {
				appIconHT = new HashMap<String, Drawable>();
			}

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.a_app_in_list, parent,
						false);
			}

			ApplicationInfo aiTemp = ai.get(position);
			Drawable icon = appIconHT.get(aiTemp.packageName);
			if (icon == null) {
				icon = aiTemp.loadIcon(pkgMgr);
				appIconHT.put(aiTemp.packageName, icon);
			}

			CharSequence label = aiTemp.loadLabel(pkgMgr);
			RelativeLayout layout = (RelativeLayout) convertView
					.findViewById(R.id.app_id);

			LayoutUtil.setIconInLayout(layout, R.id.icon, icon);
			LayoutUtil.setTitleInLayout(layout, (label != null) ? label
					.toString() : "");
			LayoutUtil.setDescInLayout(layout, aiTemp.packageName);

			LayoutUtil.setToggleButtonInLayout(layout, R.id.toggle_save,
					piSaveStatus[position]);
			LayoutUtil.setToggleButtonInLayout(layout, R.id.toggle_alarm,
					piAlarmStatus[position]);

			LayoutUtil.setListenerAllInLayout(layout, this);
			// The position goes in the row's tag, and onClick uses it to index the toggle arrays;
			// a recycled row has its tag overwritten here.
			layout.setTag(position);
			return convertView;
		}

		public void onClick(View v) {
			RelativeLayout layout;
			boolean status;
			int btnId = v.getId();
			// A click on the row gives the layout directly, and a click on a child reaches it
			// through getParent, so the toggles must sit directly inside the row layout.
			if (R.id.app_id == btnId) {
				layout = (RelativeLayout) v;
			} else {
				layout = (RelativeLayout) v.getParent();
			}

			// Only the two toggles change state; a tap elsewhere on the row updates nothing.
			if (R.id.toggle_alarm == btnId) {
				status = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_alarm);
				piAlarmStatus[(int) (layout.getTag())] = status;
			} else if (R.id.toggle_save == btnId) {
				status = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_save);
				piSaveStatus[(int) (layout.getTag())] = status;
			}
		}

		/**
		 * Walks every row in list order. An app with no stored entry is added only if a toggle is
		 * on, with zero receive counts and times and the current time as its add time. An app that
		 * has an entry gets both flags overwritten, even when both are now off, so it stays in the
		 * store. Returns the store size afterwards.
		 */
		public int save() {
			for (int i = 0; i < ai.size(); i++) {
				ApplicationInfo aiTemp = ai.get(i);
				PermitApp permitApp = PermitAppListHandler.get(aiTemp.packageName);
				if (permitApp == null) {
					permitApp = new PermitApp();
					permitApp
							.setAppName(aiTemp.loadLabel(pkgMgr).toString());
					permitApp.setSaveOn(piSaveStatus[i]);
					permitApp.setAlarmOn(piAlarmStatus[i]);
					permitApp.setAppPackageName(aiTemp.packageName);
					permitApp.setAddTime(System.currentTimeMillis());
					permitApp.setRcvStartTime(0);
					permitApp.setRcvLastTime(0);
					permitApp.setRcvCount(0);
					if (piSaveStatus[i] || piAlarmStatus[i]) {
						PermitAppListHandler.add(permitApp);
					}
				} else {
					permitApp.setSaveOn(piSaveStatus[i]);
					permitApp.setAlarmOn(piAlarmStatus[i]);
					PermitAppListHandler.set(permitApp);
				}
			}

			return PermitAppListHandler.size();
		}
	}

	/**
	 * onPreExecute runs on the UI thread, doInBackground off it, and onPostExecute back on it.
	 * appInfo2nd holds the stored apps with both toggles off until getInstalledAppList appends
	 * them.
	 */
	class loadTask extends AsyncTask<String, Integer, Boolean> {
		Context context;
		ArrayList appInfo2nd = new ArrayList();
		ListView appListView;

		public loadTask(Context ctx) {
			context = ctx;
		}

		protected void onPreExecute() {
			RelativeLayout pBar = (RelativeLayout) findViewById(R.id.progress);
			if (pBar != null)
				pBar.setVisibility(View.VISIBLE);
			appListView = (ListView) findViewById(R.id.app_permit_list);

			pkgMgr = getApplicationContext().getPackageManager();
			appInfo = new ArrayList<ApplicationInfo>();

			PermitApp permitAppPrev = null;
			// Entries are read by index. One whose package name matches the previous kept entry,
			// ignoring case, is skipped, so a run of adjacent duplicates yields one row. A package
			// no longer installed throws NameNotFoundException and is left out.
			for (int i = 0; i < PermitAppListHandler.size(); i++) {
				try {
					PermitApp permitApp = PermitAppListHandler.get(i);
					if (permitAppPrev == null
							|| !permitApp.getAppPackageName()
									.equalsIgnoreCase(
											permitAppPrev.getAppPackageName())) {
						Log.e(TAG, "onPreExecute():getSaveOn():"
								+ permitApp.getSaveOn() + ",getAlarmOn():"
								+ permitApp.getAlarmOn());
						if (permitApp.getSaveOn() || permitApp.getAlarmOn()) {
							ApplicationInfo ai = pkgMgr.getApplicationInfo(
									permitApp.getAppPackageName(), 0);
							appInfo.add(ai);
						}
						permitAppPrev = permitApp;
					}
				} catch (NameNotFoundException e) {
					continue;
				}
			}
			// With no enabled apps no adapter is made here; onPostExecute creates it instead. The
			// adapter gets a copy, since doInBackground goes on appending to appInfo.
			if (appInfo.size() > 0) {
				Collections.sort(appInfo, new AppTitleCompare(
						getApplicationContext()));
				listAdapter = new AppListAdapter(context, pkgMgr, new ArrayList<ApplicationInfo>(appInfo));
				appListView.setAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();
			}

			super.onPreExecute();
		}

		protected void onPostExecute(Boolean result) {
			RelativeLayout pBar = (RelativeLayout) findViewById(R.id.progress);
			if (pBar != null)
				pBar.setVisibility(View.GONE);
			// The list is shown only once the full list is ready, even when an early adapter was
			// already set.
			appListView.setVisibility(View.VISIBLE);

			// If onPreExecute already made the adapter, reload swaps in the longer list with new
			// toggle arrays.
			if (listAdapter == null) {
				listAdapter = new AppListAdapter(context, pkgMgr, appInfo);
				appListView.setAdapter(listAdapter);
			} else {
				listAdapter.reload(appInfo);
			}
			listAdapter.notifyDataSetChanged();

			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// The order matters: getOffOffAppList must fill appInfo2nd before getInstalledAppList
			// appends it after the enabled block. The returned result is not used by
			// onPostExecute.
			getOffOffAppList();
			getInstalledAppList();
			return null;
		}

		private void getOffOffAppList() {
			PermitApp permitAppPrev = null;
			for (int i = 0; i < PermitAppListHandler.size(); i++) {
				try {
					PermitApp permitApp = PermitAppListHandler.get(i);
					if (permitAppPrev == null
							|| !permitApp.getAppPackageName()
									.equalsIgnoreCase(
											permitAppPrev.getAppPackageName())) {
						Log.e(TAG, "getOffOffAppList():getSaveOn():"
								+ permitApp.getSaveOn() + ",getAlarmOn():"
								+ permitApp.getAlarmOn());
						// This is the same duplicate-skipping walk as in onPreExecute, but it
						// keeps only the entries with both toggles off.
						if (!permitApp.getSaveOn() && !permitApp.getAlarmOn()) {
							ApplicationInfo ai = pkgMgr.getApplicationInfo(
									permitApp.getAppPackageName(), 0);
							appInfo2nd.add(ai);
						}
						permitAppPrev = permitApp;
					}
				} catch (NameNotFoundException e) {
					continue;
				}
			}
			if (appInfo2nd.size() > 0) {
				Collections.sort(appInfo2nd, new AppTitleCompare(
						getApplicationContext()));
			}
		}

		/**
		 * Keeps the installed apps, including those matched by GET_UNINSTALLED_PACKAGES, that are
		 * granted INTERNET and have no stored entry, and sorts them. It then appends the both-off
		 * block and this block to appInfo, after the enabled block.
		 */
		private List<ApplicationInfo> getInstalledAppList() {

			List<ApplicationInfo> appInfoTemp = pkgMgr
					.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			ArrayList appInfoOff = new ArrayList();

			for (ApplicationInfo aiTemp : appInfoTemp) {
				if ((PackageManager.PERMISSION_GRANTED == pkgMgr
						.checkPermission(Manifest.permission.INTERNET,
								aiTemp.packageName))) {
					if (null == PermitAppListHandler.get(aiTemp.packageName)) {
						appInfoOff.add(aiTemp);
					}
				}
			}

			Collections.sort(appInfoOff, new AppTitleCompare(context));
			if (appInfo2nd.size() > 0) {
				// concat
				appInfo.addAll(appInfo2nd);
			}
			if (appInfoOff.size() > 0) {
				appInfo.addAll(appInfoOff);
			}

			return appInfo;
		}
	}
}
