/*
 * Uploads local files to a parent folder one queued request at a time and reports the outcome by
 * local broadcast. onStartCommand wraps each start in an UploadRequest and enqueues it unless the
 * session is invalid. isNewRequest rejects a second request for the same path and parent_id, and
 * comparePriority orders the queue. onHandleIntent uploads the file, records camera progress, and
 * on success starts a metadata sync. Transient failures, and camera uploads not yet allowed,
 * resend the same intent to the service and then block until the network or sync permission
 * returns, while listed error codes end the request instead.
 */
package com.belrarex.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belrarex.api.ApiException;
import com.belrarex.cache.FileCacheManager;
import com.belrarex.cache.SessionStore;
import com.belrarex.utils.AppUtils;
import com.belrarex.utils.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

public class BelrarexUploader extends PriorityIntentService {

    public BelrarexUploader() {
        super("Uploader");
    }

    /**
     * Static and volatile so other threads can see whether the service was destroyed; onDestroy
     * sets it and every start clears it.
     */
    public static volatile boolean destroyed = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        destroyed = false;

        UploadRequest request = new UploadRequest();

        // With an invalid session the start is not enqueued and all queued uploads are dropped.
        if(!SessionStore.isSessionValid(getApplicationContext())){
            requestQueue.clear();
            stopSelf();
            return START_NOT_STICKY;
        }

        if (intent != null) {
            String action = intent.getAction();
            // A stop request sets stopRequested but still falls through to enqueue this intent and
            // to the inherited start handling.
            if ("stop".equals(action)) {
                stopRequested = true;
                stopSelf();
            }
        }

        enqueue(request, intent, startId);
        return super.onStartCommand(intent, flags, startId);
    }

    protected final class UploadRequest extends QueuedRequest {

        @Override
        public int compareTo(Object another) {
            return comparePriority((QueuedRequest) another);
        }

        /**
         * Ascending by priority, then timestamp, then startId, and never 0; for example priority 0
         * sorts before the camera priority 200.
         */
        public int comparePriority(QueuedRequest another) {
            if (this.priority < another.priority) {
                return -1;
            } else if (this.priority > another.priority) {
                return 1;
            } else if (this.timestamp < another.timestamp) {
                return -1;
            } else if (this.timestamp > another.timestamp) {
                return 1;
            } else if (this.startId >= another.startId) {
                return 1;
            }
            return -1;
        }

    }

    @Override
    protected boolean isNewRequest(QueuedRequest newRequest,
                                  PriorityBlockingQueue queue) {

        Intent request = (Intent) newRequest.intent;
        long parent_id = request.getLongExtra("parent_id", 0);
        String filepath = request.getStringExtra("path");

        for (Iterator itr = queue.iterator(); itr.hasNext();) {
            Intent local = (Intent) ((QueuedRequest) itr.next()).intent;
            long localParent_id = local.getLongExtra("parent_id", 0);
            String localFilepath = local.getStringExtra("path");

            // A duplicate needs the same parent_id (0 when absent) and an equal path string.
            if (parent_id == localParent_id && filepath.equals(localFilepath)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        long parent_id = intent.getLongExtra("parent_id", 0);
        String filepath = intent.getStringExtra("path");
        long modTime = intent.getLongExtra("modTime", 0);
        int priority = intent.getIntExtra("priority", 0);
        // Camera uploads have priority 200; the file name tells a video from a photo, so each
        // kind's modTime goes to its own last-uploaded time.
        boolean video = priority == 200 && FileUtils.isVideoFile(filepath);
        boolean photo = priority == 200 && !video;
        boolean absolutePriority = photo || video;
        boolean deleteAfterUpload = intent.getBooleanExtra("deleteAfterUpload", false);
        boolean autoUploadEnabled = FileCacheManager.isCameraSyncEnabled(getApplicationContext());

        // Non-camera uploads always proceed; camera uploads proceed only while camera sync is
        // enabled and file sync is allowed. A camera upload with camera sync disabled matches
        // neither branch and is dropped.
        if ((!absolutePriority)
                || (absolutePriority && autoUploadEnabled && FileCacheManager.isFileSyncAllowed(getApplicationContext()))) {

            Log.i(getClass().getSimpleName(), "start: " + filepath);

            try {

                FileCacheManager.uploadNewFile(this, filepath, parent_id);

                // A modTime of 0 means none was given, so the last-uploaded times stay unchanged.
                if (modTime != 0) {
                    if (photo) {
                        SessionStore.setLastPhotoModifiedTimeUploaded(this, modTime);
                    } else if (video) {
                        SessionStore.setLastVideoModifiedTimeUploaded(this, modTime);
                    }
                }
                if (deleteAfterUpload) {
                    (new File(filepath)).delete();
                }
                onUploadFinished(parent_id,filepath);

            } catch (ApiException e) {
                // These error codes and types end the request for good: it is not resent, and the
                // failure goes to onUploadFailed.
                if (e.getErrorCode() == 185 || e.getErrorCode() == 119 || e.getErrorCode() == 118 || e.getErrorCode() == 117
                        || e.getErrorCode() == 137 || e.getType() == ApiException.ErrorType.FILE_GREATERTHAN250MB
                        || e.getType() == ApiException.ErrorType.FILE_CANNOTBEUPLOADED) {
                    // Codes 119 and 118 drop every queued upload and, when the account quota is
                    // above 0, resync the account; a resync failure is only printed. Codes 185 and
                    // 117 drop the queue without a resync.
                    if (e.getErrorCode() == 119 || e.getErrorCode() == 118) {
                        requestQueue.clear();
                        if (SessionStore.getAccount(this).getQuota() > 0) {
                            try {
                                SessionStore
                                        .syncAccount(getApplicationContext());
                            } catch (ApiException e1) {
                                e1.printStackTrace();
                            }
                        }
                    } else if (e.getErrorCode() == 185 || e.getErrorCode() == 117) {
                        requestQueue.clear();
                    }
                    if (deleteAfterUpload) {
                        (new File(filepath)).delete();
                    }
                    onUploadFailed(parent_id,e);
                } else {

                    // The extras are written back with the values just read, so defaults such as
                    // priority 0 or modTime 0 become explicit before the intent is started again.
                    intent.putExtra("priority", priority);
                    intent.putExtra("parent_id", parent_id);
                    intent.putExtra("path", filepath);
                    intent.putExtra("modTime", modTime);
                    intent.putExtra("deleteAfterUpload", deleteAfterUpload);

                    startService(intent);

                    try {
                        // Blocks this call, polling every 500 ms until the network is reported
                        // available; an interrupt ends the wait early.
                        while (!AppUtils
                                .isNetworkAvailable(getApplicationContext())) {
                            Thread.sleep(500);
                        }
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else if (absolutePriority && autoUploadEnabled) {

            // A camera upload held back only by sync permission is resent the same way, then waits
            // in 1000 ms steps until file sync is allowed.
            intent.putExtra("priority", priority);
            intent.putExtra("parent_id", parent_id);
            intent.putExtra("path", filepath);
            intent.putExtra("modTime", modTime);
            intent.putExtra("deleteAfterUpload", deleteAfterUpload);
            startService(intent);

            try {
                while (!FileCacheManager
                        .isFileSyncAllowed(getApplicationContext())) {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    private void onUploadFinished(long folderId, String filepath) {

        Log.i(getClass().getSimpleName(), "finished");

        Intent intent2 = new Intent("uploader_finished");
        intent2.putExtra("parent_id", folderId);
        LocalBroadcastManager.getInstance(BelrarexUploader.this).sendBroadcast(intent2);

        // A forced, metadata-only synchronizer run is started after each finished upload unless
        // one is already running.
        if(!BelrarexSynchronizer.syncRunning) {
            Intent intent=new Intent(BelrarexUploader.this,BelrarexSynchronizer.class);
            intent.putExtra("metadata_only", true);
            intent.putExtra("force_sync", true);
            startService(intent);
        }
    }

    private void onUploadFailed(long folderId,ApiException exc) {

        Log.i(getClass().getSimpleName(), "failed");

        // Called only from the terminal error path, where exc is set; text containing this string
        // closes the session instead of broadcasting a failure.
        if(exc.toString().contains("Authentication falied")) {
            Intent intent2=new Intent(this,BelrarexSynchronizer.class);
            intent2.setAction("close_session");
            startService(intent2);
        }
        else {

            // Listeners get the parent_id and the error message; a failure to broadcast is printed
            // and otherwise ignored.
            Intent intent2 = new Intent("uploader_failed");
            intent2.putExtra("parent_id", folderId);
            if(exc!=null) {
                intent2.putExtra("exception", exc.getErrorMessage(this));
            }
            else
            {
                intent2.putExtra("exception", "");
            }

            try {
                LocalBroadcastManager.getInstance(BelrarexUploader.this).sendBroadcast(intent2);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        destroyed = true;

    }
}
