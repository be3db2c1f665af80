/*
 * Shows the sleep entries held by SleepListHandler as a list. Each row shows the time range, the
 * weekday labels painted over a weekly grid, an on/off toggle and alarm indicators. onCreateView
 * loads the data, builds weekGrid (one byte array per entry, in list order) and attaches
 * MainListAdapter. onResume refreshes the rows and replaces the list with a prompt when the needed
 * notification-listener or accessibility permission is off. Tapping a row opens AddSleepActivity
 * in edit mode, toggling persists and reschedules the entry, and a long press offers edit or
 * delete.
 */
package com.bradetro.qqsleep.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradetro.qqsleep.R;
import com.bradetro.qqsleep.activity.AddSleepActivity;
import com.bradetro.qqsleep.data.Sleep;
import com.bradetro.qqsleep.data.SleepListHandler;
import com.bradetro.qqsleep.services.BridgeService;
import com.bradetro.qqsleep.utils.LayoutUtil;
import com.bradetro.qqsleep.utils.QQToast;
import com.bradetro.qqsleep.utils.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends ListFragment {

	protected static final String TAG = "MainFragment";

	private ListView listView;
	private View rootView;
	private MainListAdapter mainListAdapter;
	
	/**
	 * One grid array per SleepListHandler entry, at the same index as its row. getView reads it by
	 * position, so reloadWeeklyGrid must run after every change to the list. Otherwise a row can
	 * show another entry's grid or hit an index error, which getView catches and logs.
	 */
	private List<byte[]> weekGrid = null;
	/**
	 * Prompt views shown in place of the list while the required permission is missing; onResume
	 * picks which one is visible.
	 */
	private View accessibility, notificationlistener;
	
	/**
	 * Factory that stores a single int argument under the caller's key before the fragment is
	 * attached.
	 */
	public static MainFragment init(String key, int val) {
		MainFragment fragment = new MainFragment();

		Bundle args = new Bundle();
		args.putInt(key, val);
		fragment.setArguments(args);
		Log.e(TAG, "MainFragment().init():" + val);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_main, container, false);

		// Get the ListView.
		listView = (ListView) rootView.findViewById(android.R.id.list);
		Context context = getActivity().getApplicationContext();
		
		// Must run before reloadWeeklyGrid and the adapter, because both read SleepListHandler's
		// size and entries.
		SleepListHandler.loadData(context);
		
		// Failures while building the grid are swallowed so the view still inflates. weekGrid may
		// then be shorter than the list, and getView's catch absorbs the resulting index errors.
		try {
			reloadWeeklyGrid();
		} catch (Exception e) {
		}
		
		mainListAdapter = new MainListAdapter(context);
		setListAdapter(mainListAdapter);
		
		View add = rootView.findViewById(R.id.main_add_item);
		
		if (add != null) {			
			add.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Context context = getActivity().getApplicationContext();

					// Same permission rule as onResume: API 18 (JELLY_BEAN_MR2) and later need the
					// app among the notification listeners, and older versions need its
					// accessibility service. Without it, adding is refused with a toast instead of
					// opening AddSleepActivity.
					boolean enable;
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { 
						enable = Util.isContainedInNotificationListeners(context);
					} else {
						enable = Util.isAccessibilityEnabled(context);
					}
						
					if (!enable) {
						Resources resources = getResources();
						String toast = resources.getString(R.string.toast_need_accessability_or_notification);
						QQToast.makeText(context, toast, Toast.LENGTH_SHORT).show();
					} else {
						startActivity(new Intent(context, AddSleepActivity.class));
					}
					// Analytics errors are ignored so they cannot break the click.
					try {
						Tracker easyTracker = EasyTracker.getInstance(context);
						easyTracker.send(MapBuilder
							      .createEvent("MAIN", "MENU_CLICK", "ADD_ITEM", null)
							      .build()
							  );
					} catch (Exception e) {
						
					}					
				}			
			});
		}
		
		accessibility = rootView.findViewById(R.id.accessibility_alert);
		notificationlistener = rootView.findViewById(R.id.notification_alert);
		
		// Needs mainListAdapter, so it must come after the adapter is created.
		checkNoQQSleep();
		
		return rootView;
	}
		
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
	}

	
	@Override
	public void onResume() {
		// listView is only set in onCreateView. The grid is rebuilt before notifyDataSetChanged so
		// that rebound rows read current data, for example after returning from AddSleepActivity.
		if (listView != null) {
			checkNoQQSleep();			
			reloadWeeklyGrid();
			mainListAdapter.notifyDataSetChanged();			
		}
		
		Context context = getActivity().getApplicationContext();
		boolean enable = false;
		 
		Log.e(TAG, "android.os.Build.VERSION.SDK_INT:" + android.os.Build.VERSION.SDK_INT);
		Log.e(TAG, "android.os.Build.VERSION_CODES.JELLY_BEAN_MR2:" + android.os.Build.VERSION_CODES.JELLY_BEAN_MR2);
		// Re-checked on every resume, so returning from the settings screen updates the UI. When
		// the permission is missing, the list becomes INVISIBLE (keeping its space), the other
		// prompt is hidden, and the matching prompt opens the relevant settings screen. When it is
		// granted, both prompts are GONE and the list is visible again.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) { 
			enable = Util.isContainedInNotificationListeners(getActivity().getApplicationContext());
			if (!enable) {
				
				listView.setVisibility(View.INVISIBLE);
				
				accessibility.setVisibility(View.INVISIBLE);
				notificationlistener.setVisibility(View.VISIBLE);
				
				// Forces the prompt fully opaque, whatever alpha it carried before.
				notificationlistener.setAlpha(1.0f);
				notificationlistener
					.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));		
						
							Tracker easyTracker = EasyTracker.getInstance(getActivity().getApplicationContext());
							easyTracker.send(MapBuilder
								      .createEvent("MAIN", "MENU_CLICK", "GO_NOTIFICATION_LISTENER", null)
								      .build()
								  );
						}
				});
			} else {
				listView.setVisibility(View.VISIBLE);
				
				accessibility.setVisibility(View.GONE);
				notificationlistener.setVisibility(View.GONE);
			}
			
		} else {
			// Pre-API-18 branch, which checks the accessibility service instead of the
			// notification listener.
			enable = Util.isAccessibilityEnabled(getActivity().getApplicationContext());
			if (!enable) {
				listView.setVisibility(View.INVISIBLE);
				
				notificationlistener.setVisibility(View.INVISIBLE);
				accessibility.setVisibility(View.VISIBLE);
				
				accessibility.setAlpha(1.0f);
				accessibility.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));	
						
						Tracker easyTracker = EasyTracker.getInstance(getActivity().getApplicationContext());
						easyTracker.send(MapBuilder
							      .createEvent("MAIN", "MENU_CLICK", "GO_ACCESSIBILITY", null)
							      .build()
							  );
						
					}
				});		
			} else {
				listView.setVisibility(View.VISIBLE);	
				
				accessibility.setVisibility(View.GONE);
				notificationlistener.setVisibility(View.GONE);
			}
		}
		
		
		
		super.onResume();
	}

	/**
	 * Shows the empty-list placeholder when the adapter count is 0 and hides it otherwise; a
	 * layout without that view is ignored.
	 */
	private void checkNoQQSleep(){
		View no_qqsleep_view = rootView.findViewById(R.id.no_qqsleep);
		if (mainListAdapter.getCount() > 0) {						
			if (no_qqsleep_view != null) {
				no_qqsleep_view.setVisibility(View.GONE);
			}
		} else {
			if (no_qqsleep_view != null) {
				no_qqsleep_view.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Rebuilds weekGrid from scratch, one getDurationByteArray result per entry in list order. For
	 * example, with three entries it holds three arrays at indices 0–2. The list object is reused
	 * and cleared rather than replaced.
	 */
	private void reloadWeeklyGrid() {
		if (weekGrid == null) {
			weekGrid = new ArrayList<byte[]>();
		}
		weekGrid.clear();

		for (int pos = 0; pos < SleepListHandler.size(); pos++) {
			byte[] gridData = SleepListHandler.getDurationByteArray(SleepListHandler.get(pos));
			weekGrid.add(gridData);
		}		
	}
	
	/**
	 * Rows are backed directly by SleepListHandler. getItem and getItemId both return the position
	 * itself, so every handler identifies an entry by its index, read from the row's tag. The
	 * adapter is also the click and long-click listener for the rows it binds.
	 */
	public class MainListAdapter extends BaseAdapter implements
			View.OnClickListener, View.OnLongClickListener {
		protected static final String TAG = "MainListAdapter";
		/**
		 * Index i is the same weekday index passed to Util.getDayOfWeekToString, used to read
		 * sleep.getWeek()[i] and to build the grid drawable for day i. The week array therefore
		 * needs at least seven entries.
		 */
		final int[] dayOfWeekViewIds = {
				R.id.week0,
				R.id.week1,
				R.id.week2,
				R.id.week3,
				R.id.week4,
				R.id.week5,
				R.id.week6
			};		
		private Context context;
		private LayoutInflater inflater;

		public MainListAdapter(Context ctx) {
			context = ctx;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return SleepListHandler.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so everything below is set again on each bind, including
			// background colour and listeners, to clear state left by a previous position.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.main_item, parent, false);
			}
			
			try {
				final RelativeLayout layout = (RelativeLayout) convertView
						.findViewById(R.id.alarm);
				
				Sleep sleep = SleepListHandler.get(position);
				
				// A missing entry or layout leaves the row unbound rather than failing.
				if (sleep == null || layout == null) return convertView;
				
				// Position tag read by onClick and onLongClick to find the entry. A recycled row
				// is re-tagged with its new position.
				layout.setTag(position);

				LayoutUtil.setTitleInLayout(layout, sleep.getTitle());

				String from = Util.makeTimeString(context,
						sleep.getSleepFrom(), false);
				String to = Util.makeTimeString(context, sleep.getSleepTo(),
						false);
				String dur = Util.makeTimeDurationString(context,
						sleep.getSleepFrom(), sleep.getSleepTo());

				// Builds a single line of the form "from ~ to (duration)".
				LayoutUtil.setTextInLayout(layout, R.id.time, new StringBuilder(from).append(" ~ ").append(to).append(" (").append(dur).append(")").toString());

				boolean[] week = sleep.getWeek();
				
				final byte[] grid = weekGrid.get(position);
				
				for (int i = 0; i <= 6; i++) {					
					TextView v = (TextView) layout.findViewById(dayOfWeekViewIds[i]);
					String day = Util.getDayOfWeekToString(context, i);
					LayoutUtil.setTextInLayout(layout, dayOfWeekViewIds[i], day);
					// Days on which the entry is active are drawn black, and the other days light
					// grey.
					if (week[i]) {
						v.setTextColor(Color.rgb(0x00, 0x00, 0x00));
					} else {
						v.setTextColor(Color.rgb(0xE0, 0xE0, 0xE0));
					}
				}
				
				// Draw the weekly grid backgrounds shortly after the row is laid out.
				android.os.Handler handler = new android.os.Handler();
				// The Handler posts to the calling thread's looper, and the runnable paints the
				// grid captured at bind time. If a row is recycled within the 100 ms, both
				// runnables still run in posting order, so the latest binding paints last.
				handler.postDelayed(new Runnable() {
					public void run() {
						for (int i = 0; i <= 6; i++) {					
							TextView v = (TextView) layout.findViewById(dayOfWeekViewIds[i]);
							Drawable dr = Util.getWeeklyGridDrawable(grid, i);
							v.setBackgroundDrawable(dr);
						}
					}
				 }, 100 );
				
				// The vibrate and speaker indicators are enabled only when the entry is on, its
				// alarm is set and the matching vibrate or music flag is true.
				LayoutUtil.setToggleButtonInLayout(layout, R.id.onoff, sleep.getOn());

				LayoutUtil.setEnabledInLayout(
						layout,
						R.id.phone_vibrate,
						sleep.getOn() ? sleep.getAlarm()
								&& sleep.getVibrate() : false);

				LayoutUtil.setEnabledInLayout(
						layout,
						R.id.phone_speaker,
						sleep.getOn() ? sleep.getAlarm() && sleep.getMusic()
								: false);

				// Reset to white first, because a recycled row may still carry the highlight. The
				// light-blue highlight applies only when the entry is on, the current time falls
				// in its duration and today's weekday is enabled.
				layout.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
				if (sleep.getOn()
						&& SleepListHandler.checkTodayTimeInDuration(sleep)
						&& SleepListHandler.checkTodayInWeekOn(sleep, false)) {
					layout.setBackgroundColor(Color.rgb(0xc7, 0xe9, 0xf6));
				}

				// The adapter handles clicks in the row through LayoutUtil and long presses on the
				// row root.
				LayoutUtil.setListenerAllInLayout(layout, this);
				layout.setOnLongClickListener(this);
			} catch (Exception e) {
				Log.e(TAG, "getView() exception:" + e.toString());
			}

			return convertView;
		}		

		@Override
		public void onClick(View v) {
			int id = v.getId();

			// R.id.alarm is the row root and holds the tag directly. The toggle's parent must be
			// that same RelativeLayout for its tag to be readable.
			if (id == R.id.alarm) {
				RelativeLayout layout = (RelativeLayout) v;
				final int position = ((Integer) layout.getTag()).intValue();
				callEditSleepActivity(position);
			} else if (id == R.id.onoff) {
				RelativeLayout layout = (RelativeLayout) v.getParent();
				boolean checked = LayoutUtil.getToggleButtonInLayout(layout, R.id.onoff);
				int position = ((Integer) layout.getTag()).intValue();

				final Sleep sleep = SleepListHandler.get(position);
				if (sleep != null) {
					boolean preOn = sleep.getOn();
										
					// Order matters: change the flag, persist it, then reschedule using the
					// updated entry.
					sleep.setOn(checked);
					SleepListHandler.updateDB(sleep);
					SleepListHandler.updateScheduleOnThread(listView.getContext(), sleep);
					
					LayoutUtil.setEnabledInLayout(
							layout,
							R.id.phone_vibrate,
							checked ? (sleep.getAlarm() && sleep
									.getVibrate()) : false);
					LayoutUtil
							.setEnabledInLayout(
									layout,
									R.id.phone_speaker,
									checked ? (sleep.getAlarm() && sleep
											.getMusic()) : false);
					
					// A time overlap with another entry only produces a warning; the toggle stays
					// on.
					if (checked
							&& SleepListHandler.checkDuplicateSleepTime(sleep)) {
						Resources resources = getResources();
						String toast = resources.getString(R.string.toast_conflict);
						QQToast.makeText(context, toast, Toast.LENGTH_SHORT).show();
					}

					Log.e(TAG,
							"checkTodayTimeInDuration:"
									+ SleepListHandler
											.checkTodayTimeInDuration(sleep));
					Log.e(TAG,
							"checkTodayInWeekOn:"
									+ SleepListHandler.checkTodayInWeekOn(
											sleep, false));
					
					// If the entry is now active, the user is asked whether to start it
					// immediately; OK calls sleepOnNow with 1000 and refreshes the list. If the
					// entry was instead just switched from on to off, BridgeService is asked to
					// clear the current sleep, and any exception there is ignored.
					if (sleep.getOn()
							&& SleepListHandler
									.checkTodayTimeInDuration(sleep)
							&& SleepListHandler.checkTodayInWeekOn(sleep,
									false)) {

						AlertDialog dialog = new AlertDialog.Builder(
								getActivity())
								.setMessage(
										R.string.alert_confirm_activate_now)
								.setCancelable(true)
								.setPositiveButton(
										getResources().getString(
												android.R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dia,
													int which) {

												SleepListHandler
												.sleepOnNow(context,
														sleep, 1000);
												mainListAdapter
														.notifyDataSetChanged();
											}
										})
								.setNegativeButton(
										getResources().getString(
												android.R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dia,
													int which) {
												dia.cancel();
											}
										}).create();

						dialog.show();
					} else if (preOn && !sleep.getOn()) {
						try {
							BridgeService.getSelf().checkSleepTimeAndClearWhenSleep();
						} catch (Exception e) {
						}
					}

					mainListAdapter.notifyDataSetChanged();
					try {
						Tracker easyTracker = EasyTracker.getInstance(getActivity().getApplicationContext());
						// The label records the new state: preOn true means the entry was just
						// turned OFF.
						easyTracker.send(MapBuilder
							      .createEvent("MAIN", "ONOFF", preOn ? "OFF" : "ON", null)
							      .build()
							  );
					} catch (Exception e) {
						
					}

				}
			}
		}

		@Override
		public boolean onLongClick(View v) {
			int id = v.getId();
			RelativeLayout layout;

			// Only the row root shows the menu, but true is returned for every view, so any long
			// press is consumed.
			if (id == R.id.alarm) {
				layout = (RelativeLayout) v;
				final int position = ((Integer) layout.getTag()).intValue();
				final Sleep sleep = SleepListHandler.get(position);
				AlertDialog dialog = new AlertDialog.Builder(
						listView.getContext())
						.setTitle(sleep.getTitle())
						.setItems(R.array.choose_edit_delete,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Index 0 of R.array.choose_edit_delete is Edit, and every
										// other index is treated as Delete.
										if (which == 0) { // Edit
											callEditSleepActivity(position);
											try {
												Tracker easyTracker = EasyTracker.getInstance(getActivity().getApplicationContext());
												easyTracker.send(MapBuilder
													      .createEvent("MAIN", "MENU_CLICK", "LONG_EDIT", null)
													      .build()
												);
											} catch (Exception e) {
												
											}
										} else { // Delete

											AlertDialog dialog2 = new AlertDialog.Builder(
													listView.getContext())
													.setTitle(sleep.getTitle())
													.setMessage(
															R.string.alert_confirm_delete)
													.setCancelable(true)
													.setNegativeButton(
															android.R.string.cancel,
															null)
													.setPositiveButton(
															android.R.string.ok,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// Deletes by the position captured when the long
																	// press happened, not by re-reading the tag.
																	boolean ok = SleepListHandler.delete(position);
																	QQToast
																	.makeText(
																			listView.getContext(),
																			ok ? getResources()
																					.getString(
																							R.string.delete_ok)
																					: getResources()
																							.getString(
																									R.string.delete_error),
																			Toast.LENGTH_SHORT)
																	.show();

																	// On success the alarms are cleared using the Sleep
																	// object still held here, even though it is no
																	// longer in the list. The grid is rebuilt before
																	// notifyDataSetChanged so that positions line up
																	// with the shortened list.
																	if (ok) {
																		checkNoQQSleep();
																		SleepListHandler
																				.clearWakeUpAlarm(
																						listView.getContext(),
																						sleep);
																		SleepListHandler
																				.clearSleepOnAlarm(
																						listView.getContext(),
																						sleep);
																		
																		reloadWeeklyGrid();
																		mainListAdapter
																		.notifyDataSetChanged();
																	}
																	
																	try {
																		Tracker easyTracker = EasyTracker.getInstance(getActivity().getApplicationContext());
																		easyTracker.send(MapBuilder
																			      .createEvent("MAIN", "MENU_CLICK", "LONG_DELETE", null)
																			      .build()
																		);
																	} catch (Exception e) {
																		
																	}
																}
															}).create();

											dialog2.show();

										}
									}
								}).create();

				dialog.show();
			}

			return true;
		}

		/**
		 * Opens AddSleepActivity in edit mode for the entry at this list position.
		 */
		private void callEditSleepActivity(int position) {
			Intent intent = new Intent(context, AddSleepActivity.class);

			intent.putExtra(AddSleepActivity.INTENT_IS_EDIT, true);
			intent.putExtra(AddSleepActivity.INTENT_POSITION, position);

			startActivity(intent);
		}
		
		/**
		 * Paints the seven weekday backgrounds of the given layout from the given grid, the same
		 * loop as getView's delayed runnable, and logs any exception instead of throwing.
		 */
		class WeekGridThread extends Thread
		{
			byte[] grid;
			RelativeLayout layout;
			
			public WeekGridThread(byte[] g, RelativeLayout l){
				grid = g;
				layout = l;
			}
								
			public void run(){
				try {
					for (int i = 0; i <= 6; i++) {					
						TextView v = (TextView) layout.findViewById(dayOfWeekViewIds[i]);
						Drawable dr = Util.getWeeklyGridDrawable(grid, i);
						v.setBackgroundDrawable(dr);
					}
				} catch(Exception e) {
					Log.e(TAG, "run():" + e.toString());
				}
			}
		}
	}
}
