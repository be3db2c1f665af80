/*
 * Keeps an in-memory static list of Sleep schedules mirrored in DBManager, and turns each enabled
 * schedule into two daily repeating AlarmManager alarms that start BridgeService: a sleep-on alarm
 * at the start time and a wake-up alarm at the end time. loadData must run first, because it sets
 * up the database, makes sure the all-day monitoring entry exists and fills the list that the list
 * methods read. add, set and delete change the list and the database together, keeping each
 * entry's index equal to its list position. updateSchedule sets or clears both alarms for every
 * entry on worker threads. After a delay it can also start sleep-on at once when now already falls
 * inside an active window, using checkTodayTimeInDuration and checkTodayInWeekOn.
 */
package com.bradetro.qqsleep.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.bradetro.qqsleep.R;
import com.bradetro.qqsleep.services.BridgeService;
import com.bradetro.qqsleep.utils.QQToast;
import com.bradetro.qqsleep.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SleepListHandler {

	protected static String TAG = SleepListHandler.class.getSimpleName();
	
	/**
	 * Cached copy of all schedules from the database; null until loadData runs, and never reset to
	 * null afterwards.
	 */
	static List<Sleep> aList = null;
	static Sleep tempSleep = null;
	/**
	 * When this is null, loadData initialises DBManager and fetches the instance again.
	 */
	static DBManager db = DBManager.getInstance();
	/**
	 * The single monitoring schedule, read back from the database by checkSleep4Monitoring and
	 * updateSleep4Monitoring.
	 */
	static Sleep sleep4mon = null;
	
	/**
	 * Loads only once: later calls return the cached size without rereading the database. The
	 * monitoring entry is ensured before the list is read, so a newly created one is already
	 * stored when getSleepAllList runs.
	 */
	public static int loadData (Context ctx) {
		
		if (db == null) {
			DBManager.init (ctx);
			db = DBManager.getInstance();
		}
		
		if (aList == null) {
			checkSleep4Monitoring(ctx);
			aList = db.getSleepAllList();
			// A null result from the database is treated as no rows, so the list is non-null from
			// here on.
			if (aList == null) {
				aList = new ArrayList<Sleep>();
			}
		}
				
		return aList.size();
	}
	
	/**
	 * Creates the monitoring entry when none is stored, spanning 0000 to 2400 on all seven days,
	 * then reads it back so the held object is the stored one rather than the unsaved instance.
	 */
	private static void checkSleep4Monitoring (Context ctx) {
		sleep4mon = db.getSleepMonitoring();
		if (sleep4mon == null) {
			sleep4mon = new Sleep (ctx.getResources().getString(R.string.monitoring_sleep_class_name), "0000", "2400", true);	//00:00 -> 24:00 
			sleep4mon.setWeek(true, true, true, true, true, true, true);	//MON~SUN
			sleep4mon.setMonitoring(true);
			db.addSleep (sleep4mon);
			sleep4mon = db.getSleepMonitoring();
		}
	}
	
	public static Sleep getSleep4Monitoring () {
		return sleep4mon;
	}
	
	/**
	 * Writes the change, then reloads the cached monitoring entry from the database.
	 */
	public static void updateSleep4Monitoring (Sleep sleep) {
		db.updateSleep(sleep);
		sleep4mon = db.getSleepMonitoring();
	}
	
	/**
	 * A new entry takes the current size as its index, so with three entries it gets index 3 and
	 * sits at position 3. Returns the new size, or 0 when loadData has not run.
	 */
	public static int add (Sleep sleep) {
		if (db != null && aList != null) {
			sleep.setIndex(aList.size());
			aList.add (sleep);
			db.addSleep (sleep);
			return aList.size();
		} else {
			return 0;
		}
	}
	
	/**
	 * Replaces by the entry's stored index, so that index must match its list position, as add and
	 * delete keep it.
	 */
	public static void set (Sleep sleep) {
		if (db != null && aList != null) {
			aList.set(sleep.getIndex(), sleep);
			db.updateSleep(sleep);
		}
	}
		
	/**
	 * An index past the end, or an unloaded list, returns false without changes.
	 */
	public static boolean delete (int idx) {
		if (db != null && aList != null &&  aList.size() > idx) {
			Sleep sleep = aList.get(idx);
			aList.remove(idx);
			db.deleteSleep(sleep);
			// Every later entry shifts down one place, so its index is rewritten and saved;
			// deleting index 1 of four entries renumbers the former 2 and 3 to 1 and 2.
			Sleep s;
			for (int i=idx;i<aList.size();i++) {
				s = aList.get(i);
				s.setIndex(i);
				db.updateSleep(s);
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Deletes every row by id and then empties the list; loadData must have run, since the list is
	 * read directly.
	 */
	public static void deleteAll () {
		for (int i=0;i<aList.size();i++) {
			db.deleteSleep(aList.get(i).getId());
		}
		aList.clear();
		
	}
	
	/**
	 * Returns null for an index at or past the end.
	 */
	public static Sleep get (int idx) {
		if (idx < aList.size()) {
			return aList.get(idx);
		} else {
			return null;
		}
	}
	
	/**
	 * Linear search that returns the first entry with the given id, or null.
	 */
	public static Sleep getById (int id) {
		Sleep sleep = null;
		for (int i = 0; i<aList.size(); i++) {
			sleep = aList.get(i);
			if (id == sleep.getId()) {
				return sleep;
			}
		}
		return null;
	}
	
	public static void updateDB (Sleep sleep) {
		if (sleep != null) {
			db.updateSleep(sleep);
		}
	}
	
	public static int size () {
		return aList.size();
	}
	
	/**
	 * Returns true when the new schedule's span, built over its weekdays by Util.makeTimeDuration,
	 * overlaps any enabled schedule with a different id. The entry being edited is skipped by its
	 * id, disabled entries never conflict, and a null argument gives false.
	 */
	public static boolean checkDuplicateSleepTime (Sleep sleepNew) {
		if (sleepNew != null) {		
			byte [] durationNew = Util.makeTimeDuration (sleepNew.getSleepFrom(), sleepNew.getSleepTo(), sleepNew.getWeek());
			Sleep sleep;
			byte [] duration;
			for (int i = 0; i < aList.size(); i++) {
				sleep = aList.get(i);
				if (sleepNew.getId() != sleep.getId() && sleep.getOn()) {
					duration = Util.makeTimeDuration (sleep.getSleepFrom(), sleep.getSleepTo(), sleep.getWeek());
					if (Util.isConflictBetweenTimeDurations (durationNew, duration)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public static byte[] getDurationByteArray (Sleep sleep) {
		if (sleep == null) {
			return null;
		} else {
			return Util.makeTimeDuration (sleep.getSleepFrom(), sleep.getSleepTo(), sleep.getWeek());
		}
	}
	
	/**
	 * Fires a one-shot sleep-on for this schedule msec milliseconds from now. It uses the same
	 * request code as setSleepOnAlarm, so both address the same sleep-on PendingIntent.
	 */
	public static void sleepOnNow (Context context, Sleep sleep, int msec) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, BridgeService.class);
		intent.putExtra(BridgeService.INTENT_TYPE, BridgeService.INTENT_SLEEPON);
		intent.putExtra(BridgeService.INTENT_VALUE, sleep.getId());
		PendingIntent pIntent = PendingIntent.getService(context, sleep.getId() * 100000, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		
		long triggerTime = System.currentTimeMillis();
		am.set(AlarmManager.RTC_WAKEUP, triggerTime + msec, pIntent);
	}
	
	/**
	 * Reschedules every entry, each on its own thread with no ordering between them. With
	 * checkCurrent, a Handler bound to the calling thread's Looper waits 5000 ms, then fires
	 * sleep-on one second later for the first enabled schedule whose window contains now.
	 */
	public static void updateSchedule (final Context context, boolean checkCurrent, final boolean showToast) {
		for (int i = 0; i < aList.size(); i++) {
			updateScheduleOnThread(context, aList.get(i));
		}
		
		if (checkCurrent) {
			// The application context is captured so the delayed task does not hold the caller's
			// context.
			final Context ctx = context.getApplicationContext();
			Handler handler = new Handler ();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Sleep sleep = checkNeedSleepOn();
					if (sleep != null && sleep.getOn()) {
						sleepOnNow (ctx, sleep, 1000);
						
						// 슬립온 확인 메세지
						if (showToast) {
							QQToast.makeText(ctx, ctx.getResources().getString(R.string.sleepon_now), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}, 5000);
		}
	}
	
	/**
	 * Enabled schedules get both daily alarms and disabled ones have both cancelled; a null
	 * schedule is ignored.
	 */
	public static void updateSchedule (Context context, Sleep sleep) {
		if (sleep != null) {
			if (sleep.getOn()) {
				setSleepOnAlarm(context, sleep);
				setWakeUpAlarm(context, sleep);
			} else {
				clearSleepOnAlarm(context, sleep);
				clearWakeUpAlarm(context, sleep);
			}
		}
	}
	
	
	public static void updateScheduleOnThread (final Context context, final Sleep sleep) {
		Thread t = new Thread () {
			public void run () {
				super.run();
				updateSchedule (context, sleep);
			}
		};
		t.start();
	}
	
	/**
	 * Checks entries in list order and returns the first enabled one whose time window contains
	 * now and whose start day is selected, or null.
	 */
	public static Sleep checkNeedSleepOn() {
		Sleep sleep;
		for (int i=0;i<aList.size();i++) {
			sleep = aList.get(i);
			if (sleep.getOn() && checkTodayTimeInDuration(sleep) && checkTodayInWeekOn (sleep, false)) {
				return sleep;
			}
		}
		
		return null;
	}
	
	/**
	 * Times are HHMM strings parsed as integers, so "2330" gives hour 23 and minute 30. Both
	 * bounds are built on today's date and compared with now inclusively.
	 */
	public static boolean checkTodayTimeInDuration (Sleep sleep) {
		int sleepFromTime = Integer.parseInt(sleep.getSleepFrom());
		int sleepToTime = Integer.parseInt(sleep.getSleepTo());
		Calendar curTime = Calendar.getInstance();
		long ctime = curTime.getTimeInMillis();
		int ctimeSimple = curTime.get(Calendar.HOUR_OF_DAY) * 100 + curTime.get(Calendar.MINUTE);
		
		//from time
		curTime.set(Calendar.HOUR_OF_DAY, sleepFromTime/100);
		curTime.set(Calendar.MINUTE, sleepFromTime%100);
		curTime.set(Calendar.SECOND, 0);
		curTime.set(Calendar.MILLISECOND, 0);
		long fromTime = curTime.getTimeInMillis();
		
		//to time
		curTime.set(Calendar.HOUR_OF_DAY, sleepToTime/100);
		curTime.set(Calendar.MINUTE, sleepToTime%100);
		// Seconds and milliseconds are still zero from the start bound. A lenient Calendar rolls
		// hour 24 to the next day's 00:00, so 0000 to 2400 spans all of today.
		long toTime = curTime.getTimeInMillis();
		
		// A start after the end means the window crosses midnight. For 2300 to 0700 at 01:30 (130
		// < 700), the start moves back to yesterday 23:00; at 23:30 the end moves to tomorrow
		// 07:00. Equal bounds are not shifted and match only at that instant.
		if (sleepFromTime > sleepToTime) {
			if (ctimeSimple < sleepToTime) {
				fromTime -= AlarmManager.INTERVAL_DAY;
			} else {
				toTime += AlarmManager.INTERVAL_DAY;
			}
		}
		
		if (fromTime <= ctime && ctime <= toTime) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean checkTodayInWeekOn (Sleep sleep, boolean isTo) {
		boolean [] weeks = sleep.getWeek();
		// Calendar numbers the days from SUNDAY to SATURDAY; the chain below maps that number onto
		// the Sleep.SUN to Sleep.SAT slots of the week array.
		int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		
		// For the wake-up side of a window that crosses midnight (from >= to, so equal times count
		// too), and for any time before its end, the window began yesterday, so that day is checked.
		if (isTo || Integer.parseInt(Util.getCurrentTimeToString()) < Integer.parseInt(sleep.getSleepTo())) {
			int from = Integer.parseInt(sleep.getSleepFrom());
			int to = Integer.parseInt(sleep.getSleepTo());
			// Steps back one day, wrapping Sunday to Saturday. With 2300 to 0700 set on Monday
			// only, a check at Tuesday 01:00 looks at Monday and succeeds. When the start is
			// before the end, today is kept even if isTo is true.
			if (from >= to) {
				if (Calendar.SUNDAY == dayOfWeek) {
					dayOfWeek = Calendar.SATURDAY;
				} else if (Calendar.MONDAY == dayOfWeek) {
					dayOfWeek = Calendar.SUNDAY;
				} else if (Calendar.TUESDAY == dayOfWeek) {
					dayOfWeek = Calendar.MONDAY;
				} else if (Calendar.WEDNESDAY == dayOfWeek) {
					dayOfWeek = Calendar.TUESDAY;
				} else if (Calendar.THURSDAY == dayOfWeek) {
					dayOfWeek = Calendar.WEDNESDAY;
				} else if (Calendar.FRIDAY == dayOfWeek) {
					dayOfWeek = Calendar.THURSDAY;
				} else if (Calendar.SATURDAY == dayOfWeek) {
					dayOfWeek = Calendar.FRIDAY;
				}
			}
		}
		
		boolean goAction = false;
		if (Calendar.SUNDAY == dayOfWeek && weeks[Sleep.SUN]) {
			goAction = true;
		} else if (Calendar.MONDAY == dayOfWeek && weeks[Sleep.MON]) {
			goAction = true;
		} else if (Calendar.TUESDAY == dayOfWeek && weeks[Sleep.TUE]) {
			goAction = true;
		} else if (Calendar.WEDNESDAY == dayOfWeek && weeks[Sleep.WED]) {
			goAction = true;
		} else if (Calendar.THURSDAY == dayOfWeek && weeks[Sleep.THU]) {
			goAction = true;
		} else if (Calendar.FRIDAY == dayOfWeek && weeks[Sleep.FRI]) {
			goAction = true;
		} else if (Calendar.SATURDAY == dayOfWeek && weeks[Sleep.SAT]) {
			goAction = true;
		}
		
		return goAction;
	}
	
	
	/**
	 * Looks up the sleep-on PendingIntent by its request code, id times 100000 (300000 for id 3),
	 * without creating one; FLAG_NO_CREATE gives null when none exists. Both the alarm and the
	 * PendingIntent are cancelled, so a later lookup finds nothing.
	 */
	public static void clearSleepOnAlarm (Context context, Sleep sleep) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, BridgeService.class);
		intent.putExtra(BridgeService.INTENT_TYPE, BridgeService.INTENT_SLEEPON);
		intent.putExtra(BridgeService.INTENT_VALUE, sleep.getId());

		String logStr = "clearSleepOnAlarm():" + sleep.getTitle() + ", " + (sleep.getId() * 100000);
		PendingIntent pIntent = PendingIntent.getService(context, sleep.getId() * 100000, intent,
				PendingIntent.FLAG_NO_CREATE);
		
		if (pIntent != null) {
			am.cancel(pIntent);
			pIntent.cancel();
		} else {
			logStr += " previous is null";
		}

		
		// Exceptions from debug logging are caught here so they do not propagate out of the
		// cancel.
		try {
			Util.saveMessageOnDebug(context, logStr);
		} catch (Exception e) {
			
		}
		
	}
	
	/**
	 * Works like clearSleepOnAlarm for the wake-up alarm, whose request code is the plain id. For
	 * non-zero ids the two codes differ (3 and 300000), so both alarms of one schedule can
	 * coexist.
	 */
	public static  void clearWakeUpAlarm (Context context, Sleep sleep) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, BridgeService.class);
		intent.putExtra(BridgeService.INTENT_TYPE, BridgeService.INTENT_WAKEUP);
		intent.putExtra(BridgeService.INTENT_VALUE, sleep.getId());

		String logStr = "clearWakeUpAlarm():" + sleep.getTitle() + ", " + sleep.getId();
		PendingIntent pIntent = PendingIntent.getService(context, sleep.getId(), intent,
				PendingIntent.FLAG_NO_CREATE);
		
		if (pIntent != null) {
			am.cancel(pIntent);
			pIntent.cancel();
		} else {
			logStr += " previous is null";
		}
		
		try {
			Util.saveMessageOnDebug(context, logStr);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent in this slot, so the new extras take
	 * effect.
	 */
	public static void setSleepOnAlarm (Context context, Sleep sleep) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, BridgeService.class);
		intent.putExtra(BridgeService.INTENT_TYPE, BridgeService.INTENT_SLEEPON);
		intent.putExtra(BridgeService.INTENT_VALUE, sleep.getId());
		PendingIntent pIntent = PendingIntent.getService(context, sleep.getId() * 100000, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		
		int sleepFromTime = Integer.parseInt(sleep.getSleepFrom());
		Calendar curTime = Calendar.getInstance();
		
		//on time
		curTime.set(Calendar.HOUR_OF_DAY, sleepFromTime/100);
		curTime.set(Calendar.MINUTE, sleepFromTime%100);
		curTime.set(Calendar.SECOND, 0);
		curTime.set(Calendar.MILLISECOND, 0);
		long triggerTime = curTime.getTimeInMillis();
		
		// If today's start has passed, the first trigger is tomorrow: at 22:00 with a start of
		// 2130 it fires tomorrow at 21:30, then every 24 hours. The repeat is daily, whatever the
		// week array holds.
		if (System.currentTimeMillis() > triggerTime) { triggerTime += AlarmManager.INTERVAL_DAY; }	//next day

		am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_DAY, pIntent);
		// Debug-only log of the computed trigger time; any failure here is ignored.
		try {
			if (Util.isDebug(context)) {
				String logStr = "setSleepOnAlarm():" + sleep.getTitle() + ", " + (sleep.getId() * 100000) + " on " + Util.makeTimeString(context, triggerTime, Util.FORMAT_DATE_TIME);
				Log.e (TAG, logStr) ;
				Util.saveMessageOnDebug(context, logStr);
			}
		} catch (Exception e) {
			
		}

	}
	
	/**
	 * Mirrors setSleepOnAlarm using the end time, with the plain id as request code. For an end of
	 * 2400, the lenient Calendar gives the next midnight, which is always later than now.
	 */
	public static void setWakeUpAlarm (Context context, Sleep sleep) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, BridgeService.class);
		intent.putExtra(BridgeService.INTENT_TYPE, BridgeService.INTENT_WAKEUP);
		intent.putExtra(BridgeService.INTENT_VALUE, sleep.getId());
		PendingIntent pIntent = PendingIntent.getService(context, sleep.getId(), intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		
		int sleepToTime = Integer.parseInt(sleep.getSleepTo());
		Calendar curTime = Calendar.getInstance();

		//wake-up time
		curTime.set(Calendar.HOUR_OF_DAY, sleepToTime/100);
		curTime.set(Calendar.MINUTE, sleepToTime%100);
		curTime.set(Calendar.SECOND, 0);
		curTime.set(Calendar.MILLISECOND, 0);
		long triggerTime = curTime.getTimeInMillis();
		
		if (System.currentTimeMillis() > triggerTime) { triggerTime += AlarmManager.INTERVAL_DAY; }	//next day
		
		am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_DAY, pIntent);

		try {
			if (Util.isDebug(context)) {
				String logStr = "setWakeUpAlarm():" + sleep.getTitle() + ", " + sleep.getId() + " on " + Util.makeTimeString(context, triggerTime, Util.FORMAT_DATE_TIME);
				Log.e (TAG, logStr);
				Util.saveMessageOnDebug(context, logStr);
			}
		} catch (Exception e) {
			
		}
	}
}
