/*
 * Runs BridgeService, NotificationService, AccessService and the app's broadcast receivers through
 * Robolectric as the system would drive them. Scenarios cover sleep-on and wake-up alarms, bells
 * and vibration, recording of notifications and calls, call rules, boot and locale broadcasts, and
 * a user changing the ringer. setUp grants notification access, installs the Chat app, registers a
 * fake contacts provider that knows one number, and binds the notification listener. Most tests
 * then store a sleep, create the service and fire its alarm intents. The listener's interruption
 * filter and the notification with id 1 show the outcome.
 */
package com.bradetro.qqsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Vibrator;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import com.bradetro.qqsleep.activity.MainActivity;
import com.bradetro.qqsleep.data.DBManager;
import com.bradetro.qqsleep.data.Message;
import com.bradetro.qqsleep.data.PermitApp;
import com.bradetro.qqsleep.data.PermitAppListHandler;
import com.bradetro.qqsleep.data.PrefsData;
import com.bradetro.qqsleep.data.Sleep;
import com.bradetro.qqsleep.data.SleepListHandler;
import com.bradetro.qqsleep.services.AccessService;
import com.bradetro.qqsleep.services.BridgeService;
import com.bradetro.qqsleep.services.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import java.util.Calendar;
import java.util.List;

/** The services and receivers as Android drives them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	static final String CHAT = "com.example.chat";
	static final String MOM = "01012345678";
	static final String STRANGER = "01099998888";

	/** The contacts provider, holding one contact. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Matches the phone-lookup columns. Only a lookup whose last path segment is the MOM
			// number returns a row; any other number gets an empty cursor, just as an unknown
			// caller would.
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER});
			if (MOM.equals(uri.getLastPathSegment())) {
				cursor.addRow(new Object[] {"Mom", MOM});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	NotificationService listener;
	ServiceController<BridgeService> bridge;
	Sleep night;

	@Before
	public void setUp() {
		AppState.reset();
		AppState.grantNotificationAccess();
		AppState.installApp(CHAT, "Chat");
		// Registered under the contacts authority, so contact lookups made by the app reach this
		// provider.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		// Bound after access is granted, matching the order in which the system binds a listener.
		listener = AppState.bindListener();
	}

	/** Stores a sleep around now, starts the service and fires the sleep-on alarm. */
	void sleepNow() {
		// Running from an hour ago to an hour ahead puts now inside the sleep, so the sleep-on
		// alarm takes effect.
		night = AppState.storeSleep("Night", -60, 60);
		bridge = AppState.startBridge();
		AppState.fire(bridge, BridgeService.INTENT_SLEEPON, night);
	}

	NotificationManager notificationManager() {
		return (NotificationManager) AppState.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void sleepOnSilencesThePhoneAndNotifies() {
		sleepNow();

		assertEquals(BridgeService.STATUS_SLEEPING, BridgeService.getCurrentSleepStatus());
		assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, listener.getInterruptionFilter());
		Notification n = shadowOf(notificationManager()).getNotification(1);
		assertEquals("Sleeping", shadowOf(n).getContentTitle().toString());
	}

	@Test
	public void theAlarmOfADeletedSleepDoesNothing() {
		AppState.storeSleep("Night", -60, 60);
		bridge = AppState.startBridge();
		Intent deleted = new Intent(AppState.app(), BridgeService.class);
		deleted.putExtra(BridgeService.INTENT_TYPE, BridgeService.INTENT_SLEEPON);
		deleted.putExtra(BridgeService.INTENT_VALUE, 999);
		// Id 999 matches no stored sleep, so the intent stands in for the alarm of a sleep that
		// has been deleted.
		bridge.withIntent(deleted).startCommand(0, 1);
		AppState.idleFor(2);

		assertFalse(BridgeService.STATUS_SLEEPING == BridgeService.getCurrentSleepStatus());
	}

	/**
	 * Stores a sleep whose only weekday is the one it began on: yesterday, when it runs past
	 * midnight into today.
	 */
	Sleep storeFromItsStartDay(int fromMinutes, int toMinutes) {
		Sleep sleep = new Sleep("Night", AppState.hhmm(fromMinutes), AppState.hhmm(toMinutes), true);
		Calendar start = Calendar.getInstance();
		// The stored times have no padding, so comparing them as numbers compares the clock times.
		// Example at 14:30: from is 1432 and to is 1431. from is larger, so the sleep crosses
		// midnight and began yesterday.
		if (Integer.parseInt(sleep.getSleepFrom()) > Integer.parseInt(sleep.getSleepTo())) {
			start.add(Calendar.DATE, -1);
		}
		sleep.setWeek(false, false, false, false, false, false, false);
		// Maps Calendar's Sunday=1 through Saturday=7 to an index: Monday gives (2+5)%7=0,
		// Saturday gives 5, and Sunday gives 6.
		sleep.setWeek(true, (start.get(Calendar.DAY_OF_WEEK) + 5) % 7);
		DBManager.init(AppState.app());
		DBManager.getInstance().addSleep(sleep);
		return sleep;
	}

	@Test
	public void aSleepSetForLastNightStillSilencesAfterMidnight() {
		// it began yesterday two minutes after this time of day and ends in a minute
		Sleep night = storeFromItsStartDay(2, 1);
		bridge = AppState.startBridge();
		// Six seconds of idling give the service's delayed startup check time to run and show its
		// toast.
		AppState.idleFor(6);
		assertEquals("The sleep starts now.", AppState.lastToast());

		AppState.fire(bridge, BridgeService.INTENT_SLEEPON, night);
		assertEquals(BridgeService.STATUS_SLEEPING, BridgeService.getCurrentSleepStatus());
	}

	@Test
	public void aSleepSetForLastNightWakesUpThisMorning() {
		// From one minute ahead to now: it began yesterday and ends at this minute, so its wake-up
		// alarm is due today.
		Sleep night = storeFromItsStartDay(1, 0);
		bridge = AppState.startBridge();
		wakeUp(night);

		assertEquals(BridgeService.STATUS_NORMAL, BridgeService.getCurrentSleepStatus());
		assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, listener.getInterruptionFilter());
	}

	/**
	 * Stores a later sleep whose alarm rings a one-second bell, or else vibrates "ㆍ－ ㆍ－", and
	 * starts the service.
	 */
	Sleep storeNap(boolean bell) {
		String tone = "content://media/internal/audio/media/7";
		// Gives the tone a 1000 ms length and no preparation delay, so each play of the bell lasts
		// one second on the shadow player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Two to three hours ahead, so starting the service does not put the phone to sleep before
		// the alarm is fired by hand.
		Sleep nap = new Sleep("Nap", AppState.hhmm(120), AppState.hhmm(180), true);
		nap.setAlarm(true);
		if (bell) {
			nap.setMusic(true, "Bell", 5);
			nap.setMusicRingToneUri(tone);
		} else {
			nap.setVibrate(true, 1, "\u318d\uff0d \u318d\uff0d");
		}
		DBManager.init(AppState.app());
		DBManager.getInstance().addSleep(nap);
		bridge = AppState.startBridge();
		return nap;
	}

	/** Fires the wake-up alarm while asleep since an earlier sleep-on. */
	void wakeUp(Sleep nap) {
		// Sets the state a sleep-on would have left without firing it, so only the wake-up path
		// runs.
		BridgeService.setCurrentSleepStatus(BridgeService.STATUS_SLEEPING);
		listener.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
		// Start id 2 matches the wake-up type, as fire() does for other alarms.
		bridge.withIntent(AppState.alarmIntent(BridgeService.INTENT_WAKEUP, nap.getId())).startCommand(0, 2);
		AppState.settle();
	}

	static MediaPlayer alarmPlayer() throws Exception {
		// mediaPlayer is a private static field, read by reflection; the test expects it to be
		// null once the bell has finished.
		Field player = BridgeService.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		return (MediaPlayer) player.get(null);
	}

	@Test
	public void wakeUpRestoresThePhoneNotifiesAndRingsTheAlarm() throws Exception {
		wakeUp(storeNap(true));

		assertEquals(BridgeService.STATUS_NORMAL, BridgeService.getCurrentSleepStatus());
		assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, listener.getInterruptionFilter());
		AudioManager audio = (AudioManager) AppState.app().getSystemService(Context.AUDIO_SERVICE);
		// The volume passed to setMusic is the value the notification stream is expected to hold
		// after waking.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertTrue(alarmPlayer().isPlaying());
		Notification n = shadowOf(notificationManager()).getNotification(1);
		assertEquals("Good morning", shadowOf(n).getContentTitle().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("WAKEUP", open.getStringExtra("ACTION"));
	}

	@Test
	public void everyWakeUpAlarmPlaysTheBellFiveTimes() throws Exception {
		Sleep nap = storeNap(true);
		wakeUp(nap);
		// With one-second plays, four more seconds into the bell the fifth play is still running;
		// one second later all plays are done and the player has been released.
		AppState.idleFor(4);
		assertTrue("the 5th play is still on", alarmPlayer().isPlaying());
		AppState.idleFor(1);
		assertNull(alarmPlayer());

		// The second wake-up must create a new player, because the first one was released.
		wakeUp(nap);
		AppState.idleFor(1);
		assertTrue("the next alarm plays again", alarmPlayer().isPlaying());
	}

	@Test
	public void withNoToneChosenOrNoBluetoothTheDefaultRingtoneRings() throws Exception {
		// Registers the default ringtone URI with the shadow player, so the fallback has media to
		// play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("content://settings/system/ringtone"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Sleep nap = storeNap(true);
		// Clearing the tone and saving it to the database makes the service fall back to the
		// default ringtone on wake-up.
		nap.setMusicRingToneUri(null);
		DBManager.getInstance().updateSleep(nap);
		wakeUp(nap);

		assertTrue(alarmPlayer().isPlaying());
	}

	@Test
	public void aVibrationAlarmVibratesTheWakeUpPattern() {
		wakeUp(storeNap(false));

		Vibrator vibrator = (Vibrator) AppState.app().getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(100, shadowOf(vibrator).getPattern()[1]);
	}

	@Test
	public void notificationsDuringASleepAreRecorded() {
		sleepNow();

		// The first of three routes: a notification posted to the listener, with the sender and
		// text in its ticker.
		listener.onNotificationPosted(AppState.posted(CHAT, "Kim: see you at 7"));
		AppState.settle();
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setClassName("android.app.Notification");
		// This package is not installed; the test expects the event to be recorded anyway.
		event.setPackageName("com.example.mail");
		event.getText().add("Lee: report");
		AccessService access = Robolectric.buildService(AccessService.class).create().get();
		access.onAccessibilityEvent(event);
		// a notification with no title, whose text comes from its extras
		AccessibilityEvent untitled = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		untitled.setClassName("android.app.Notification");
		untitled.setPackageName("com.example.mail");
		// The last route: an event with no text, where the content comes from the attached
		// notification's content text.
		untitled.setParcelableData(new Notification.Builder(AppState.app(), "mail").setContentText("3 new").build());
		access.onAccessibilityEvent(untitled);

		// Expected in arrival order: listener, accessibility text, then the notification extras.
		List<Message> all = AppState.messages();
		assertEquals(3, all.size());
		Message chat = all.get(0);
		assertEquals(CHAT, chat.getAppPackageName());
		assertEquals("Chat", chat.getAppName());
		assertEquals("Kim", chat.getMsgFrom());
		assertEquals("see you at 7", chat.getMsgContent());
		assertEquals(night.getId(), chat.getSleep().getId());
		assertEquals("Lee", all.get(1).getMsgFrom());
		assertEquals("3 new", all.get(2).getMsgContent());
		// The sender of the untitled message must not be built from a missing title.
		assertFalse(all.get(2).getMsgFrom().contains("null"));
	}

	@Test
	public void anAlertWhileMusicPlaysReturnsToSilence() {
		sleepNow();
		// App alarms are allowed and Chat has alerting on, so its notification should briefly lift
		// the silence.
		AppState.prefs().setBoolean(PrefsData.CHECKBOX_APP_PERMIT_ALARM, true);
		PermitAppListHandler.add(new PermitApp("Chat", CHAT, true, true));
		AudioManager audio = (AudioManager) AppState.app().getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).setIsMusicActive(true);

		listener.onNotificationPosted(AppState.posted(CHAT, "Kim: wake up"));
		AppState.settle();
		assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, listener.getInterruptionFilter());
		// Three seconds later the service has put the filter back to NONE, the sleeping state.
		AppState.idleFor(3);
		assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, listener.getInterruptionFilter());
	}

	Intent phoneState(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		return intent;
	}

	/** A new call, past the receiver's and the service's repeat windows. */
	void ring(String number) {
		// Both repeat timers are cleared, so back-to-back rings in a test count as separate calls.
		AppState.set(AppState.load("com.bradetro.qqsleep.receivers.CallReceiver"), "lastCallTime", 0L);
		AppState.set(BridgeService.class, "lastCallTime", 0L);
		AppState.app().sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, number));
		AppState.settle();
	}

	@Test
	public void callsAreRecordedAndOnlyContactsRing() {
		sleepNow();

		ring(STRANGER);
		// An unknown number is recorded but does not lift the silence.
		assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, listener.getInterruptionFilter());
		ring(MOM);
		assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, listener.getInterruptionFilter());
		// The receiver's timer is cleared again, so the idle broadcast is not ignored as a repeat.
		AppState.set(AppState.load("com.bradetro.qqsleep.receivers.CallReceiver"), "lastCallTime", 0L);
		AppState.app().sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, ""));
		AppState.settle();
		// When the call ends, the phone goes back to silence.
		assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, listener.getInterruptionFilter());

		List<Message> calls = AppState.messages();
		assertEquals(2, calls.size());
		assertEquals(Message.TYPE_PHONE_CALL, calls.get(0).getType());
		// A caller who is not a contact is recorded under the number. A contact is recorded under
		// the name found in the fake contacts provider, with the phone package as its app.
		assertEquals(STRANGER, calls.get(0).getMsgFrom());
		assertEquals("Mom", calls.get(1).getMsgFrom());
		assertEquals("com.android.phone", calls.get(1).getAppPackageName());
	}

	@Test
	public void callWakeRulesFollowTheSettings() {
		sleepNow();
		PrefsData prefs = AppState.prefs();

		// With contact-only off, any caller lifts the silence, even a stranger.
		prefs.setBoolean(PrefsData.CHECKBOX_PERMIT_CONTACT, false);
		ring(STRANGER);
		assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, listener.getInterruptionFilter());

		// Puts the filter back to NONE by hand, so the next check starts from silence.
		listener.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
		prefs.setBoolean(PrefsData.CHECKBOX_PERMIT_CONTACT, true);
		// With phone priority off, even a contact's call leaves the phone silent.
		prefs.setBoolean(PrefsData.CHECKBOX_PHONE_PRIORITY, false);
		ring(MOM);
		assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, listener.getInterruptionFilter());
	}

	@Test
	public void bootStartsTheServiceAndLocaleChangeRenamesMonitoring() {
		// The boot broadcast should start BridgeService.
		AppState.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppState.settle();
		Intent started = shadowOf(AppState.app()).getNextStartedService();
		assertEquals(BridgeService.class.getName(), started.getComponent().getClassName());

		// Loads the handler's list first, so the monitoring sleep exists and can be renamed.
		SleepListHandler.loadData(AppState.app());
		Sleep monitoring = SleepListHandler.getSleep4Monitoring();
		monitoring.setTitle("Surveillance");
		SleepListHandler.updateSleep4Monitoring(monitoring);
		AppState.app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		AppState.settle();
		// After a locale change, the stored monitoring sleep's title is reset to the current
		// locale's name for it.
		assertEquals("Monitoring", DBManager.getInstance().getSleepMonitoring().getTitle());
	}

	@Test
	public void aRingerChangeByTheUserEndsTheSleepWithAToast() {
		sleepNow();
		Intent ringerChanged = new Intent("android.media.RINGER_MODE_CHANGED");
		// the broadcast that the service's own silencing produces is skipped
		AppState.app().sendBroadcast(ringerChanged);
		AppState.settle();
		assertEquals(BridgeService.STATUS_SLEEPING, BridgeService.getCurrentSleepStatus());

		// the user changes the sound mode later on
		AppState.set(BridgeService.class, "ringChangedTime", System.currentTimeMillis() - 60000L);
		AppState.app().sendBroadcast(ringerChanged);
		AppState.settle();
		assertEquals(BridgeService.STATUS_NORMAL, BridgeService.getCurrentSleepStatus());
		assertEquals("The sleep ended: the sound mode was changed.", AppState.lastToast());
		// Ending the sleep also cancels the sleeping notification with id 1.
		assertNull(shadowOf(notificationManager()).getNotification(1));
	}
}
