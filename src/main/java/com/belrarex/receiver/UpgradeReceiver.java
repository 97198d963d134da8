/*
 * Handles the package-replaced broadcast and acts only when the replaced package is this app and a
 * session is still valid. It then re-enables BootReceiver, registers the repeating sync alarm if
 * it is missing, and starts a metadata-only, non-forced run of BelrarexSynchronizer.
 */
package com.belrarex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belrarex.cache.SessionStore;
import com.belrarex.service.BelrarexSynchronizer;

public class UpgradeReceiver extends BroadcastReceiver {

    private static final String TAG = UpgradeReceiver.class.getName();

    /**
     * This method is called every time that the application is upgraded.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Comprobamos que la application ha sido actualizada
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            Uri data = intent.getData();
            // The data URI has the form package:<name>, and its scheme-specific part is the
            // package name; this broadcast arrives for every replaced app, so the name is compared
            // with our own.
            String packageName = data.getSchemeSpecificPart();
            if ( packageName.equals(context.getPackageName()) ) {
                Log.i(TAG, "Upgrade of Belrarex");
                // Without a valid session nothing is restored, so the receiver and alarm stay as
                // onSessionClosed left them.
                if (SessionStore.isSessionValid(context)){
                    restoreAfterUpgrade(context);
                    startMetadataSync(context);
                }
            }
        }
    }

    private void restoreAfterUpgrade(Context context){
        BootReceiver.enableReceiver(context);
        // scheduleSync registers only when no alarm exists, so an alarm that survived the upgrade
        // is not duplicated.
        BootReceiver.scheduleSync(context);
        startMetadataSync(context);
    }

    private void startMetadataSync(Context context){
        Intent i = new Intent(context, BelrarexSynchronizer.class);
        i.putExtra("metadata_only", true);
        i.putExtra("force_sync", false);
        context.startService(i);
    }

}
