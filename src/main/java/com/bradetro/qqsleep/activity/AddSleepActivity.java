/*
 * Lets the user create a new sleep entry or edit an existing one: from/to times, weekdays, and an
 * optional alarm made of a vibration pattern and/or a ringtone at a chosen volume. onCreate builds
 * a working Sleep (filled through Sleep.copy from the SleepListHandler entry in edit mode), routes
 * the row views to onClick through setListener, then fills the views from that Sleep in
 * initSettings. Clicks, the time picker, the ringtone picker result and the volume bar each update
 * both the views and that Sleep. Save runs checkInputData on the views, then saveData hands the
 * Sleep to SleepListHandler and reschedules. The notification stream volume changes live while the
 * volume bar moves, and recallCurrentVolume puts back the level read in onCreate on cancel, the
 * R.id.home click, back and save.
 */
package com.bradetro.qqsleep.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bradetro.qqsleep.R;
import com.bradetro.qqsleep.data.PrefsData;
import com.bradetro.qqsleep.data.Sleep;
import com.bradetro.qqsleep.data.SleepListHandler;
import com.bradetro.qqsleep.services.BridgeService;
import com.bradetro.qqsleep.utils.LayoutUtil;
import com.bradetro.qqsleep.utils.QQToast;
import com.bradetro.qqsleep.utils.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Single screen whose views and the `sleep` field are kept in step by hand: every handler that
 * changes a toggle, label or time also writes the matching Sleep setter, and saving reads the
 * views for validation but stores the Sleep.
 */
@SuppressLint("NewApi")
public class AddSleepActivity extends ActionBarActivity implements OnClickListener, OnSeekBarChangeListener {

	protected static final String TAG = "AddSleepActivity";
	/**
	 * Row layout id (R.id.from or R.id.to) that the open time picker writes back to; set in
	 * onClick before the dialog is shown and read later by timePickerListener.
	 */
	private int pickerId;
	/**
	 * Request code for the ringtone picker, matched in onActivityResult.
	 */
	final int RETURN_RINGTONE_PICKER = 4502;
	/**
	 * Becomes true in onStart, so onProgressChanged ignores any progress callback that arrives
	 * while the views are still being filled in onCreate.
	 */
	private boolean viewLoaded = false;
	/**
	 * Notification stream volume read in onCreate, before any change on this screen;
	 * recallCurrentVolume restores it.
	 */
	private int currentVolume;
	private int maxVolume;
	private Context context;
	/**
	 * Index into R.array.choose_vibrate_item; -1 means no pattern has been picked yet, a value
	 * that onClick and checkInputData both test.
	 */
	private int vibrateSelectedIdx = -1;
	/**
	 * Working copy of the entry being edited or created; every handler writes into it and saveData
	 * stores it.
	 */
	private Sleep sleep = null;
	private boolean isEdit = false;
	/**
	 * Intent extra keys: a boolean selecting edit mode and the int key passed to
	 * SleepListHandler.get.
	 */
	public static final String INTENT_IS_EDIT = "doEdit";
	public static final String INTENT_POSITION = "editKey";
	/**
	 * Set by timePickerCancelListener and read by the delayed runnable in timePickerListener,
	 * which then clears it for the next dialog.
	 */
	private boolean timePickerDialogCanceled = false;
	/**
	 * The work runs 500 ms after onTimeSet, so a cancel that reaches timePickerCancelListener in
	 * that window still suppresses the update. The time is packed as hour*100+minute with no
	 * padding, e.g. 9:05 gives "905" and 0:30 gives "30", and goes to the row named by pickerId,
	 * to the matching Sleep field and to the day grid.
	 */
	private OnTimeSetListener timePickerListener = new OnTimeSetListener() {
		@Override
		public void onTimeSet(final TimePicker view, final int hourOfDay, final int minutes) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!timePickerDialogCanceled) {
						String pickTime = Integer.toString((hourOfDay * 100) + minutes);
						setTimeInLayout(pickerId, Util.makeTimeString(context, pickTime), pickTime);
						if (pickerId == R.id.from)
							sleep.setSleepFrom(pickTime);
						else if (pickerId == R.id.to)
							sleep.setSleepTo(pickTime);
						showTimeGrid();
					}
					timePickerDialogCanceled = false;
				}
			}, 500);
		}
	};

	/**
	 * Only raises the flag; the pending runnable in timePickerListener acts on it.
	 */
	private DialogInterface.OnCancelListener timePickerCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(final DialogInterface dialog) {
			timePickerDialogCanceled = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this stays ahead of
		// super.onCreate and the layout.
		requestWindowFeature(Window.FEATURE_SWIPE_TO_DISMISS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_sleep);

		context = getApplicationContext();
		Intent intent = getIntent();
		// Edit mode decides the title here, the Sleep source below and, in saveData, whether to
		// add or replace.
		isEdit = intent.getBooleanExtra(INTENT_IS_EDIT, false);
		ActionBar ab = getSupportActionBar();
		if (null != ab) {
			ab.setHomeButtonEnabled(true);
			ab.setDisplayUseLogoEnabled(true);
			ab.setLogo(R.drawable.ic_home);
			ab.setSubtitle(R.string.add_sleep_subtitle);
			if (isEdit) {
				ab.setTitle(R.string.add_sleep_title_edit);
			} else {
				ab.setTitle(R.string.add_sleep_title);
			}
		}

		// Reads the current notification volume before the volume bar can change it, so it can be
		// restored on leaving.
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (null != audio) {
			currentVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		}

		sleep = new Sleep();
		if (isEdit) {
			// A missing key falls back to -1; the entry's fields then go into the fresh Sleep
			// through Sleep.copy.
			int key = intent.getIntExtra(INTENT_POSITION, -1);
			Sleep sleep4Edit = SleepListHandler.get(key);
			sleep.copy(sleep4Edit);
		}

		// Listeners are attached before initSettings fills the views; viewLoaded stays false until
		// onStart, so the seek bar value set in initSettings doesn't change the stream volume.
		setListener();
		initSettings();
	}

	@Override
	protected void onStart() {
		super.onStart();
		viewLoaded = true;
		// The analytics activityStart/activityStop calls in onStart and onStop are kept as a pair.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onBackPressed() {
		// Leaving with back also restores the notification volume changed by the volume bar.
		recallCurrentVolume();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home item just closes the screen; the call still falls through to super.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
	}

	/**
	 * One handler for every wired view, dispatched by id; any exception is logged and swallowed,
	 * so a failing branch leaves the screen open and unchanged past the failing step.
	 */
	@Override
	public void onClick(View view) {
		try {
			int id = view.getId();
			if (id == R.id.cancel) {
				QQToast.makeText(getApplicationContext(), getResources().getString(R.string.toast_canceled), Toast.LENGTH_SHORT).show();
				recallCurrentVolume();
				finish();
			} else if (id == R.id.home) {
				recallCurrentVolume();
				finish();
			} else if (id == R.id.save) {
				// Volume is restored before validation, so it is already back even when validation
				// fails and the screen stays open.
				recallCurrentVolume();
				// checkInputData returns "" when every check passes; it also stores the title in
				// sleep as a side effect.
				String ret = checkInputData();
				if (null == ret || "".equals(ret)) {
					StringBuffer sb = new StringBuffer();
					// A conflict with another sleep doesn't block saving; it only adds a line to
					// the toast and makes the toast long.
					boolean checkRet = SleepListHandler.checkDuplicateSleepTime(sleep);
					if (checkRet) {
						sb.append(getResources().getString(R.string.toast_conflict));
						sb.append("\n");
					}
					sb.append(getResources().getString(isEdit ? R.string.toast_saved_edit : R.string.toast_saved_new));

					final QQToast toast = QQToast.makeText(getApplicationContext(), sb.toString(),
							(checkRet ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
					// Saving happens in every branch. The dialog only decides doActivate, and it
					// is shown only for an enabled sleep whose time covers now, with today
					// selected, while getCurrentSleepStatus() is not STATUS_SLEEPING. Dismissing
					// it with back saves nothing and stays on this screen.
					if (null != sleep && sleep.getOn() && SleepListHandler.checkTodayTimeInDuration(sleep)
							&& SleepListHandler.checkTodayInWeekOn(sleep, false) && BridgeService.STATUS_SLEEPING != BridgeService.getCurrentSleepStatus()) {
						AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.alert_confirm_activate_now)
								.setCancelable(true)
								.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dia, final int which) {
										saveData(true);
										toast.show();
										finish();
									}
								}).setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dia, final int which) {
										dia.cancel();
										saveData(false);
										toast.show();
										finish();
									}
								}).create();
						dialog.show();
					} else {
						saveData(false);
						toast.show();
						finish();
					}
				} else {
					// Validation failure: the dialog lists one "- label" line per problem, and
					// nothing is saved.
					AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.add_sleep_error_title).setMessage(ret).create();
					dialog.show();
				}
			} else if (id == R.id.from || id == R.id.to || id == R.id.open_timepicker_from || id == R.id.open_timepicker_to) {
				// The picker icons are mapped to their row ids, so getTimeInLayout,
				// setTimeInLayout and timePickerListener only ever see R.id.from or R.id.to.
				pickerId = view.getId();
				if (pickerId == R.id.open_timepicker_from)
					pickerId = R.id.from;
				else if (pickerId == R.id.open_timepicker_to)
					pickerId = R.id.to;
				// The dialog opens at the row's current time, or at the fallback chosen in
				// getTimeInLayout when the row has none; the last argument picks 12-hour display.
				String time = getTimeInLayout(pickerId);
				TimePickerDialog tpd = new TimePickerDialog(this, timePickerListener, Util.getHourFromTimeString(time), Util.getMinuteFromTimeString(time),
						false);
				tpd.setOnCancelListener(timePickerCancelListener);
				tpd.setCancelable(true);
				tpd.show();
			} else if (id == R.id.toggle_week_mon || id == R.id.toggle_week_tue || id == R.id.toggle_week_wed || id == R.id.toggle_week_thu
					|| id == R.id.toggle_week_fri || id == R.id.toggle_week_sat || id == R.id.toggle_week_sun) {
				// Reads the toggle's state after the click has flipped it, and stores that state
				// in the Sleep under the matching weekday.
				boolean value = LayoutUtil.getToggleButtonInLayout((RelativeLayout) findViewById(R.id.week), view.getId());
				// Positions run from Sleep.MON to Sleep.SUN, matching the getWeek indices in
				// initSettings.
				int pos = Sleep.MON;
				if (view.getId() == R.id.toggle_week_mon)
					pos = Sleep.MON;
				else if (view.getId() == R.id.toggle_week_tue)
					pos = Sleep.TUE;
				else if (view.getId() == R.id.toggle_week_wed)
					pos = Sleep.WED;
				else if (view.getId() == R.id.toggle_week_thu)
					pos = Sleep.THU;
				else if (view.getId() == R.id.toggle_week_fri)
					pos = Sleep.FRI;
				else if (view.getId() == R.id.toggle_week_sat)
					pos = Sleep.SAT;
				else if (view.getId() == R.id.toggle_week_sun)
					pos = Sleep.SUN;
				sleep.setWeek(value, pos);
			} else if (id == R.id.alarm_use || id == R.id.toggle_alarm) {
				// A click on the whole row flips the toggle by hand; a click on the toggle itself
				// has already flipped it, so its state is used as read.
				RelativeLayout rvg = (RelativeLayout) findViewById(R.id.alarm_use);
				boolean value = LayoutUtil.getToggleButtonInLayout(rvg, R.id.toggle_alarm);
				if (R.id.alarm_use == view.getId()) {
					LayoutUtil.setToggleButtonInLayout(rvg, R.id.toggle_alarm, !value);
					value = !value;
				}
				// The vibrate, music and volume rows are usable only while the alarm is on.
				LayoutUtil.setEnabledAllInLayout((RelativeLayout) findViewById(R.id.alarm_use_vibrate), value, true);
				LayoutUtil.setEnabledAllInLayout((RelativeLayout) findViewById(R.id.alarm_use_music), value, true);
				LayoutUtil.setEnabledAllInLayout((RelativeLayout) findViewById(R.id.alarm_use_volume), value, true);
				sleep.setAlarm(value);
			} else if (id == R.id.alarm_use_vibrate) {
				callVibratorSelectDialog();
			} else if (id == R.id.toggle_vibrate) {
				// Turning vibration on before any pattern has been picked opens the pattern
				// chooser at once.
				boolean value = LayoutUtil.getToggleButtonInLayout((RelativeLayout) findViewById(R.id.alarm_use_vibrate), R.id.toggle_vibrate);
				sleep.setVibrate(value);
				if (vibrateSelectedIdx < 0 && value)
					callVibratorSelectDialog();
			} else if (id == R.id.alarm_use_music) {
				callRingToneSelectDialog();
			} else if (id == R.id.toggle_music) {
				// The volume row follows the music toggle, and turning music on with no ringtone
				// URI stored opens the ringtone picker.
				boolean value = LayoutUtil.getToggleButtonInLayout((RelativeLayout) findViewById(R.id.alarm_use_music), R.id.toggle_music);
				LayoutUtil.setEnabledAllInLayout((RelativeLayout) findViewById(R.id.alarm_use_volume), value, true);
				sleep.setMusic(value);
				if (null == sleep.getMusicRingToneUri() && value)
					callRingToneSelectDialog();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a picked, non-null URI changes anything; it sets the row text to the ringtone's
		// title, turns music on, and stores both the title and the URI string.
		if (requestCode == RETURN_RINGTONE_PICKER) {
			if (resultCode == RESULT_OK) {
				Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null) {
					Ringtone rt = RingtoneManager.getRingtone(this, uri);
					RelativeLayout rg = (RelativeLayout) findViewById(R.id.alarm_use_music);
					LayoutUtil.setTextInLayout(rg, R.id.desc, rt.getTitle(this));
					LayoutUtil.setToggleButtonInLayout(rg, R.id.toggle_music, true);
					sleep.setMusic(true);
					sleep.setMusicRingTone(rt.getTitle(this));
					sleep.setMusicRingToneUri(uri.toString());
				}
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes the stream volume only when the ringer is in normal mode, with FLAG_PLAY_SOUND
		// so the user hears the level; the progress value is stored in the Sleep in every mode.
		if (viewLoaded) {
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int mode = audio.getRingerMode();
			if (AudioManager.RINGER_MODE_SILENT != mode && AudioManager.RINGER_MODE_VIBRATE != mode)
				audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, progress, AudioManager.FLAG_PLAY_SOUND);
			sleep.setMusicVolume(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Opens the system ringtone picker over all sound types, with the default notification sound
	 * offered as the default entry; the result arrives in onActivityResult.
	 */
	private void callRingToneSelectDialog() {
		try {
			Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			startActivityForResult(i, RETURN_RINGTONE_PICKER);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * Each tap on an item plays that pattern and records its index at once. Only the neutral
	 * button commits it to the views and the Sleep through setVibratePattern, and both buttons
	 * stop the vibration.
	 */
	private void callVibratorSelectDialog() {
		final Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.choose_vibrate_title)
				.setSingleChoiceItems(R.array.choose_vibrate_item, ((vibrateSelectedIdx >= 0) ? vibrateSelectedIdx : 0),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								doVibrate(vb, which);
								vibrateSelectedIdx = which;
							}
						})
				.setCancelable(true)
				.setNeutralButton(getResources().getString(R.string.choose_vibrate_select), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						vb.cancel();
						if (vibrateSelectedIdx >= 0) {
							setVibratePattern(vibrateSelectedIdx);
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.choose_vibrate_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						vb.cancel();
					}
				}).create();

		// On show, the checked item (index 0 when none was picked, which also sets
		// vibrateSelectedIdx to 0) is played once.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				int pos = 0;
				if (vibrateSelectedIdx >= 0)
					pos = vibrateSelectedIdx;
				else
					vibrateSelectedIdx = 0;
				doVibrate(vb, pos);
			}
		});
		dialog.show();
	}

	/**
	 * Silently does nothing when the id doesn't resolve to a layout.
	 */
	private void setTimeInLayout(int resourceId, String time, String simple) {
		RelativeLayout layout = (RelativeLayout) findViewById(resourceId);
		if (null != layout)
			LayoutUtil.setTimeInLayout(layout, time, simple);
	}

	/**
	 * A "-1" from the row means no time set: the to-row then starts from the sleep's from time and
	 * the from-row from "0900". Returns null if the layout isn't found.
	 */
	private String getTimeInLayout(int resourceId) {
		RelativeLayout layout = (RelativeLayout) findViewById(resourceId);
		String ret = null;
		if (null != layout) {
			ret = LayoutUtil.getTimeInLayout(layout);
			if (R.id.to == resourceId) {
				if ("-1".equals(ret)) {
					ret = sleep.getSleepFrom();
				}
			} else {
				if ("-1".equals(ret)) {
					ret = "0900";
				}
			}
		}
		return ret;
	}

	/**
	 * Needs both times; with either one null or empty it returns without showing anything.
	 * Otherwise the grid image is shown and hidden again after 13,500 ms by a posted runnable.
	 */
	private void showTimeGrid() {
		String notyet = "";
		String status_time_from = sleep.getSleepFrom();
		String status_time_to = sleep.getSleepTo();
		if (notyet.equals(status_time_from) || notyet.equals(status_time_to) || null == status_time_from || null == status_time_to) {
			return;
		} else {
			byte[] gridData = Util.makeTimeDuration(status_time_from, status_time_to, null);
			final ImageView dayView = (ImageView) findViewById(R.id.day_grid);
			Drawable dr = Util.getWeeklyGridDrawable(gridData, Util.MON, 320, true);
			dayView.setImageDrawable(dr);
			dayView.setVisibility(View.VISIBLE);
			Handler h = new Handler();
			final long millis = 13500;
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					dayView.setVisibility(View.INVISIBLE);
				}
			}, millis);
		}
	}

	private void initSettings() {
		// Times are only drawn when set, so a new Sleep with null times leaves the rows as the
		// layout defines them.
		String timeStr = sleep.getSleepFrom();
		if (null != timeStr)
			setTimeInLayout(R.id.from, Util.makeTimeString(context, timeStr), timeStr);
		timeStr = sleep.getSleepTo();
		if (null != timeStr)
			setTimeInLayout(R.id.to, Util.makeTimeString(context, timeStr), timeStr);

		LayoutUtil.setToggleButtonInLayout((RelativeLayout) findViewById(R.id.week), R.id.toggle_week_mon, sleep.getWeek(Sleep.MON));
		LayoutUtil.setToggleButtonInLayout((RelativeLayout) findViewById(R.id.week), R.id.toggle_week_tue, sleep.getWeek(Sleep.TUE));
		LayoutUtil.setToggleButtonInLayout((RelativeLayout) findViewById(R.id.week), R.id.toggle_week_wed, sleep.getWeek(Sleep.WED));
		LayoutUtil.setToggleButtonInLayout((RelativeLayout) findViewById(R.id.week), R.id.toggle_week_thu, sleep.getWeek(Sleep.THU));

		LayoutUtil.setToggleButtonInLayout((RelativeLayout) findViewById(R.id.week), R.id.toggle_week_fri, sleep.getWeek(Sleep.FRI));
		LayoutUtil.setToggleButtonInLayout((RelativeLayout) findViewById(R.id.week), R.id.toggle_week_sat, sleep.getWeek(Sleep.SAT));
		LayoutUtil.setToggleButtonInLayout((RelativeLayout) findViewById(R.id.week), R.id.toggle_week_sun, sleep.getWeek(Sleep.SUN));

		LayoutUtil.setToggleButtonInLayout((RelativeLayout) findViewById(R.id.alarm_use), R.id.toggle_alarm, sleep.getAlarm());
		LayoutUtil.setToggleButtonInLayout((RelativeLayout) findViewById(R.id.alarm_use_vibrate), R.id.toggle_vibrate, sleep.getVibrate());
		// A stored pattern name means a stored index too; setVibratePattern rebuilds the label
		// from that index and sets vibrateSelectedIdx.
		if (null != sleep.getVibratePattern())
			setVibratePattern(sleep.getVibratePatternIndex());
		LayoutUtil.setToggleButtonInLayout((RelativeLayout) findViewById(R.id.alarm_use_music), R.id.toggle_music, sleep.getMusic());
		if (null != sleep.getMusicRingTone())
			LayoutUtil.setTextInLayout((RelativeLayout) findViewById(R.id.alarm_use_music), R.id.desc, sleep.getMusicRingTone());

		// Sub-rows start enabled or disabled to match the alarm flag, the same rule the alarm
		// toggle applies in onClick.
		LayoutUtil.setEnabledAllInLayout((RelativeLayout) findViewById(R.id.alarm_use_vibrate), sleep.getAlarm(), true);
		LayoutUtil.setEnabledAllInLayout((RelativeLayout) findViewById(R.id.alarm_use_music), sleep.getAlarm(), true);
		LayoutUtil.setEnabledAllInLayout((RelativeLayout) findViewById(R.id.alarm_use_volume), sleep.getAlarm(), true);

		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (null != audio) {
			// The seek bar range comes from the notification stream's maximum, the stream the alarm
			// music plays on.
			maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			LayoutUtil.setSeekBarMaxInLayout((RelativeLayout) findViewById(R.id.alarm_use_volume), maxVolume);
			LayoutUtil.setSeekBarInLayout((RelativeLayout) findViewById(R.id.alarm_use_volume), sleep.getMusicVolume());
		}
		// An empty title leaves the edit field as is; checkInputData fills in a default when
		// saving.
		String title = sleep.getTitle();
		if (null != title && !"".equals(title))
			LayoutUtil.setTextInLayout((RelativeLayout) findViewById(R.id.ququ_title), R.id.edit, title);
	}

	/**
	 * Routes the two buttons and every view inside each row to onClick; a failure is logged and
	 * stops the remaining rows from being wired.
	 */
	private void setListener() {
		try {
			findViewById(R.id.cancel).setOnClickListener(this);
			findViewById(R.id.save).setOnClickListener(this);
			LayoutUtil.setListenerAllInLayout((RelativeLayout) findViewById(R.id.from), this);
			LayoutUtil.setListenerAllInLayout((RelativeLayout) findViewById(R.id.to), this);
			LayoutUtil.setListenerAllInLayout((RelativeLayout) findViewById(R.id.week), this);
			LayoutUtil.setListenerAllInLayout((RelativeLayout) findViewById(R.id.alarm_use), this);
			LayoutUtil.setListenerAllInLayout((RelativeLayout) findViewById(R.id.alarm_use_vibrate), this);
			LayoutUtil.setListenerAllInLayout((RelativeLayout) findViewById(R.id.alarm_use_music), this);
			LayoutUtil.setListenerAllInLayout((RelativeLayout) findViewById(R.id.alarm_use_volume), this);
		} catch (Exception e) {
			Log.e(TAG, "setListener():" + e.toString());
		}
	}

	/**
	 * Only writes when the notification stream differs from currentVolume, with no flags, so no
	 * sound or UI is shown.
	 */
	@SuppressLint("InlinedApi")
	private void recallCurrentVolume() {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (null != audio && audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != currentVolume)
			audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentVolume, 0);
	}

	/**
	 * Commits pattern `which`: turns the vibrate toggle on, sets the label to the prefix, the
	 * 1-based number and the item name (index 2 gives "prefix 3 (name)"), and stores name, index
	 * and flag in the Sleep.
	 */
	private void setVibratePattern(int which) {
		RelativeLayout rv = (RelativeLayout) findViewById(R.id.alarm_use_vibrate);
		LayoutUtil.setToggleButtonInLayout(rv, R.id.toggle_vibrate, true);
		String[] array = context.getResources().getStringArray(R.array.choose_vibrate_item);
		LayoutUtil.setTextInLayout(
				rv,
				R.id.desc,
				(new StringBuilder(getResources().getString(R.string.choose_vibrate_prefix)).append(" ").append(which + 1).append(" (")
						.append(array[which]).append(")")).toString());
		sleep.setVibrate(true);
		sleep.setVibratePattern(array[which]);
		sleep.setVibratePatternIndex(which);
		vibrateSelectedIdx = which;
	}

	/**
	 * Out-of-range indices are ignored; any running pattern is stopped first, and repeat -1 plays
	 * the new one once.
	 */
	private void doVibrate(Vibrator vb, int which) {
		String[] array = context.getResources().getStringArray(R.array.choose_vibrate_item);
		if (which < 0 || which >= array.length)
			return;
		vb.cancel();
		vb.vibrate(Util.makeVibration(array[which]), -1);
	}

	/**
	 * Validates what the views show rather than the Sleep, appending one "- label\n" line per
	 * problem and returning "" when all pass. The three alarm checks form an else-if chain, so at
	 * most one alarm problem is reported.
	 */
	private String checkInputData() {
		String msg = "";
		// The views show this "not yet" text until a value is chosen, so a match means missing
		// input.
		String notyet = getResources().getString(R.string.notyet);
		String status_time_from = LayoutUtil.getTextInLayout((RelativeLayout) findViewById(R.id.from), R.id.time);
		String status_time_to = LayoutUtil.getTextInLayout((RelativeLayout) findViewById(R.id.to), R.id.time);

		if (notyet.equals(status_time_from))
			msg += "- " + getResources().getString(R.string.add_sleep_from) + "\n";
		if (notyet.equals(status_time_to))
			msg += "- " + getResources().getString(R.string.add_sleep_to) + "\n";
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.week);
		boolean week_mon = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_week_mon);
		boolean week_tue = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_week_tue);
		boolean week_wed = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_week_wed);
		boolean week_thu = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_week_thu);
		boolean week_fri = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_week_fri);
		boolean week_sat = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_week_sat);
		boolean week_sun = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_week_sun);
		if (!week_mon && !week_tue && !week_wed && !week_thu && !week_fri && !week_sat && !week_sun)
			msg += "- " + getResources().getString(R.string.add_sleep_week) + "\n";

		boolean use_alarm = LayoutUtil.getToggleButtonInLayout((RelativeLayout) findViewById(R.id.alarm_use), R.id.toggle_alarm);
		boolean use_vibrate = LayoutUtil.getToggleButtonInLayout((RelativeLayout) findViewById(R.id.alarm_use_vibrate), R.id.toggle_vibrate);
		boolean use_music = LayoutUtil.getToggleButtonInLayout((RelativeLayout) findViewById(R.id.alarm_use_music), R.id.toggle_music);
		String ringTone = LayoutUtil.getTextInLayout((RelativeLayout) findViewById(R.id.alarm_use_music), R.id.desc);
		if (notyet.equals(ringTone))
			ringTone = null;
		if (use_alarm && !use_music && !use_vibrate) {
			msg += "- " + getResources().getString(R.string.add_sleep_error_alarm) + "\n";
		} else if (use_alarm && use_vibrate && vibrateSelectedIdx == -1) {
			msg += "- " + getResources().getString(R.string.add_sleep_vibrate_use) + "\n";
		} else if (use_alarm && use_music && (null == ringTone || "".equals(ringTone))) {
			msg += "- " + getResources().getString(R.string.add_sleep_music_use) + "\n";
		}
		String title = LayoutUtil.getTextInLayout((RelativeLayout) findViewById(R.id.ququ_title), R.id.edit);
		if (null == title || "".equals(title)) {
			// An empty title becomes the app title plus one more than the current list size, e.g.
			// with 3 stored sleeps the suffix is 4.
			title = getResources().getString(R.string.app_name_title) + " " + (SleepListHandler.size() + 1);
		}
		sleep.setTitle(title);
		return msg;
	}

	/**
	 * New entries are switched on and appended; edits replace the stored one through
	 * SleepListHandler.set. Scheduling is then redone with doActivate deciding activation.
	 */
	private boolean saveData(boolean doActivate) {
		if (!isEdit) {
			sleep.setOn(true);
			SleepListHandler.add(sleep);
		} else
			SleepListHandler.set(sleep);
		SleepListHandler.updateSchedule(this, doActivate, true);
		if (!doActivate) {
			try {
				// Runs only when activation was declined; any exception from it is ignored, so
				// saving still continues.
				BridgeService.getSelf().checkSleepTimeAndClearWhenSleep();
			} catch (Exception e) {
			}
		}
		PrefsData prefs = PrefsData.getDB(getApplicationContext());
		// The last-visit time is written only while it is still 0, so later saves keep the first
		// value.
		if (0L == prefs.getLong(PrefsData.LAST_VISIT_TIME))
			prefs.setLong(PrefsData.LAST_VISIT_TIME, System.currentTimeMillis());
		// Analytics events: new or edit, then each alarm feature's on/off with its chosen value
		// when on; a failure here is ignored and doesn't undo the save.
		try {
			EasyTracker.getInstance(getApplicationContext()).send(
					MapBuilder.createEvent("ADD_SLEEP", "new_or_edit", ((isEdit) ? "EDIT" : "NEW"), null).build());
			EasyTracker.getInstance(getApplicationContext()).send(
					MapBuilder.createEvent("ADD_SLEEP", "use_alarm", ((sleep.getAlarm()) ? "ON" : "OFF"), null).build());
			EasyTracker.getInstance(getApplicationContext()).send(
					MapBuilder.createEvent("ADD_SLEEP", "use_vibrate", ((sleep.getVibrate()) ? "ON" : "OFF"), null).build());
			if (sleep.getVibrate())
				EasyTracker.getInstance(getApplicationContext()).send(
						MapBuilder.createEvent("ADD_SLEEP", "use_vibrate_value", sleep.getVibratePattern(), null).build());
			EasyTracker.getInstance(getApplicationContext()).send(
					MapBuilder.createEvent("ADD_SLEEP", "use_music", ((sleep.getMusic()) ? "ON" : "OFF"), null).build());
			if (sleep.getMusic())
				EasyTracker.getInstance(getApplicationContext()).send(
						MapBuilder.createEvent("ADD_SLEEP", "use_music_value", sleep.getMusicRingTone(), null).build());
		} catch (Exception e) {
		}
		// Always returns true; both callers ignore the result.
		return true;
	}
}
