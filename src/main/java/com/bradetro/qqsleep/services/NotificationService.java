/*
 * Listens for posted status-bar notifications and passes each one's text to
 * AccessService.getSelf().saveMessage4Sleep on the main thread, skipping null text and this app's
 * own package. Ticker text is used when present; otherwise text is extracted from the notification
 * by AccessService. The bound instance is stored in a static field from onBind until onUnbind, so
 * other code can read or change the interruption filter through getSelf. SELF_PACKAGE_NAME is
 * filled in onCreate and compared against each notification's package.
 */
package com.bradetro.qqsleep.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {
	final static String TAG = "NotificationService";
	public static String SELF_PACKAGE_NAME = "";

	/**
	 * Set in onBind and cleared in onUnbind, so getSelf returns null whenever the listener is not
	 * bound.
	 */
	private static NotificationService self;

	public static NotificationService getSelf() {
		return self;
	}
	public int getInterruptionFilter(){
		return this.getCurrentInterruptionFilter();
	}
	public void setInterruptionFilter(int filter){
		// Any exception from requestInterruptionFilter is only logged, so the caller gets no sign
		// that the filter was not applied.
		try {
			this.requestInterruptionFilter(filter);
		} catch (Exception e) {
			Log.e(TAG,"setInterruptionFilter():"+e.toString());
		}
	}
	@Override
	public void onCreate() {
		SELF_PACKAGE_NAME = getApplicationContext().getPackageName();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to restart the service after it is killed.
		return Service.START_STICKY;
	}
	@Override
	public IBinder onBind(Intent intent) {
		self = this;
		Log.d(TAG, "onBind()");
		return super.onBind(intent);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		self = null;
		Log.d(TAG, "onUnbind()");
		return super.onUnbind(intent);
	}
	// 当收到一条消息的时候回调，event是收到的消息
	@Override
	public void onNotificationPosted(final StatusBarNotification event) {
		Log.d(TAG, "onNotificationPosted()");
		try {
			String msg;
			// Ticker text wins; only when it is null or empty does getText scan the notification,
			// and getText can return null, which the check below drops.
			if(TextUtils.isEmpty(event.getNotification().tickerText)){
				msg=getText(event);
			}
			else {
				msg = event.getNotification().tickerText.toString();
			}
			final String msgAll=msg;
			if (msg != null) {
				Log.e(TAG, "msg:" + msg);
				// Compared with the package captured in onCreate, so notifications posted by this
				// app are never saved.
				if (!SELF_PACKAGE_NAME.equals(event.getPackageName())) {
					// Zero delay on the main looper runs the save on the main thread after this
					// callback returns.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
						@Override
						public void run()
						{
							AccessService.getSelf().saveMessage4Sleep(getApplicationContext(),msgAll, event.getPackageName().toString());
						}
					},0);

				}
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		
	}
	/**
	 * Wraps the AccessService extraction so that a failure is logged and yields null instead of
	 * propagating.
	 */
	private String getText(StatusBarNotification event){
		String result=null;
		try {
			result=AccessService.getTextFromNotificationByAll(event.getNotification());
		} catch (Exception ex) {
			Log.e(TAG, "getText():"+ex.toString());
		}
		return result;
	}
}
