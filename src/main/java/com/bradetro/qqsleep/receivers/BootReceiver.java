/*
 * Reacts to two system broadcasts: after boot it starts BridgeService, and after a locale change
 * it rewrites the title of the monitoring sleep from the string resource and stores it back
 * through SleepListHandler. Any exception raised inside, including one from a null action, is
 * caught and only logged.
 */
package com.bradetro.qqsleep.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bradetro.qqsleep.R;
import com.bradetro.qqsleep.data.Sleep;
import com.bradetro.qqsleep.data.SleepListHandler;
import com.bradetro.qqsleep.services.BridgeService;

public class BootReceiver extends BroadcastReceiver {
    static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                context.startService(new Intent(context, BridgeService.class));
            } else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                Log.e(TAG, "onReceive():LOCALE_CHANGED");
                // refresh the localized title of the monitoring sleep
                Sleep s = SleepListHandler.getSleep4Monitoring();
                // Without a monitoring sleep there is nothing to retitle, so the update is
                // skipped.
                if (s != null) {
                    s.setTitle(context.getResources().getString(R.string.monitoring_sleep_class_name));
                    SleepListHandler.updateSleep4Monitoring(s);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }
}
