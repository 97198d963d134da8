/*
 * Downloads whole files or medium-size thumbnail previews for files found by the intent's
 * "file_id" in FileCacheManager, and reports each outcome through local broadcasts. onStartCommand
 * drops all work when there is no valid session; otherwise it wraps each intent in a
 * PrioritizedTask and passes it to the PriorityIntentService queue. isNewRequest keeps the same
 * file and preview flag from being queued twice. onHandleIntent then decides what to download and
 * calls notifyFinished or notifyFailed. The static isRunning flag is true from the first start
 * command until onDestroy.
 */
package com.belrarex.service;

import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belrarex.api.ApiException;
import com.belrarex.api.ApiException.ErrorType;
import com.belrarex.cache.FileCacheManager;
import com.belrarex.cache.FileCacheManager.ThumbnailType;
import com.belrarex.cache.SessionStore;
import com.belrarex.model.FileInfo;
import com.belrarex.utils.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Service for managing the download of files and previews
 */
public class BelrarexDownloader extends PriorityIntentService {

	/**
	 * Volatile so that other threads read the current value without extra locking.
	 */
	public static volatile boolean isRunning = false;
	
    public BelrarexDownloader() {
        super("Downloader");
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isRunning = true;
        int retval = Service.START_NOT_STICKY;
        PrioritizedTask prioritizedTask = new PrioritizedTask();

        // With no session, every pending request is discarded and this intent is not queued.
        if (!SessionStore.isSessionValid(getApplicationContext())) {
        	//If there is no session stop the service
            requestQueue.clear();
            stopSelf();
            retval = Service.START_NOT_STICKY;
        } else {
            //Intent to stop the service
            if (intent != null && "stop".equals(intent.getAction())) {
                // Sets the inherited stop flag and requests a stop, yet the stop intent is still
                // enqueued below like any other.
                stopRequested = true;
                // If Stop is pressed, stop the service
                stopSelf();
            }
            super.enqueue(prioritizedTask,intent,startId);
            retval = super.onStartCommand(intent, flags, startId);
        }

		return retval;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	    isRunning = false;
	}

	@Override
	protected boolean isNewRequest(QueuedRequest req, PriorityBlockingQueue queue) {
        boolean isUnique=true;

        Intent service = req.intent;
        // A missing "file_id" reads as 0, so requests lacking the extra are treated as duplicates
        // of each other.
        long item=service.getLongExtra("file_id",0);

        boolean isPreview = service.getBooleanExtra("ispreview", false);

        for (Iterator<QueuedRequest> it = queue.iterator(); it.hasNext();) {
            PriorityIntentService.QueuedRequest element = it.next();
            Intent elem_service = element.intent;
            long elem_item=elem_service.getLongExtra("file_id",0);
            boolean elem_isPreview = elem_service.getBooleanExtra("ispreview", false);

            // Both fields must match: a preview of file 5 and a full download of file 5 can be
            // queued together.
            if (item == elem_item && isPreview == elem_isPreview){
                //Exact same request is already in the queue
                isUnique = false;
                break;
            }
        }

        return isUnique;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        File downloadedFile = null;
        long fileId = intent.getLongExtra("file_id", 0);
        FileInfo file = FileCacheManager.getFileById(this, fileId );
        boolean isPreview= intent.getBooleanExtra("ispreview", false);

        if(file != null) {

            Log.i(this.getClass().getSimpleName(),"started: " + file.getName());

            try {

                ThumbnailType auxType = ThumbnailType.NO_THUMBNAILS;
                // Selects the thumbnail size checked below; NO_THUMBNAILS is used when a full
                // download was asked for.
                if(isPreview) auxType = ThumbnailType.MEDIUM_THUMBNAILS;

                /* Download the preview and notify */
                if (isPreview
                        && !FileCacheManager.hasThumbnail(this,file,auxType)) {
                    if(FileUtils.isImageFile(file.getName())){
                        downloadedFile = FileCacheManager.downloadMediumThumbnail(this,file); //Medium thumbnail as preview of images
                    }else{
                        downloadedFile = FileCacheManager.downloadFile(this,file); //Thumbnail preview only for images, download the whole file otherwise
                        // Non-image files get the whole file even for a preview, so the finished
                        // broadcast reports a full download.
                        isPreview=false;
                    }
                } else {
                    // Starred files get the full file whenever favourites sync is allowed, even
                    // when only a preview was requested.
                    if (file.isStarred() && FileCacheManager.isFavoritesSyncAllowed(this)){
                        downloadedFile = FileCacheManager.downloadFile(this, file);
                    } else if (isPreview) {
                        downloadedFile = FileCacheManager.downloadMediumThumbnail(this,file);
                    }else if(!file.isStarred()){
                        downloadedFile = FileCacheManager.downloadFile(this, file);
                    }
                }

                // A null result counts as an error only when a download was expected; a starred
                // file skipped because favourites sync is disallowed ends without any broadcast.
                if(downloadedFile != null) {
                    notifyFinished(fileId, isPreview);
                }else if(!file.isStarred() || FileCacheManager.isFavoritesSyncAllowed(this)){
                    //A download was expected but nothing was downloaded
                    throw new ApiException(ErrorType.DOWNLOAD);
                }
            } catch (ApiException e) {

                notifyFailed(e);

            }
        }else {
            // notifyFailed only logs when given null, so an unknown file id sends no broadcast.
            notifyFailed(null);
        }
	}

    /**
     * Sends a local broadcast telling that the download has finished
     */
    private void notifyFinished(long fileId, boolean isPreview) {
        Log.i(this.getClass().getSimpleName(),"finished");
        // If the session ended during the download, no result is broadcast.
        if (SessionStore.isSessionValid(getApplicationContext())) {
            Intent downloadIntent = new Intent("downloader_finished");
            downloadIntent.putExtra("file_id", fileId);
            downloadIntent.putExtra("ispreview", isPreview);
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloadIntent);
        }

    }

    /**
     * Sends a local broadcast telling which error has occurred,
     * or closes the session if the authentication failed
     */
    private void notifyFailed(ApiException e){
        Log.i(this.getClass().getSimpleName(),"failed");
        if(e != null ) {
            if (SessionStore.isSessionValid(getApplicationContext())) {

                // An authentication failure, recognised by text in the exception, closes the
                // session through the synchronizer instead of being reported to listeners.
                if (e.toString().contains("Authentication falied")) {
                    // Ask the synchronizer to close the session
                    Intent intent = new Intent(this, BelrarexSynchronizer.class);
                    intent.setAction("close_session");
                    startService(intent);
                } else {

                    // Notify the error when downloading
                    Intent failedIntent = new Intent("downloader_failed");
                    // Listeners such as DownloadResultReceiver read this extra as the message
                    // passed to onDownloadFailed.
                    failedIntent.putExtra("exception", e.getErrorMessage(this));

                    LocalBroadcastManager.getInstance(this).sendBroadcast(failedIntent);
                }
            }
        }
    }

    /**
     * Class for the ordering criteria to dequeue the requests.
     */
    protected final class PrioritizedTask extends QueuedRequest {

        /**
         * Natural ordering used by a PriorityBlockingQueue without a comparator; such a queue
         * hands out the least element first.
         */
        @Override
        public int compareTo(Object another) {
            return comparePriority((PriorityIntentService.QueuedRequest) another);
        }

        /**
         * A negative result orders this request first. A smaller priority value goes first; at
         * equal priority the later timestamp goes first, so timestamps 100 and 200 put the 200
         * request ahead. After that, fewer attempts go first.
         */
        public int comparePriority(QueuedRequest another){
            int retval = 0;

            if (this.priority < another.priority ) {
                retval = -1;
            } else if (this.priority > another.priority ) {
                retval = 1;
            } else if ( this.timestamp < another.timestamp ) {
                retval = 1;
            } else if ( this.timestamp > another.timestamp ) {
                retval = -1;
            } else if ( this.attempts < another.attempts ) {
                retval = -1;
            } else {
                // Reached when attempts are equal or larger, so equal requests return 1 rather
                // than 0.
                retval = 1;
            }

            return retval;
        }

    }

}
