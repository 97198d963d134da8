package com.belrarex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the downloader's finished and failed broadcasts into callbacks. Any other action is
 * ignored.
 */
public abstract class DownloadResultReceiver extends BroadcastReceiver {

    /**
     * Callback to be implemented to handle the notification about a successful download.
     * 
     * @param fileId    Id of the downloaded file.
     */
    public abstract void onDownloadFinished(long fileId);

    public abstract void onDownloadFailed(String errorMessage);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("downloader_finished".equals(action)) {
            // A missing file_id arrives as 0.
            long file_id = intent.getLongExtra("file_id", 0);
            onDownloadFinished(file_id);

        } else if ("downloader_failed".equals(action)) {
            // May be null when the extra is absent.
            String exceptionmessage = intent.getStringExtra("exception");
            onDownloadFailed(exceptionmessage);
        }
    }

}
