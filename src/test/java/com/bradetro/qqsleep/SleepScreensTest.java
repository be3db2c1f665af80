/*
 * Exercises the sleep list on MainActivity's MainFragment and the add/edit screen
 * AddSleepActivity: adding, the missing-field message, overlap warnings, editing, deleting,
 * switching sleeps off and on, and volume restore. Tests seed sleeps with AppState.storeSleep or
 * DBManager.addSleep and grant notification access. They then start MainActivity and follow each
 * started intent by building AddSleepActivity from it in openAddSleep. Results are read back from
 * DBManager, SleepListHandler, the latest toast or alert dialog, BridgeService status and the
 * shadow AlarmManager. Helpers that need row views measure and lay out the list first.
 */
package com.bradetro.qqsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradetro.qqsleep.activity.AddSleepActivity;
import com.bradetro.qqsleep.activity.MainActivity;
import com.bradetro.qqsleep.data.DBManager;
import com.bradetro.qqsleep.data.Sleep;
import com.bradetro.qqsleep.data.SleepListHandler;
import com.bradetro.qqsleep.fragment.MainFragment;
import com.bradetro.qqsleep.services.BridgeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Adding, editing, deleting and switching sleeps on the Main tab. */
@RunWith(RobolectricTestRunner.class)
public class SleepScreensTest {
	@Before
	public void setUp() {
		// Only a reset here; no apps are installed and no bridge is started unless a test does so
		// itself.
		AppState.reset();
	}

	/**
	 * Built without an intent, so MainActivity sees no launch extras.
	 */
	static MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppState.settle();
		return main;
	}

	/**
	 * Finds the first MainFragment among the attached fragments and lays its list out at 480x800
	 * on every call, so getChildAt returns fresh rows. It throws AssertionError if no MainFragment
	 * is attached.
	 */
	static ListView mainList(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof MainFragment) {
				ListView list = ((MainFragment) f).getListView();
				list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 480, 800);
				return list;
			}
		}
		throw new AssertionError("no main fragment");
	}

	/**
	 * Returns the alarm view inside the visible row at that position. Tests click it to edit and
	 * long-click it for the menu.
	 */
	static View row(MainActivity main, int position) {
		return mainList(main).getChildAt(position).findViewById(R.id.alarm);
	}

	/**
	 * Consumes the next started intent and builds AddSleepActivity from that same intent, so
	 * extras such as the edit flag reach the screen.
	 */
	static AddSleepActivity openAddSleep(MainActivity main) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AddSleepActivity.class.getName(), intent.getComponent().getClassName());
		AddSleepActivity add = Robolectric.buildActivity(AddSleepActivity.class, intent).setup().get();
		AppState.settle();
		return add;
	}

	/** Picks a time in the row's time picker as the user does. */
	static void pickTime(AddSleepActivity add, int buttonId, int minutesFromNow) {
		// The picker time is now plus the offset, and only hour and minute are kept. For example,
		// -60 at 00:20 gives 23:20, and the date is dropped.
		add.findViewById(buttonId).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutesFromNow);
		picker.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppState.idleFor(1);
	}

	/**
	 * Reads the message of the most recent alert dialog; this fails if no alert dialog has been
	 * shown.
	 */
	static String errorText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void addASleep() {
		MainActivity main = startMain();
		main.findViewById(R.id.main_add_item).performClick();
		// Without notification access, the add button only shows a toast and starts no screen.
		assertEquals("Allow notification access first.", AppState.lastToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		AppState.grantNotificationAccess();
		main.findViewById(R.id.main_add_item).performClick();
		AddSleepActivity add = openAddSleep(main);
		// A window from an hour ago to an hour ahead contains the current time, which is why
		// saving offers to start the sleep at once.
		pickTime(add, R.id.open_timepicker_from, -60);
		pickTime(add, R.id.open_timepicker_to, 60);
		((EditText) add.findViewById(R.id.edit)).setText("Night");
		add.findViewById(R.id.save).performClick();
		// inside its window: the user is offered to start it now
		AlertDialog activate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("It is sleep time now. Start the sleep now?", shadowOf(activate).getMessage().toString());
		activate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppState.settle();
		assertTrue(add.isFinishing());
		assertEquals("The sleep is saved.", AppState.lastToast());
		// The start toast appears only after idling six more, later than the save toast.
		AppState.idleFor(6);
		assertEquals("The sleep starts now.", AppState.lastToast());

		Sleep saved = DBManager.getInstance().getSleepAllList().get(0);
		assertEquals("Night", saved.getTitle());
		// hhmm(-60) matches the picker value while the clock stays in the same minute as pickTime.
		assertEquals(AppState.hhmm(-60), saved.getSleepFrom());
		AppState.alarmIntent(BridgeService.INTENT_SLEEPON, saved.getId());
		AppState.alarmIntent(BridgeService.INTENT_WAKEUP, saved.getId());
	}

	@Test
	public void saveListsWhatIsMissingAndWarnsOfOverlap() {
		// The second sleep has alarm and vibrate on but no vibration pattern. The edit at the end
		// of this test opens it and reports only the pattern.
		AppState.storeSleep("Night", 120, 240);
		Sleep noPattern = AppState.storeSleep("Buzz", 300, 360);
		noPattern.setAlarm(true);
		noPattern.setVibrate(true);
		DBManager.getInstance().updateSleep(noPattern);
		AppState.grantNotificationAccess();
		MainActivity main = startMain();

		main.findViewById(R.id.main_add_item).performClick();
		AddSleepActivity add = openAddSleep(main);
		// Clicking all seven day toggles leaves no day chosen, as the message below lists "Days of
		// the week", so the screen starts with every day on.
		for (int id : new int[] {R.id.toggle_week_mon, R.id.toggle_week_tue, R.id.toggle_week_wed, R.id.toggle_week_thu,
				R.id.toggle_week_fri, R.id.toggle_week_sat, R.id.toggle_week_sun}) {
			add.findViewById(id).performClick();
		}
		// Alarm on with neither vibration nor ringtone adds the last line. Unpicked times add the
		// first two lines.
		add.findViewById(R.id.toggle_alarm).performClick();
		add.findViewById(R.id.save).performClick();
		assertEquals("- Sleep from\n- Wake up at\n- Days of the week\n- Choose vibration or a ringtone for the alarm\n", errorText());

		// With music on but no ringtone chosen, the message ends with the ringtone line instead.
		add.findViewById(R.id.toggle_music).performClick();
		add.findViewById(R.id.save).performClick();
		assertTrue(errorText().endsWith("- Choose a ringtone\n"));

		// Friday is turned back on and both alarm and music are turned off. A window 180 to 200
		// minutes ahead falls inside the stored 120 to 240 sleep, so save warns of the overlap and
		// still stores a third sleep.
		add.findViewById(R.id.toggle_week_fri).performClick();
		add.findViewById(R.id.toggle_music).performClick();
		add.findViewById(R.id.toggle_alarm).performClick();
		pickTime(add, R.id.open_timepicker_from, 180);
		pickTime(add, R.id.open_timepicker_to, 200);
		add.findViewById(R.id.save).performClick();
		AppState.settle();
		assertEquals("This sleep overlaps another sleep.\nThe sleep is saved.", AppState.lastToast());
		assertEquals(3, DBManager.getInstance().getSleepAllList().size());

		// Lays the list out again because the list changed. The message asserted next shows that
		// row 1 opens the sleep without a vibration pattern.
		mainList(main);
		row(main, 1).performClick();
		AddSleepActivity edit = openAddSleep(main);
		edit.findViewById(R.id.save).performClick();
		assertEquals("- Choose a vibration pattern\n", errorText());
	}

	@Test
	public void editASleep() {
		AppState.storeSleep("Night", 120, 240);
		AppState.grantNotificationAccess();
		MainActivity main = startMain();

		// A row click opens AddSleepActivity in edit mode, with the title and name filled in.
		row(main, 0).performClick();
		AddSleepActivity edit = openAddSleep(main);
		assertEquals("Edit the sleep", edit.getSupportActionBar().getTitle().toString());
		assertEquals("Night", ((TextView) edit.findViewById(R.id.edit)).getText().toString());
		((EditText) edit.findViewById(R.id.edit)).setText("Late night");
		edit.findViewById(R.id.save).performClick();
		AppState.settle();
		assertEquals("The changes are saved.", AppState.lastToast());
		assertEquals("Late night", DBManager.getInstance().getSleepAllList().get(0).getTitle());
		// An edit replaces the stored sleep instead of adding one, so the handler still holds one
		// sleep.
		assertEquals(1, SleepListHandler.size());

		// Menu item 0 starts the same screen with INTENT_IS_EDIT set to true.
		row(main, 0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra(AddSleepActivity.INTENT_IS_EDIT, false));
	}

	@Test
	public void leavingTheSleepScreenPutsTheVolumeBack() {
		// Volume 3 is the starting level on the notification stream. Moving the seek bar to 6 sets
		// that stream, and leaving with back sets it to 3 again.
		AudioManager audio = (AudioManager) AppState.app().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
		AppState.grantNotificationAccess();
		MainActivity main = startMain();
		main.findViewById(R.id.main_add_item).performClick();
		AddSleepActivity add = openAddSleep(main);

		// the seek bar plays the chosen level on the notification stream
		((SeekBar) add.findViewById(R.id.alarm_use_volume).findViewById(R.id.seekbar)).setProgress(6);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		add.onBackPressed();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}

	@Test
	public void deleteASleep() throws Exception {
		// The first sleep is stored through AppState and the second is added straight to
		// DBManager. The bridge is started and given the first sleep's sleep-on intent before
		// MainActivity opens.
		Sleep night = AppState.storeSleep("Night", 120, 240);
		Sleep nap = new Sleep("Nap", AppState.hhmm(300), AppState.hhmm(360), false);
		DBManager.getInstance().addSleep(nap);
		AppState.grantNotificationAccess();
		AppState.startBridge();
		AppState.alarmIntent(BridgeService.INTENT_SLEEPON, night.getId());
		MainActivity main = startMain();

		row(main, 0).performLongClick();
		// Menu item 1 asks for confirmation before deleting row 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete it?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppState.settle();

		assertEquals("Deleted.", AppState.lastToast());
		assertEquals(1, SleepListHandler.size());
		assertEquals("Nap", DBManager.getInstance().getSleepAllList().get(0).getTitle());
		// the row that moved up draws the week of its own sleep
		Field weekGrid = MainFragment.class.getDeclaredField("weekGrid");
		weekGrid.setAccessible(true);
		// Assumes fragment 0 is the MainFragment.
		MainFragment fragment = (MainFragment) main.getSupportFragmentManager().getFragments().get(0);
		byte[] drawn = ((List<byte[]>) weekGrid.get(fragment)).get(0);
		// After the delete, row 0 shows the nap, and its drawn week must equal the byte array
		// computed for the sleep now at index 0.
		assertTrue(Arrays.equals(SleepListHandler.getDurationByteArray(SleepListHandler.get(0)), drawn));
		// Deleting leaves no alarm scheduled in the shadow AlarmManager.
		assertEquals(0, shadowOf((android.app.AlarmManager) main.getSystemService(MainActivity.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	@Test
	public void switchASleepOffAndOn() {
		// Both sleeps span the current time (-60 to 60 and -30 to 30 minutes), so they overlap.
		// The bridge is given the first sleep's sleep-on intent so it is running when the test
		// starts.
		Sleep night = AppState.storeSleep("Night", -60, 60);
		DBManager.getInstance().addSleep(new Sleep("Nap", AppState.hhmm(-30), AppState.hhmm(30), false));
		AppState.grantNotificationAccess();
		AppState.bindListener();
		ServiceController<BridgeService> bridge = AppState.startBridge();
		AppState.fire(bridge, BridgeService.INTENT_SLEEPON, night);
		MainActivity main = startMain();

		// Switching off a running sleep returns BridgeService to STATUS_NORMAL, shows the ended
		// toast and leaves no alarm scheduled.
		row(main, 0).findViewById(R.id.onoff).performClick();
		AppState.settle();
		assertFalse(DBManager.getInstance().getSleep(night.getId()).getOn());
		assertEquals(BridgeService.STATUS_NORMAL, BridgeService.getCurrentSleepStatus());
		assertEquals("The sleep ended: its time was changed.", AppState.lastToast());
		assertEquals(0, shadowOf((android.app.AlarmManager) main.getSystemService(MainActivity.ALARM_SERVICE)).getScheduledAlarms().size());

		// Switching back on inside its window asks to start the sleep now.
		row(main, 0).findViewById(R.id.onoff).performClick();
		AppState.settle();
		assertTrue(DBManager.getInstance().getSleep(night.getId()).getOn());
		assertEquals("It is sleep time now. Start the sleep now?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		AppState.alarmIntent(BridgeService.INTENT_WAKEUP, night.getId());

		// Switching row 1 on reports the overlap with the other sleep.
		row(main, 1).findViewById(R.id.onoff).performClick();
		AppState.settle();
		assertEquals("This sleep overlaps another sleep.", AppState.lastToast());
	}
}
