/*
 * Reacts to the boot-completed broadcast by starting a one-off metadata-only, non-forced run of
 * BelrarexSynchronizer and registering a repeating wakeup alarm that starts the same service.
 * scheduleSync and onSessionClosed both build the PendingIntent from request code 0 and an intent
 * aimed at the synchronizer, so they address the same alarm registration. enableReceiver and
 * disableReceiver switch this manifest component on and off. onSessionClosed cancels the alarm and
 * then disables the receiver, so later boots do nothing until enableReceiver is called again.
 */
package com.belrarex.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.belrarex.service.BelrarexSynchronizer;

/**
 * On boot, requests a metadata synchronization and
 * registers a repeating alarm that will start the synchronizer
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * 12 h between alarm repeats.
     */
    private static final long DEFAULT_REPEAT_TIME = AlarmManager.INTERVAL_HALF_DAY;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only boot completion triggers work; any other action delivered here is ignored.
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
            requestMetadataSync(context);
            scheduleSync(context);
        }
    }

    public static void scheduleSync(Context context){
        Intent i = new Intent(context, BelrarexSynchronizer.class);
        // Only register the alarm if it is not registered yet
        if( PendingIntent.getService(context, 0, i, PendingIntent.FLAG_NO_CREATE) == null){
            // Flags 0 creates the PendingIntent, which is what makes the FLAG_NO_CREATE check
            // above return non-null on later calls.
            PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first run fires about 10000 ms (10 s) after this call on the elapsed-time clock,
            // waking the device, then roughly every 12 h; inexact timing lets the system shift or
            // batch the firings.
            alarm.setInexactRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP ,
                     SystemClock.elapsedRealtime() + 10000 ,
                     DEFAULT_REPEAT_TIME , pi );
        }
    }

    /**
     * Cancels the repeating alarm set by scheduleSync, and disables this receiver until the next
     * login enables it again.
     */
    public static void onSessionClosed(Context context){
        Intent i = new Intent(context, BelrarexSynchronizer.class);
        // FLAG_NO_CREATE yields null when no alarm was ever scheduled, in which case there is
        // nothing to cancel.
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pi);
            // Cancelling the PendingIntent as well as the alarm makes the FLAG_NO_CREATE lookup in
            // scheduleSync return null again, so a later scheduleSync registers a fresh alarm.
            pi.cancel();
        }
        // Runs whether or not an alarm existed.
        disableReceiver(context);
    }

    /**
     * Starts a metadata-only synchronization without forcing it
     */
    private void requestMetadataSync(Context context){
        Intent i = new Intent(context, BelrarexSynchronizer.class);
        i.putExtra("metadata_only", true);
        i.putExtra("force_sync", false);
        context.startService(i);
    }

    public static void enableReceiver(Context context){
        ComponentName appReceiver = new ComponentName(context, BootReceiver.class);
        // DONT_KILL_APP changes the component state without terminating the running app process.
        context.getPackageManager().setComponentEnabledSetting(
            appReceiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);
    }

    public static void disableReceiver(Context context){
        ComponentName appReceiver = new ComponentName(context, BootReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(
            appReceiver,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
    }

}
