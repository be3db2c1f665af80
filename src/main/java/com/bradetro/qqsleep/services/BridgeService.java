/*
 * Silences the phone for scheduled sleep periods and restores sound when they end. onStartCommand
 * reads the intent's type and passes it to a handler for sleep start, wake-up, incoming or ended
 * calls, SMS, or app events. A sleep start posts a notification, saves the current ringer mode
 * and, one second later, silences the phone and marks the status as sleeping. A wake-up restores
 * the saved mode and can play music or vibrate. While the phone is sleeping, permitted calls, SMS
 * and app events bring sound back for a moment and then silence it again. The handlers share
 * static state: the sleep status and the saved ringer mode, both cached from prefs, and a
 * ringChangeIgnore flag that tells the ringer-mode receiver which changes the service made itself.
 */
package com.bradetro.qqsleep.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.bradetro.qqsleep.R;
import com.bradetro.qqsleep.activity.MainActivity;
import com.bradetro.qqsleep.data.Message;
import com.bradetro.qqsleep.data.MessageListHandler;
import com.bradetro.qqsleep.data.PermitAppListHandler;
import com.bradetro.qqsleep.data.PermitFromListHandler;
import com.bradetro.qqsleep.data.PrefsData;
import com.bradetro.qqsleep.data.Sleep;
import com.bradetro.qqsleep.data.SleepListHandler;
import com.bradetro.qqsleep.utils.QQToast;
import com.bradetro.qqsleep.utils.Util;

/**
 * A started service driven by intents with INTENT_TYPE/INTENT_VALUE extras. It silences the device
 * during sleep periods, using the ringer mode when possibleDoSilent returns SILENT_ENABLE and the
 * notification interruption filter otherwise. Its state lives in static fields mirrored to prefs.
 */
@SuppressLint("ShowToast")
public class BridgeService extends Service {
	protected static String TAG = "BridgeService";
	/**
	 * For SLEEPON and WAKEUP the value extra holds an int sleep id. For CALLIN, SMSIN and APPIN it
	 * holds a string: the number, the sender or the app.
	 */
	public static final String INTENT_TYPE = "IntentType";
	public static final String INTENT_VALUE = "IntentValue";
	/**
	 * Default used when the type extra is missing. It matches no branch in onStartCommand, so the
	 * intent does nothing.
	 */
	public static final int INTENT_NONE = 0;
	public static final int INTENT_SLEEPON = 1;
	public static final int INTENT_WAKEUP = 2;
	public static final int INTENT_CALLIN = 3;
	public static final int INTENT_CALLOFF = 4;
	public static final int INTENT_SMSIN = 5;
	public static final int INTENT_APPIN = 6;
	/**
	 * Number of times the wake-up music plays; onCompletion counts against it.
	 */
	private static final int MAX_ALARM_LOOP = 5;
	/**
	 * The sleep-on and wake-up notifications share this id, so each one replaces the other, and
	 * cancelNotification removes whichever is showing.
	 */
	private static final int NOTI_ID = 1;
	public static final String FROM_UNKNOWN = "Unknown";

	/**
	 * Means the in-memory status has not been loaded yet; getCurrentSleepStatus reads prefs when
	 * it sees this value.
	 */
	public static final int STATUS_NOT_READY = 0;
	public static final int STATUS_SLEEPING = 1;
	public static final int STATUS_NORMAL = 2;
	/**
	 * Set by the constructor, so getSelf returns the most recently constructed instance, or null
	 * before any.
	 */
	private static BridgeService self = null;
	private static MediaPlayer mediaPlayer = null;
    /**
     * -1 means not loaded or cleared; getPrevRingMode then reloads the value from prefs.
     */
    private static int prevRingMode = -1;
    /**
     * Set to true just before the service changes the ringer mode or interruption filter itself,
     * so the next RINGER_MODE_CHANGED broadcast is not treated as the user's change. The receiver
     * sets it back to false after each broadcast.
     */
    private static boolean ringChangeIgnore = false;
    /**
     * Time of the last mute done through the interruption filter. In filter mode, the receiver
     * ends sleep only for broadcasts that arrive more than 3000 ms later.
     */
    private static long ringChangedTime = 0;
    /**
     * Plays of the current wake-up music so far. It is reset to 0 just before playback starts.
     */
    private static int alarmLoopCount = 0;
    private static int currentSleepStatus = STATUS_NOT_READY;
    /**
     * Guards init so the receivers and lists are set up once. onDestroy clears it.
     */
    private static boolean started = false;
	/**
	 * Holds the wake-up vibrator so that stopAlarm and the 5000 ms timer can cancel it.
	 */
	private static Vibrator vibrator = null;
	/**
	 * Assigned in onCreate. While it is null, the static getters fall back to defaults and the
	 * setters keep values in memory only.
	 */
	static PrefsData prefs = null;
	private static BroadcastReceiver ringModeChangeReceiver = null;
	/**
	 * The filter in force before a mute; setStreamMute puts it back on unmute.
	 */
	static int prevInterruptionFilter = NotificationManager.INTERRUPTION_FILTER_ALL;
	/**
	 * Set by checkSleepTimeAndClearWhenSleep before it changes the ringer mode itself, so the
	 * receiver shows the data-change toast instead of the ring-change one. It is reset after every
	 * broadcast.
	 */
	private static boolean clearWhenSleepByDataChange = false;

	public static BridgeService getSelf()
	{
		return self;
	}

	public static boolean isStarted()
	{
		return started;
	}

	public BridgeService() {
		self = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	   
	@Override
	public void onCreate() {
		super.onCreate();
		// prefs must be set before init, because init's updateSchedule call reads the persisted
		// sleep status.
		prefs = PrefsData.getDB(getApplicationContext());

		init();
	}

	@Override
    public void onDestroy() {
        // Unregisters both receivers and clears started, so that an init after a later onCreate
        // registers them again.
        unregisterReceiver(ringModeChangeReceiver);
        ringModeChangeReceiver = null;
        unregisterReceiver(screenOnOffReceiver);
        screenOnOffReceiver = null;
        started = false;
        super.onDestroy();
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try
		{
			// A null intent comes when the system restarts the sticky service. init then runs, and
			// does nothing if setup has already succeeded.
			if (intent != null)
			{
				int intentType = intent.getIntExtra(INTENT_TYPE, INTENT_NONE);
				if (INTENT_CALLIN == intentType)
				{
					onHandleCallInIntent(intent);
				}
				else if (INTENT_CALLOFF == intentType)
				{
					onHandleCallOffIntent(intent);
				}
				else if (INTENT_SMSIN == intentType)
				{
					onHandleSmsInIntent(intent);
				}
				else if (INTENT_APPIN == intentType)
				{
					onHandleAppInIntent(intent);
				}
				else if (INTENT_WAKEUP == intentType)
				{
					onHandleWakeUpIntent(intent);
				}
				else if (INTENT_SLEEPON == intentType)
				{
					onHandleSleepOnIntent(intent);
				}
			}
			else
			{
				init();
			}
		}
		catch (Exception e) {
			Log.e(TAG, "onStartCommand():" + e.toString());
		}

		// START_STICKY asks the system to recreate the service after it is killed, which leads to
		// the null-intent path above.
		return START_STICKY;
	}

	private static BroadcastReceiver screenOnOffReceiver = null;

	private void init()
	{
		if (!started)
		{
			// ignore the ringer mode change event that follows initialization
			ringChangeIgnore = true;
	
			screenOnOffReceiver = new BroadcastReceiver() {
		        public void onReceive(Context context, Intent intent) {
		            // Any screen on or off event stops the wake-up music and vibration.
		            if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)
		            		|| intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
		            	stopAlarm();
		            }
		        }
		    };
		    
			// Ends sleep when the ringer mode changes for a reason other than the service's own
			// changes.
			ringModeChangeReceiver = new BroadcastReceiver() {
		
				@Override
				public void onReceive(Context ctx, Intent intent) {
					try {
						String logStr = "RINGER_MODE_CHANGED_ACTION.onReceive()\n";
						long ctime = System.currentTimeMillis();
						// The whole check is skipped for a broadcast caused by the service itself.
						if (!ringChangeIgnore) {
							boolean doChange = false;
							AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
							int doRingMode = am.getRingerMode();
							if (STATUS_SLEEPING == getCurrentSleepStatus()) {
								// In ringer mode, only a change to a non-silent mode ends sleep.
								// For example, if the user switches from silent to vibrate while
								// sleeping, doChange becomes true, the status becomes NORMAL and
								// vibrate is stored as the saved mode.
								if (Util.SILENT_ENABLE == Util.possibleDoSilent(ctx)) {
									if (doRingMode != AudioManager.RINGER_MODE_SILENT) {
										doChange = true;
									}
								}
								else if (3000 < ctime - ringChangedTime)
								{
									doChange = true;
									ringChangedTime = ctime;
								}
							}
							
							if (doChange)
							{
								setCurrentSleepStatus(STATUS_NORMAL);
								logStr += "change mode SLEEPING to NORMAL\n";
								QQToast.makeText(ctx, getResources().getString(clearWhenSleepByDataChange?R.string.toast_canceled_by_data_change:R.string.toast_canceled_by_ring_change), Toast.LENGTH_LONG).show();
								cancelNotification(ctx);
								// The mode the user chose becomes the saved mode that later
								// restores use.
								setPrevRingMode(doRingMode);
							}
							if (Util.SILENT_ENABLE == Util.possibleDoSilent(ctx)) {
								logStr += "ringer mode changed:"
										+ (doRingMode == AudioManager.RINGER_MODE_NORMAL ? "RINGER_MODE_NORMAL"
												: (doRingMode == AudioManager.RINGER_MODE_SILENT ? "RINGER_MODE_SILENT"
														: (doRingMode == AudioManager.RINGER_MODE_VIBRATE ? "RINGER_MODE_VIBRATE"
																: "RINGER_MODE_UNKNOWN")));
							}
						}
						{
							Util.showToastOnDebug(ctx, logStr);
						}
						// Both flags are cleared after every broadcast, ignored or not, so each
						// one covers only a single broadcast.
						clearWhenSleepByDataChange = false;
						ringChangeIgnore = false;
					} catch (Exception e) {
						Log.e(TAG, "RINGER_MODE_CHANGED_ACTION.onReceive():"	+ e.toString());
					}
				}
			};
	
			try {
				IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
				registerReceiver(ringModeChangeReceiver, filter);

				filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				registerReceiver(screenOnOffReceiver, filter);
				
				Context context = getApplicationContext();
				SleepListHandler.loadData(context);
				PermitAppListHandler.loadData(context);
				PermitFromListHandler.loadData(context);
				// loadData appends a page once loaded, so only a first load is done here
				if (MessageListHandler.getList() == null)
					MessageListHandler.loadData(context);
	
				// The third argument is true unless the persisted status is sleeping.
				SleepListHandler.updateSchedule(context, true, STATUS_SLEEPING != getCurrentSleepStatus());
				// Set only after all the steps above succeed.
				started = true;
			} catch (Exception e) {
			}
			
			Log.d(TAG, "BridgeService initialized.");
		}
	}
	
	/**
	 * Removes whichever sleep-on or wake-up notification is showing.
	 */
	public static void cancelNotification(Context ctx) {
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTI_ID);
	}

	/**
	 * Silences the phone at once and marks the status as sleeping, with no notification and no
	 * delay.
	 */
	private void setSleepNow() {
		try {
			Context context = getApplicationContext();
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (Util.SILENT_ENABLE == Util.possibleDoSilent(context)) {
				int rmode = audioManager.getRingerMode();
				if (rmode != AudioManager.RINGER_MODE_SILENT) {
					// The flag is set only when a change is really made, because no broadcast is
					// expected otherwise.
					ringChangeIgnore = true;
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				}
			}
			else
			{
				ringChangeIgnore = true;
				setStreamMute(context, audioManager, true);
			}
	
			setCurrentSleepStatus(STATUS_SLEEPING);
		} catch (Exception e) {
		}
		Log.d(TAG, "setSleepNow()");
	}

	@SuppressLint("NewApi")
	private void setStreamMute(Context context, AudioManager am, boolean mute)
	{
		if (mute)
		{
	        NotificationService noti = NotificationService.getSelf();
	        if (noti != null)
	        {
	        	int prevInterruptionFilterTemp = noti.getInterruptionFilter();
	        	// Saves the current filter only when it is not already NONE, so a second mute
	        	// keeps the original. For example, ALL is saved and NONE set; a second mute sees
	        	// NONE and ALL stays saved.
	        	if (prevInterruptionFilterTemp != NotificationManager.INTERRUPTION_FILTER_NONE)
	        	{
	        		prevInterruptionFilter = prevInterruptionFilterTemp;
	        		noti.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
	        	}
	        }
	        // Starts the receiver's 3000 ms window even when no filter was changed.
	        ringChangedTime = System.currentTimeMillis();
		}
		else
		{
	        NotificationService noti = NotificationService.getSelf();
	        if (noti != null && noti.getInterruptionFilter() != prevInterruptionFilter)
	        	noti.setInterruptionFilter(prevInterruptionFilter);
		}
		Log.e(TAG, "setStreamMute("+mute+") to "+prevInterruptionFilter);
	}

	public void checkSleepTimeAndClearWhenSleep()
	{
    	Log.e(TAG, "checkSleepTimeAndClearWhenSleep():1:"+(STATUS_SLEEPING == getCurrentSleepStatus()));
    	// STATUS_SLEEPING 중인 상태에서 사용자가 수면시간에 제외되는 데이터값을 수정했다면 QQSleep 종료
		if (STATUS_SLEEPING == getCurrentSleepStatus())
    	{
    		if (SleepListHandler.checkNeedSleepOn() == null)
    		{
    	    	try {
    	    		Log.e(TAG, "checkSleepTimeAndClearWhenSleep():2");
					Context ctx = getApplicationContext();
					AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					if (Util.SILENT_ENABLE == Util.possibleDoSilent(ctx)) {
						Log.e(TAG, "checkSleepTimeAndClearWhenSleep():3");
						// Acts only when the phone is silent and the saved mode is not.
						// ringChangeIgnore is not set, so the resulting broadcast takes the
						// doChange path, and the flag set below picks the data-change toast.
						if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT && getPrevRingMode() != AudioManager.RINGER_MODE_SILENT)
						{
    			            clearWhenSleepByDataChange = true;
							am.setRingerMode(getPrevRingMode());
						}
					}
					else {
						Log.e(TAG, "checkSleepTimeAndClearWhenSleep():4");
						setCurrentSleepStatus(STATUS_NORMAL);
						setStreamMute(ctx, am, false);
						QQToast.makeText(ctx, getResources().getString(R.string.toast_canceled_by_data_change), Toast.LENGTH_LONG).show();
						cancelNotification(ctx);
					}
				} catch (Exception e) {
					Log.e(TAG, "checkSleepTimeAndClearWhenSleep():"+e.toString());
				}
    		}
    	}
	}
	
	protected void onHandleSleepOnIntent(Intent intent)
	{
		int id = intent.getIntExtra(INTENT_VALUE, -1);
		if (-1 != id)
		{
			Sleep sleep = SleepListHandler.getById(id);

			if (sleep != null && sleep.getOn())
			{
				boolean goAction = SleepListHandler.checkTodayInWeekOn(sleep, false);
				Log.d(TAG,"onHandleSleepOnIntent():"+sleep.getTitle()+":"+goAction);
				if (goAction)
				{
					Context context = getApplicationContext();

					// 다른 변경으로 인해 작동하지 않도록 하기위해서 ringChangeIgnore 체크 스킵
					{
						boolean doChange = false;
						AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						int rmode = audioManager.getRingerMode();
						
						if (Util.SILENT_ENABLE == Util.possibleDoSilent(context)) {
							// In ringer mode nothing is done when the phone is already silent, so
							// the saved mode and the status stay as they are.
							if (rmode != AudioManager.RINGER_MODE_SILENT)
								doChange = true;
						}
						else {
							doChange = true;
						}
						if (doChange)
						{
							Intent sleeponIntent = new Intent(context, MainActivity.class);
							sleeponIntent.setAction(Intent.ACTION_VIEW);
							PendingIntent pIntent = PendingIntent.getActivity(context, 0, sleeponIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
							Notification noti = new NotificationCompat.Builder(context)
									.setContentTitle(context.getResources().getString(R.string.sleepon_title))
									.setContentText(String.format(context.getResources().getString(R.string.sleepon_text), Util.makeTimeDurationString(context, Util.getCurrentTimeToString(), sleep.getSleepTo())))
									.setSmallIcon(R.drawable.ic_launcher)
									.setAutoCancel(true)
									.setVibrate(Util.makeVibration(sleep.getVibratePattern()))
									.setContentIntent(pIntent)
									.build();
							NotificationManager notificationManager = (NotificationManager) 
									  context.getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.notify(NOTI_ID, noti);
							Log.d(TAG,"onHandleSleepOnIntent(): rmode "+rmode+", prevRingMode "+getPrevRingMode());

							// The silencing runs 1000 ms after the notification above has been
							// posted. It sets ringChangeIgnore and the SLEEPING status before
							// making the change.
							Handler handler = new Handler();
					        handler.postDelayed(new Runnable() {
					            public void run() {
					    			if (Util.SILENT_ENABLE == Util.possibleDoSilent(context)) {
					    				ringChangeIgnore = true;
					    				setCurrentSleepStatus(STATUS_SLEEPING);
					    				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					    			}
					    			else {
					    				ringChangeIgnore = true;
					    				setCurrentSleepStatus(STATUS_SLEEPING);
					    				setStreamMute(context, audioManager, true);
					    			}
					            }
					        }, 1000);
							// The mode is saved at once, before the delayed silencing, so it holds
							// the mode that was in force before sleep.
							setPrevRingMode(rmode);
						}
					}
				}
			}
		}
	}

	protected void onHandleWakeUpIntent(Intent intent)
	{
		int id = intent.getIntExtra(INTENT_VALUE, -1);
		if (-1 != id)
		{
			Sleep sleep = SleepListHandler.getById(id);

			if (sleep != null && sleep.getOn())
			{
				boolean goAction = SleepListHandler.checkTodayInWeekOn(sleep, true);
				Sleep sleepToNeed = SleepListHandler.checkNeedSleepOn();
				Context context = getApplicationContext();

				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				
				
				// 다른 변경으로 인해 작동하지 않도록 하기위해서 ringChangeIgnore 체크 스킵
				{
					int rmode = audioManager.getRingerMode();
					if (goAction && STATUS_SLEEPING != getCurrentSleepStatus())
						goAction = false;
					Util.d(TAG,"onHandleWakeupIntent():"+sleep.getTitle()+":"+goAction);
					
					if (goAction && sleepToNeed != null)
					{
						goAction = false;
						Util.d(TAG,"onHandleWakeupIntent():"+sleep.getTitle()+" skip as other qqsleep exists.");
					}
					
					if (goAction)
					{
						long ctime = System.currentTimeMillis();
						if (Util.SILENT_ENABLE == Util.possibleDoSilent(context)) {
							int prmode = getPrevRingMode();
							// Restores the mode only when it differs, then clears the saved mode.
							// ringChangeIgnore is not set, but the status is made NORMAL further
							// down in this same handler, so when the broadcast arrives the
							// receiver finds no sleep to end.
							if (rmode != prmode)
							{
								String logStr = "ringer mode change "
										+ (rmode == AudioManager.RINGER_MODE_NORMAL ? "RINGER_MODE_NORMAL"
												: (rmode == AudioManager.RINGER_MODE_SILENT ? "RINGER_MODE_SILENT"
														: (rmode == AudioManager.RINGER_MODE_VIBRATE ? "RINGER_MODE_VIBRATE"
																: "RINGER_MODE_UNKNOWN")))
										+ " -> "
										+ (prmode == AudioManager.RINGER_MODE_NORMAL ? "RINGER_MODE_NORMAL"
												: (prmode == AudioManager.RINGER_MODE_SILENT ? "RINGER_MODE_SILENT"
														: (prmode == AudioManager.RINGER_MODE_VIBRATE ? "RINGER_MODE_VIBRATE"
																: "RINGER_MODE_UNKNOWN")));
								Util.d(TAG,"onHandleWakeupIntent():"+logStr);
								audioManager.setRingerMode(prmode);
								setPrevRingMode(-1);
							}
						}
						else
						{
							setStreamMute(context, audioManager, false);
							setPrevRingMode(-1);
						}
	
						Intent wakeupIntent = new Intent(context, MainActivity.class);
						wakeupIntent.putExtra("ACTION", "WAKEUP");
						wakeupIntent.putExtra("SLEEP", sleep.getId());
						// Gives MainActivity the sleep id and the time of the wake-up.
						wakeupIntent.putExtra("CTIME", ctime);
						wakeupIntent.setAction(Intent.ACTION_VIEW);
						PendingIntent pIntent = PendingIntent.getActivity(context, 0, wakeupIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
	
						Notification noti;
						noti = new NotificationCompat.Builder(context)
						        .setContentTitle(context.getResources().getString(R.string.wakeup_title))
						        .setContentText(String.format(context.getResources().getString(R.string.wakeup_text), sleep.getTitle()))
						        .setSmallIcon(R.drawable.ic_launcher)
						        .setAutoCancel(true)
						        .setContentIntent(pIntent)
						        .build();
						NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						nm.notify(NOTI_ID, noti);
						
						setCurrentSleepStatus(STATUS_NORMAL);
						
		
						// Alarm by Music or Vibrate
						if (sleep.getAlarm() && sleep.getMusic())
						{
							// The saved mode has been reset to -1 by now, so the ringer mode it was
							// restored to, the one in force before sleep, is read instead.
							int prmode = audioManager.getRingerMode();
							// Music plays only when the restored mode is normal, no music is
							// already playing and no call is active.
							if (prmode != AudioManager.RINGER_MODE_SILENT && AudioManager.RINGER_MODE_VIBRATE != prmode)
							{
								if (!audioManager.isMusicActive() && !Util.isCallActive(context))
								{
									// The notification-stream volume is saved here and put back
									// when the loop limit is reached in onCompletion, or when the
									// player fails to start.
									int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
									// The notification stream is set to the sleep's music volume.
									audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, sleep.getMusicVolume(), 0);
									
									// 노래 재생
									try
									{
										// A null URI string falls back to the default ringtone.
										Uri uri = null == sleep.getMusicRingToneUri() ? null : Uri.parse(sleep.getMusicRingToneUri());
										if (uri == null)
											uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
										// Any earlier player is stopped and released first, so
										// only one wake-up player exists at a time.
										if (mediaPlayer != null)
										{
											mediaPlayer.stop();
											mediaPlayer.release();
										}
										mediaPlayer = new MediaPlayer();
										mediaPlayer.setDataSource(uri.toString());
										// Uses the music stream when isConnectedLine4Music is
										// true, and otherwise the notification stream whose volume
										// was set above.
										if (Util.isConnectedLine4Music(context))
											mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
										else
											mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
										mediaPlayer.setLooping(false);
										mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
										{
											public void onCompletion(MediaPlayer mp)
											{
												// alarmLoopCount is set back to 0 when the music
												// starts. From 0, completions 1 to 4 restart the
												// sound and the 5th stops it, giving 5 plays.
												alarmLoopCount++;
												if (alarmLoopCount < MAX_ALARM_LOOP)
													mp.start();
												else
												{
													audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentVolume, 0);
													stopAlarm();
												}
											}
										});
										mediaPlayer.prepare();
										// The count is reset right before the first play, so the
										// limit counts plays of this alarm only.
										alarmLoopCount = 0;
										mediaPlayer.start();						
									}
									catch (Exception e)
									{
										audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentVolume, 0);
									}
								}
							}
						}
						
						// Alarm by Music or Vibrate
						if (sleep.getAlarm() && sleep.getVibrate())
						{
							vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
							// A repeat index of 0 repeats the pattern until it is cancelled,
							// either by the 5000 ms timer below or by stopAlarm.
							vibrator.vibrate(Util.makeVibration(sleep.getVibratePattern()), 0);
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
						            public void run() {
						            	if (vibrator != null)
						            	{
						            		vibrator.cancel();
						            		vibrator = null;
						            	}
						            }
						        }, 5000);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Calls that come within 5000 ms of the last recorded call add no message. lastCallTime is
	 * static, so this holds across instances.
	 */
	final int CALL_OK_INTERVAL = 5000;
	static long lastCallTime = 0;
	
	protected void onHandleCallInIntent(Intent intent)
	{
		String callNumber = intent.getStringExtra(INTENT_VALUE);
		Log.d(TAG, "onHandleCallInIntent():"+callNumber);
		onHandleCallIn(callNumber);
	}
	
	public void onHandleCallIn(String callNumber)
	{
		try {
    		Context context = getApplicationContext();
    		if (needWakeUp4CallIn(callNumber))
			{
				int prmode = BridgeService.getPrevRingMode();
				Log.d(TAG, "onHandleCallIn.getCurrentSleepStatus():STATUS_SLEEPING:"+callNumber);
				Log.d(TAG, "prevRingMode:"+prmode);
				
				// In ringer mode the sound comes back only when the saved mode is normal or
				// vibrate. The status stays SLEEPING, so onHandleCallOff can silence the phone
				// again after the call.
				if (Util.SILENT_ENABLE == Util.possibleDoSilent(context)) {
					// wake up
					if (AudioManager.RINGER_MODE_NORMAL == prmode || AudioManager.RINGER_MODE_VIBRATE == prmode)
	    			{
						Log.d(TAG, "setRingerMode to "+prmode+", ringChangeIgnore:"+ringChangeIgnore);
	    				ringChangeIgnore = true;
						AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						am.setRingerMode(prmode);
	    			}
				}
				else
				{
					ringChangeIgnore = true;
					AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					setStreamMute(context, audioManager, false);
				}
			}

    		// Call In Notification
    		long ctime = System.currentTimeMillis();
    		// For example, with lastCallTime at 0 the first call passes. A second call 3000 ms
    		// later is skipped, and one 6000 ms later is recorded.
    		if (ctime - lastCallTime > CALL_OK_INTERVAL)
    		{
    			lastCallTime = ctime;
        		// The message goes to the active sleep, or to getSleep4Monitoring's sleep when
        		// none is active. If neither exists, nothing is recorded.
        		Sleep sleep = SleepListHandler.checkNeedSleepOn();
        		if (sleep == null)
            		sleep = SleepListHandler.getSleep4Monitoring();
    			if (sleep != null)
        		{
        			String name = Util.getNameByPhoneNumber(context, callNumber);
	    			Message message = new Message();
	    			message.setSleep(sleep);
	    			message.setAppName(Util.getAppLabel(context, AccessService.APP_NAME_PHONE));
	    			message.setAppPackageName(AccessService.APP_NAME_PHONE);
	    			message.setType(Message.TYPE_PHONE_CALL);
	    			message.setRcvTime(System.currentTimeMillis());
	    			message.setMsgFrom(name.trim());
	    			message.setMsgContent(context.getResources().getString(R.string.message_phone_content));
	    			// AccessService.checkPermitAndAddMessage receives the message and decides
	    			// whether to add it.
	    			AccessService.checkPermitAndAddMessage(context, sleep, AccessService.APP_NAME_PHONE, message);
        		}
    		}
		} catch (Exception e) {
		}
    }
	
	protected void onHandleCallOffIntent(Intent intent)
	{
		try {
			String callNumber = intent.getStringExtra(INTENT_VALUE);
			Log.d(TAG, "onHandleCallOffIntent():"+callNumber);
			onHandleCallOff(callNumber);
		} catch (Exception e) {
		}
	}
	
	public void onHandleCallOff(String callNumber)
	{
    	try {
    		if (STATUS_SLEEPING == getCurrentSleepStatus())
    		{
    			Log.d(TAG, "onHandleCallOff.getCurrentSleepStatus():STATUS_SLEEPING:"+callNumber);
    			returnRingModeToSilent();
    		}
		} catch (Exception e) {
		}
    }
	
	protected void onHandleSmsInIntent(Intent intent)
	{
		try {
			String smsFrom = intent.getStringExtra(INTENT_VALUE);
			Log.d(TAG, "onHandleSmsInIntent():"+smsFrom);
			onHandleSmsIn(smsFrom);
		} catch (Exception e) {
		}
	}
	
	public void onHandleSmsIn(String smsFrom)
	{
    	try {
    		Log.d(TAG, "onHandleSmsIn():"+smsFrom);
    		if (needWakeUp4SmsIn(smsFrom))
			{
				Log.d(TAG, "onHandleSmsIn.getCurrentSleepStatus():STATUS_SLEEPING");
				alarmOnSleep();
			}
		} catch (Exception e) {
		}
    }
	
	protected void onHandleAppInIntent(Intent intent)
	{
		try {
			String appFrom = intent.getStringExtra(INTENT_VALUE);
			Log.d(TAG, "onHandleAppInIntent():"+appFrom);
			onHandleAppIn(appFrom);
		} catch (Exception e) {
		}
	}
	
	public void onHandleAppIn(String appFrom)
	{
    	try {
    		Log.d(TAG, "onHandleAppIn():"+appFrom);
    		if (needWakeUp4AppIn(appFrom))
			{
				Log.d(TAG, "onHandleAppIn.getCurrentSleepStatus():STATUS_SLEEPING");
				alarmOnSleep();
			}
		} catch (Exception e) {
		}
    }
	
	private void alarmOnSleep()
	{
		// Temporarily restore the previous ringer mode, notify, then return to silent.
		boolean goAction = false;
		
		Context context = getApplicationContext();
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// In ringer mode, nothing happens unless the saved mode is normal or vibrate.
		if (Util.SILENT_ENABLE == Util.possibleDoSilent(context)) {
			final int prmode = getPrevRingMode();
			Log.d(TAG, "prevRingMode:" + prmode);

			if (AudioManager.RINGER_MODE_NORMAL == prmode || AudioManager.RINGER_MODE_VIBRATE == prmode) {
				Log.d(TAG, "setRingerMode to " + prmode + ", ringChangeIgnore:" + ringChangeIgnore);
				ringChangeIgnore = true;
				am.setRingerMode(prmode);
				goAction = true;
			}
		}
		else
		{
			ringChangeIgnore = true;
			setStreamMute(context, am, false);
			goAction = true;
		}
		if (goAction)
		{
			// The alert starts 500 ms after the sound is brought back.
			Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
	        	// Shared by the completion listener, the vibration timer and the catch block, so
	        	// returnRingModeToSilent runs at most once per alert.
	        	boolean completed = false;
	        	public void run() {
	        		boolean canDoSound = false;
					try
		    		{
						if (!am.isMusicActive() && !Util.isCallActive(getApplicationContext()))
							canDoSound = true;
			    		// The notification sound plays only when the saved mode is normal, no
			    		// music is playing and no call is active.
			    		if (AudioManager.RINGER_MODE_NORMAL == getPrevRingMode() && canDoSound)
			    		{
							Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				            
							// This player is local. It is released in its own completion listener,
							// and stopAlarm does not track it.
							final MediaPlayer player = new MediaPlayer();
							player.setDataSource(getApplicationContext(), notification);
							player.prepare();
				            player.setLooping(false);
				            player.start();
				            player.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
							{
								@Override
								public void onCompletion(MediaPlayer mp)
								{
									player.stop();
									player.release();
									if (!completed)
									{
										completed = true;
										returnRingModeToSilent();
									}
								}
							});
			    		}
		    			// The vibration runs in every mode. Unless the sound plays and returns to
		    			// silence when it completes, its timer does, at duration + 500 = 1500 ms.
		    			long duration = 1000;
	    				{
		    				final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		    				vibrator.vibrate(duration);
		    				if (!(AudioManager.RINGER_MODE_NORMAL == getPrevRingMode() && canDoSound))
		    				{
		    					Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
											public void run() {
												if (vibrator != null) {
													vibrator.cancel();
													if (!completed)
													{
														completed = true;
														returnRingModeToSilent();
													}
												}
											}
										}, duration + 500);
		    				}
	    				}
		    		}
		            catch (Exception e) {
		            	if (!completed)
		            	{
		            		completed = true;
		            		returnRingModeToSilent();
		            	}
		            }
	            }
	        }, 500);
		}
	}

	public static void stopAlarm()
	{
    	if (vibrator != null)
    	{
    		vibrator.cancel();
    		vibrator = null;
    	}
    	if (mediaPlayer != null)
    	{
    		mediaPlayer.stop();
    		mediaPlayer.release();
    		mediaPlayer = null;
    	}
	}

    public static int getPrevRingMode() {
    	// Loads the value lazily. Without prefs it defaults to normal and caches that value.
    	if (-1 == prevRingMode)
    	{
	    	if (prefs != null)
	    	{
	    		prevRingMode = prefs.getInt(PrefsData.PREV_RING_MODE);
	    	}
	    	else
	    	{
	    		prevRingMode = AudioManager.RINGER_MODE_NORMAL;
	    	}
    	}
		Log.e(TAG, "getPrevRingMode():"+prevRingMode);
		return prevRingMode;
	}

	public static void setPrevRingMode(int pmode) {
		// Writes the value through to prefs. Passing -1 clears the saved mode.
		prevRingMode = pmode;
    	if (prefs != null)
    	{
    		prefs.setInt(PrefsData.PREV_RING_MODE, prevRingMode);
    	}
		Log.e(TAG, "setPrevRingMode():"+prevRingMode);
	}
	
	public static int getAlarmLoopCount() {
		return alarmLoopCount;
	}

	public static void setAlarmLoopCount(int alarmLoopCount) {
		BridgeService.alarmLoopCount = alarmLoopCount;
	}

	public static int getCurrentSleepStatus() {
		// Loads the status lazily from prefs. Without prefs it defaults to STATUS_NORMAL.
		if (currentSleepStatus == STATUS_NOT_READY)
		{
	    	if (prefs != null)
	    	{
	    		currentSleepStatus = prefs.getInt(PrefsData.SLEEP_STATUS);
	    	}
	    	else
	    	{
	    		currentSleepStatus = STATUS_NORMAL;
	    	}
		}
		Log.e(TAG, "getCurrentSleepStatus():"+currentSleepStatus);
		return currentSleepStatus;
	}

	public static void setCurrentSleepStatus(int currentSleepStatus) {
		// Writes the status through to prefs, so it survives a service restart.
		BridgeService.currentSleepStatus = currentSleepStatus;
    	if (prefs != null)
    	{
    		prefs.setInt(PrefsData.SLEEP_STATUS, BridgeService.currentSleepStatus);
    	}
		Log.e(TAG, "setCurrentSleepStatus():"+currentSleepStatus);
	}

	public boolean needWakeUp4CallIn(String callNumber)
	{
		boolean ret = false;
		if (prefs != null)
		{
			if (STATUS_SLEEPING == getCurrentSleepStatus())
			{
				boolean phone_priority = prefs.getBoolean(PrefsData.CHECKBOX_PHONE_PRIORITY);
				boolean permit_contact = prefs.getBoolean(PrefsData.CHECKBOX_PERMIT_CONTACT);
				if (phone_priority)
				{
					if (permit_contact)
					{
						{
							String name = Util.getNameByPhoneNumber(getApplicationContext(), callNumber);
							if (!callNumber.equals(name))
								ret = true;
						}
					}
					else
					{
						ret = true;
					}
				}
			}
		}
		return ret;
	}
	
	public boolean needWakeUp4SmsIn(String smsFrom)
	{
		boolean ret = false;
		if (prefs != null)
		{
			if (STATUS_SLEEPING == getCurrentSleepStatus())
			{
				boolean sms_priority = prefs.getBoolean(PrefsData.CHECKBOX_SMS_PRIORITY);
				boolean permit_contact = prefs.getBoolean(PrefsData.CHECKBOX_PERMIT_CONTACT);
				if (sms_priority)
				{
					if (permit_contact)
					{
						{
							String name = Util.getNameByPhoneNumber(getApplicationContext(), smsFrom);
							if (!smsFrom.equals(name))
								ret = true;
						}
					}
					else
					{
						ret = true;
					}
				}
			}
		}
		return ret;
	}
	
	public boolean needWakeUp4AppIn(String appFrom)
	{
		boolean ret = false;
		if (prefs != null)
		{
			if (STATUS_SLEEPING == getCurrentSleepStatus())
			{
				ret = true;
			}
		}
		return ret;
	}
	
	@SuppressWarnings("deprecation")
	private void returnRingModeToSilent()
	{
		Context context = getApplicationContext();
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (Util.SILENT_ENABLE == Util.possibleDoSilent(context)) {
			int ringMode = am.getRingerMode();
			
			if (ringMode != AudioManager.RINGER_MODE_SILENT)
			{
				ringChangeIgnore = true;
				am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
		}
		else
		{
			ringChangeIgnore = true;
			setStreamMute(context, am, true);
		}
	}
}
