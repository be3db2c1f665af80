/*
 * Helpers shared by the Robolectric tests. reset() clears the app's static state. settle() and
 * idleFor() drive the main looper and wait for the app's worker threads. The other helpers build a
 * scenario (stored sleeps, installed apps, granted notification access, created services, posted
 * notifications) or read its outcome (scheduled alarm intents, stored messages, the last toast).
 * alarmIntent settles first, so it can be called straight after a sleep is stored and the service
 * started. Every reflective failure is rethrown as an AssertionError, so a renamed field or class
 * fails the test at once.
 */
package com.bradetro.qqsleep;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bradetro.qqsleep.data.DBManager;
import com.bradetro.qqsleep.data.Message;
import com.bradetro.qqsleep.data.PrefsData;
import com.bradetro.qqsleep.data.Sleep;
import com.bradetro.qqsleep.services.BridgeService;
import com.bradetro.qqsleep.services.NotificationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/**
 * Test helpers. The app keeps its lists, database handle and service state in static fields, which
 * outlive a Robolectric test: reset() puts them back to a fresh process's values.
 */
public final class AppState {
	private AppState() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void reset() {
		// Nulls every static object field of the four list handlers, so their next use starts
		// empty. Primitive and String fields are left alone, because storing null into a primitive
		// field throws.
		for (String name : new String[] {"SleepListHandler", "MessageListHandler", "PermitAppListHandler", "PermitFromListHandler"}) {
			Class<?> c = load("com.bradetro.qqsleep.data." + name);
			for (Field f : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive() && !f.getType().equals(String.class)) {
					set(c, f.getName(), null);
				}
			}
		}
		set(load("com.bradetro.qqsleep.data.MessageListHandler"), "totalCount", -1);
		set(DBManager.class, "instance", null);
		set(PrefsData.class, "prefs", null);
		set(BridgeService.class, "self", null);
		set(BridgeService.class, "prefs", null);
		set(BridgeService.class, "started", false);
		set(BridgeService.class, "currentSleepStatus", BridgeService.STATUS_NOT_READY);
		set(BridgeService.class, "prevRingMode", -1);
		set(BridgeService.class, "ringChangeIgnore", false);
		set(BridgeService.class, "ringChangedTime", 0L);
		set(BridgeService.class, "lastCallTime", 0L);
		set(BridgeService.class, "prevInterruptionFilter", NotificationManager.INTERRUPTION_FILTER_ALL);
		set(BridgeService.class, "clearWhenSleepByDataChange", false);
		set(BridgeService.class, "vibrator", null);
		set(BridgeService.class, "mediaPlayer", null);
		// Clearing prevMessage and putTime means the first message saved in a test is never taken
		// as a repeat of one saved in an earlier test.
		Class<?> access = load("com.bradetro.qqsleep.services.AccessService");
		set(access, "prefs", null);
		set(access, "prevMessage", "");
		set(access, "putTime", 0L);
		set(NotificationService.class, "self", null);
		set(load("com.bradetro.qqsleep.receivers.CallReceiver"), "lastCallTime", 0L);
		set(load("com.bradetro.qqsleep.receivers.CallReceiver"), "prevCallNumber", null);
		set(load("com.bradetro.qqsleep.utils.Util"), "debug", -1);
	}

	/**
	 * Loads by name and turns a missing class into an AssertionError, so callers need no checked
	 * exception.
	 */
	static Class<?> load(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Works on static fields only, since the target object is null. setAccessible opens private
	 * fields. Boxed values such as 0L or false are unboxed into primitive fields.
	 */
	public static void set(Class<?> c, String field, Object value) {
		try {
			Field f = c.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the app's worker threads have finished and posted back. */
	public static void settle() {
		// At most 250 rounds of 20 ms, roughly 5 s, after which it returns anyway. The first six
		// rounds always run, so that work posted by one idle pass can start its threads before an
		// empty thread list is taken to mean finished.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (i >= 5 && !appThreadRunning()) {
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more pass handles whatever a thread posted back just before it ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean appThreadRunning() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only threads whose own class lies in the app's package count. These are Thread
			// subclasses the app declares; a plain java.lang.Thread running an app Runnable is not
			// detected.
			if (t.isAlive() && t.getClass().getName().startsWith("com.bradetro")) {
				return true;
			}
		}
		return false;
	}

	public static void idleFor(int seconds) {
		// Moves the looper's clock forward and runs everything due within that span, such as
		// delayed posts. settle() then waits for any threads those posts started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		settle();
	}

	/** HHMM of now plus the given minutes, in the form AddSleepActivity stores. */
	public static String hhmm(int minutesFromNow) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutesFromNow);
		// No zero padding: 9:05 gives "905", and 23:50 plus 20 minutes wraps to 0:10 and gives
		// "10".
		return Integer.toString(c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE));
	}

	/** Stores a sleep, every weekday on, as a saved AddSleepActivity leaves it in the database. */
	public static Sleep storeSleep(String title, int fromMinutes, int toMinutes) {
		// Called each time because reset() nulls DBManager's instance, and getInstance needs an
		// initialised manager.
		DBManager.init(app());
		Sleep sleep = new Sleep(title, hhmm(fromMinutes), hhmm(toMinutes), true);
		DBManager.getInstance().addSleep(sleep);
		return sleep;
	}

	public static PrefsData prefs() {
		return PrefsData.getDB(app());
	}

	/** Grants notification access as the user does in the system settings. */
	public static void grantNotificationAccess() {
		// The value is the listener's component as package/class, the form the system settings
		// hold for granted listeners.
		Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
				app().getPackageName() + "/" + NotificationService.class.getName());
	}

	public static ServiceController<BridgeService> startBridge() {
		// Only create() is run, not a start command, so the service begins as it does when the app
		// first launches it.
		ServiceController<BridgeService> bridge = Robolectric.buildService(BridgeService.class).create();
		settle();
		return bridge;
	}

	/** The notification listener as the system binds it once access is granted. */
	public static NotificationService bindListener() {
		NotificationService listener = Robolectric.buildService(NotificationService.class).create().bind().get();
		// Starts the shadow's filter at ALL, so tests can see the service switch it to NONE and
		// back.
		listener.requestInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
		return listener;
	}

	/** The intent of the sleep-on (1) or wake-up (2) alarm that SleepListHandler set for a sleep. */
	public static Intent alarmIntent(int type, int sleepId) {
		settle();
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
			// The saved intent is the one wrapped in the alarm's PendingIntent. The defaults 0 and
			// -1 keep an intent that lacks either extra from matching.
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getIntExtra(BridgeService.INTENT_TYPE, 0) == type
					&& intent.getIntExtra(BridgeService.INTENT_VALUE, -1) == sleepId) {
				return intent;
			}
		}
		throw new AssertionError("no alarm of type " + type + " for sleep " + sleepId);
	}

	/** Fires the sleep's sleep-on or wake-up alarm at the running service, as AlarmManager does. */
	public static void fire(ServiceController<BridgeService> bridge, int type, Sleep sleep) {
		// The start id is set to the alarm type. The two seconds of idling let the service's
		// delayed work run.
		bridge.withIntent(alarmIntent(type, sleep.getId())).startCommand(0, type);
		idleFor(2);
	}

	/** Installs an app with a label, an icon and the permissions it asks for. */
	public static void installApp(String pkg, String label, String... permissions) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// With no permissions given, varargs makes this an empty array.
		info.requestedPermissions = permissions;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app().getPackageManager()).installPackage(info);
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		// OR-ing in 0xff000000 makes the colour fully opaque and takes the RGB from the package's
		// hash: a hash of 0x00123456 gives 0xff123456.
		icon.eraseColor(0xff000000 | pkg.hashCode());
		shadowOf(app().getPackageManager()).setApplicationIcon(pkg, new BitmapDrawable(app().getResources(), icon));
	}

	public static StatusBarNotification posted(String pkg, String ticker) {
		Notification n = new Notification();
		n.tickerText = ticker;
		// Arguments: package, op package, id 1, no tag, uid 0, initial pid 0, the notification,
		// the current user, no group key, and a post time of now. Only the ticker text carries
		// content.
		return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
	}

	public static List<Message> messages() {
		return DBManager.getInstance().getMessageAllList();
	}

	/** The text of the latest QQToast shown. */
	public static String lastToast() {
		// Null means no toast has been shown since the shadow was last reset.
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		View view = toast.getView();
		// Reads the TextView with id text from the toast's custom view.
		return ((TextView) view.findViewById(R.id.text)).getText().toString();
	}
}
