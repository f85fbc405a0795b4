/*
 * Restarts SendDataService when the periodic alarm fires. A null intent, or one with any other
 * action, is ignored. Otherwise the service is started as a foreground service with
 * SERVICE_PERIODIC_START set to true.
 */
package com.welvomex.ichecker.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.welvomex.ichecker.service.SendDataService;

/**
 * Fired by the alarm SendDataService schedules; starts the service again for a periodic send.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_START_PERIODIC_SERVICE = "com.welvomex.ichecker.START_PERIODIC_SERVICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_START_PERIODIC_SERVICE.equals(intent.getAction())) {
            return;
        }

        Intent serviceIntent = new Intent(context, SendDataService.class);
        serviceIntent.putExtra(SendDataService.SERVICE_PERIODIC_START, true);
        // startForegroundService is used because the receiver can run while the app is in the
        // background, where newer Android versions refuse a plain service start.
        ContextCompat.startForegroundService(context, serviceIntent);
    }
}
