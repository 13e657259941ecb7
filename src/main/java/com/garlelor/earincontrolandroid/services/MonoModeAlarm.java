/*
 * Keeps a connected earpiece from shutting itself down in mono mode, using a broadcast receiver
 * that AlarmManager fires every five minutes. Each broadcast takes a partial wake lock. If there
 * is a connection, or the build is a debug build, it queues a request on the shared Manager that
 * nudges the master volume trim up and then down. Otherwise it releases the lock at once. SetAlarm
 * and CancelAlarm build identical PendingIntents, so a cancel matches the alarm that SetAlarm
 * registered.
 */
package com.garlelor.earincontrolandroid.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.garlelor.earincontrolandroid.GarlelorControlApplication;
import com.garlelor.earincontrolandroid.Manager;
import com.garlelor.earincontrolandroid.communication.garlelor.GarlelorCommunicator;

public class MonoModeAlarm extends BroadcastReceiver {
    /**
     * Key under which the nudge is queued on the shared Manager.
     */
    private static final String MONOMODEALARM_REQUEST_ID = "MonoModeAlarm";

    private static final String TAG = MonoModeAlarm.class.getSimpleName();
    private static final int ONE_MIN = 60 * 1000;
    private static final int FIVE_MIN = 5 * ONE_MIN;
    /**
     * 5 × 60 000 = 300 000 ms between alarm broadcasts.
     */
    private static final int INTERVAL = FIVE_MIN;

    public MonoModeAlarm() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Broadcast received for: " + intent);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // A partial wake lock keeps the CPU running but not the screen, so the queued request can
        // finish while the device sleeps.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

        wl.acquire();

        Log.d(TAG, "Wake lock aquired: " + wl.isHeld());

        // Debug builds skip the connection check and always queue the nudge.
        if(!Manager.getSharedManager().getGarlelorCommunicationController().isConnected() && !GarlelorControlApplication.BUILD_CONFIG_DEBUG) {
            // Not connected: release the wake lock right away
            wl.release();
            Log.d(TAG, "Wake lock released: " + !wl.isHeld());
        } else {
            // The lock stays held until the queued runnable has run, because the release happens
            // inside it.
            Manager.getSharedManager().enqueueRequest(MONOMODEALARM_REQUEST_ID, new Runnable() {
                @Override
                public void run() {
                    try {
                        // Nudge the master volume trim up and down to avoid the mono-mode auto-shutdown
                        GarlelorCommunicator comm = Manager.getSharedManager().getGarlelorCommunicationController().getConnectedCommunicator();

                        Log.d(TAG, "Trying to avoid mono-mode auto-shutdown...");
                        // Raising and then lowering the trim leaves the volume where it was while
                        // still sending traffic to the device.
                        comm.doVolMasterTrimIncrease();
                        comm.doVolMasterTrimDecrease();
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed reconnecting all: " + ex);
                    } finally {
                        wl.release();
                        Log.d(TAG, "Wake lock released: " + !wl.isHeld());
                    }
                }
            });
        }
    }

    public void SetAlarm(Context context)
    {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, MonoModeAlarm.class);
        // Request code 0 and flags 0 here must match CancelAlarm, or the cancel will not find this
        // alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // RTC_WAKEUP fires the first broadcast immediately and wakes the device for each repeat.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), INTERVAL, pi);
        Log.d(TAG, "Alarm started with interval: " + INTERVAL + " ms");
    }

    public void CancelAlarm(Context context)
    {
        Intent intent = new Intent(context, MonoModeAlarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);

        Log.d(TAG, "Alarm canceled");
    }

}
