/*
 * Turns phone-state broadcasts into BridgeService call callbacks. A ringing state reports an
 * incoming call through onHandleCallIn and remembers the number; a later idle state reports the
 * end through onHandleCallOff. The off-hook state is only logged. Static fields carry state from
 * one broadcast to the next, so the idle branch can reuse the ringing number and drop repeats that
 * arrive within the interval.
 */
package com.bradetro.qqsleep.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bradetro.qqsleep.services.BridgeService;

public class CallReceiver extends BroadcastReceiver {
    public static final String TAG = "CallReceiver";
    /**
     * One for the ringing and one for the idle branch. An event within callOkInterval ms (1000)
     * of the last accepted one of its state is dropped, so repeated broadcasts for one call are
     * handled once.
     */
    private static long lastCallTime = 0;
    private static long lastIdleTime = 0;
    static final int callOkInterval = 1000;
    /**
     * Number from the last accepted ringing event. The idle branch falls back to it when its own
     * broadcast carries no number, then clears it so a later call's idle event cannot report a
     * stale number.
     */
    private static String prevCallNumber = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        try {
            if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                String callNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                long ctime = System.currentTimeMillis();
                if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    // Example: idle broadcasts arrive at 10000 and 10600 ms. The second is 600 ms
                    // after the first, which is not above 1000, so it is dropped.
                    if ((ctime - lastIdleTime) > callOkInterval) {
                        lastIdleTime = ctime;
                        if (callNumber == null || "".equals(callNumber))
                            callNumber = prevCallNumber;
                        Log.i(TAG, "onReceive():EXTRA_STATE_IDLE " + callNumber);
                        try {
                            // An exception from the service call is caught here, so prevCallNumber
                            // below is still reset.
                            BridgeService.getSelf().onHandleCallOff(callNumber);
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                        }
                        prevCallNumber = null;
                    }
                } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    Log.i(TAG, "onReceive():EXTRA_STATE_OFFHOOK " + callNumber);
                } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    if ((ctime - lastCallTime) > callOkInterval) {
                        lastCallTime = ctime;
                        Log.i(TAG, "onReceive():EXTRA_STATE_RINGING " + callNumber);
                        // Stored before the callback, so the number is kept for the idle branch
                        // even if onHandleCallIn throws.
                        prevCallNumber = callNumber;
                        // incoming call
                        try {
                            BridgeService.getSelf().onHandleCallIn(callNumber);
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }
}
