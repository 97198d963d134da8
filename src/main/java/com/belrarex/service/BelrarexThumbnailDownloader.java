/*
 * Downloads small thumbnails in the background and reports each finished one by local broadcast.
 * onStartCommand records each start as an IntentRequest in requests and starts a DownloadLoop
 * thread when needsThread is set. That loop turns starts carrying a thumbnailposition into
 * ThumbnailRequests on the inherited requestQueue, or fills an empty queue from the cache's
 * pending thumbnail ids. onHandleIntent downloads one queued file and refills the queue the same
 * way once it is empty. The static stopped flag, the session check and the parent folder ids are
 * shared by the start path, the loop and the handler, and each of them drops pending work when the
 * session is invalid or the service is stopped.
 */
package com.belrarex.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belrarex.api.ApiException;
import com.belrarex.cache.FileCacheManager;
import com.belrarex.cache.SessionStore;
import com.belrarex.model.FileInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Responsible for downloading thumbnails in the background.
 */
public class BelrarexThumbnailDownloader extends PriorityIntentService {

    /**
     * Parent folder of the last positioned request moved into requestQueue. A different parent
     * clears the queue unless favoriteOrSearch is set. onHandleIntent resets it to 0 after a
     * refill, so with lastParentId 0 and an incoming parentId 7 while the queue holds entries, the
     * refilled ids are discarded.
     */
    private long lastParentId = 0;
    /**
     * Parent folder of the latest positioned start request; a different one empties requests in
     * onStartCommand before the new start is stored.
     */
    private long currentParentId = 0;
    /**
     * Pending start requests as (intent, startId) pairs. DownloadLoop always reads the head and
     * removes it only after handling it, so requests are consumed in arrival order.
     */
    public CopyOnWriteArrayList requests = new CopyOnWriteArrayList();
    /**
     * Taken from the most recent start intent and read later by the worker thread; when true, a
     * parent change keeps requestQueue intact.
     */
    private boolean favoriteOrSearch =false;
    Thread worker=null;

    public BelrarexThumbnailDownloader() {
        super("ThumbnailDownloader");
    }

    /**
     * Static and set false in onCreate; once true, onStartCommand stores no new requests, and the
     * loop, the handler and both callbacks drop their work.
     */
    public static boolean stopped = true;
    /**
     * True when no DownloadLoop is running: onCreate and the loop's exit set it, and
     * onStartCommand clears it as it starts a thread.
     */
    public static boolean needsThread = false;

    @Override
    public void onCreate() {
        super.onCreate();
        setIntentRedelivery(false);
        needsThread =true;
        stopped = false;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            // An invalid session drops both unread start requests and queued downloads and stops
            // the service, returning START_NOT_STICKY instead of the START_STICKY at the end.
            if(!SessionStore.isSessionValid(getApplicationContext())){
                stopped = true;
                requests.clear();
                requestQueue.clear();
                stopSelf();
                return START_NOT_STICKY;
            }

            if ("thumbnail_downloader_stop".equals(action)) {
                stopped = true;
                requests.clear(); //Limpiar solicitudes
                stopSelf();
                return START_NOT_STICKY;
            }

            // Only starts carrying a thumbnailposition are tied to a folder (parentfolderid
            // defaults to -1); a parent different from the previous one discards start requests
            // the loop has not read yet.
            int thumbnailposition = intent.getIntExtra("thumbnailposition", -1);
            long parentId = intent.getLongExtra("parentfolderid", -1);

            favoriteOrSearch = intent.getBooleanExtra("favorite_or_search",false);

            if(thumbnailposition!=-1)
            {
                if(currentParentId!=parentId)
                {
                    requests.clear();
                }
                currentParentId = parentId;
            }
        }

        // Null intents also reach this point and are stored; the loop treats them like starts
        // without a position.
        if(!stopped) {

            requests.add(new IntentRequest(intent,startId));

            // onStartCommand runs on the main thread, so from here a new DownloadLoop is started
            // only after the running one has set needsThread again on exit.
            if(needsThread) {
                needsThread = false;
                worker = new Thread(new DownloadLoop());
                worker.start();

            }

        }

        Log.d("PriorityIntentService", "Returning START_STICKY.");
        return START_STICKY;
    }

    /**
     * Pairs a start intent with its startId so the loop can copy both into a ThumbnailRequest.
     */
    class IntentRequest{

        private Intent intent;
        private int startId;
        public IntentRequest(Intent intent,int startId)
        {
            this.intent = intent;
            this.startId = startId;
        }
    }

    /**
     * Runs on its own thread, draining requests head first until the list is empty or stopped is
     * set.
     */
    private class DownloadLoop implements Runnable {

        @Override
        public void run() {

            Iterator head;
            // The iterator is rebuilt on each pass, so the loop always reads the current head and
            // ends as soon as requests is empty or stopped is set.
            while((head = requests.iterator()).hasNext() && !stopped) {

                // The head is taken from a snapshot, so a list cleared meanwhile cannot make
                // this read fail.
                IntentRequest currentRequest = (IntentRequest) head.next();

                // Re-checked per request because a stop or logout can happen while the loop runs;
                // the request is then consumed without queuing anything.
                if (stopped || !SessionStore.isSessionValid(BelrarexThumbnailDownloader.this)) {

                        if (requestQueue.size() > 0) {
                            requestQueue.clear();
                        }
                }
                else
                {
                    boolean empty = true;

                    if(currentRequest.intent !=null) {
                        int thumbnailposition = currentRequest.intent.getIntExtra("thumbnailposition", -1);
                        long parentId = currentRequest.intent.getLongExtra("parentfolderid", -1);
                        if(thumbnailposition!=-1)
                        {
                            empty = false;
                            // Switching to another folder discards the old folder's queued
                            // downloads, unless the latest start was a favorite or search listing.
                            if (requestQueue.size() > 0 && lastParentId != parentId && !favoriteOrSearch) {
                                requestQueue.clear();//Limpiar solicitudes
                            }
                            lastParentId = parentId;

                            ThumbnailRequest request = new ThumbnailRequest();
                            request.intent = currentRequest.intent;
                            request.startId = currentRequest.startId;
                            // The priority extra defaults to 0; under comparePriority a lower
                            // value sorts ahead.
                            request.priority = currentRequest.intent.getIntExtra("priority", 0);
                            if (isNewRequest(request, requestQueue)) {
                                requestQueue.add(request);
                                handler.sendEmptyMessage(0);
                            }
                        }

                    }

                    // A start without a position, or a null intent, only refills an empty queue
                    // from the cache's pending thumbnail ids, passing 100. Each id gets a bare
                    // intent holding just file_id, so its priority field is not set here and its
                    // thumbnailposition later reads -1.
                    if(empty)
                    {
                        if (requestQueue.size() == 0) {

                            ArrayList<Long> fileIds = FileCacheManager.getPendingThumbnailIds(BelrarexThumbnailDownloader.this, 100);

                            if (fileIds.size() > 0) {

                                for (Long fileid : fileIds) {

                                    ThumbnailRequest request = new ThumbnailRequest();
                                    Intent intent = new Intent();
                                    intent.putExtra("file_id", fileid.longValue());
                                    request.intent = intent;

                                    if (isNewRequest(request, requestQueue)) {
                                        requestQueue.add(request);
                                        handler.sendEmptyMessage(0);
                                    }
                                }
                            }
                        }
                    }
                }

                // Removed by identity, so a request added after a clear is not dropped unhandled.
                requests.remove(currentRequest);
            }

            // Lets the next start launch a new thread; any requests still left, for example after
            // stopped ended the loop, are dropped.
            needsThread=true;
            requests.clear();

        }
    }

    @Override
    protected boolean isNewRequest(QueuedRequest newRequest,
                                   PriorityBlockingQueue queue) {
        // Requests count as equal when their file_id extras match. A missing extra reads 0, so all
        // positioned starts lacking file_id count as one file.
        long id = newRequest.intent.getLongExtra("file_id", 0);

        for (Iterator itr = queue.iterator(); itr.hasNext();) {
            Intent local = ((QueuedRequest) itr.next()).intent;
            long localId = local.getLongExtra("file_id", 0);

            if (id == localId) {
                return false;
            }

        }

        return true;
    }

    protected final class ThumbnailRequest extends QueuedRequest {

        @Override
        public int compareTo(Object another) {
            return comparePriority((QueuedRequest) another);
        }

        /**
         * Orders by priority, then timestamp, then startId, smaller first; for example priority 0
         * comes before 5. It never returns 0: at equal priority and timestamp, the side whose
         * startId is equal or greater compares as greater.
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
    protected void onHandleIntent(Intent intent) {

        // Any queued work is dropped while the session is invalid, the service is stopped, or the
        // cache disallows thumbnail sync.
        if(!SessionStore.isSessionValid(this) || stopped
                || !FileCacheManager.isThumbnailSyncAllowed(this)){
            requestQueue.clear();
            return;
        }

        // Thumbnails are fetched only when hasOfflineCachePermission returns true. Otherwise
        // everything queued is dropped.
        if (SessionStore.hasOfflineCachePermission(this)) {

            long id = intent.getLongExtra("file_id", 0);

            long parentId = intent.getLongExtra("parentfolderid", -1);


            FileInfo file = null;

            // file_id defaults to 0 when absent; a lookup that finds no file is reported as a
            // failure with no exception.
            file = FileCacheManager.getFileById(this, id);

            int thumbnailposition = intent.getIntExtra("thumbnailposition", -1);

            if (file != null) {

                Log.i(getClass().getSimpleName(), "started: " + file.getName());
                try {
                    if (!FileCacheManager.hasThumbnail(this, file, FileCacheManager.ThumbnailType.SMALL_THUMBNAILS)) {
                        if (FileCacheManager.downloadSmallThumbnail(this, file) != null) {
                            onDownloadFinished(id,thumbnailposition, parentId);
                        } else {
                            // A null download result becomes a DOWNLOAD ApiException so it takes
                            // the same failure path as API errors.
                            throw new ApiException(ApiException.ErrorType.DOWNLOAD);
                        }
                    } else {
                        // If the thumbnail already exists, it is marked downloaded and it is
                        // reported as finished without downloading.
                        FileCacheManager.markThumbnailDownloaded(this, file.getId());
                        onDownloadFinished(id, thumbnailposition, parentId);
                    }
                }
                catch (ApiException exc){
                    onDownloadFailed(exc);
                }

            } else {
                onDownloadFailed(null);
            }

            // Once the queue drains, pending thumbnail ids are queued again, passing 100, so
            // downloads continue without new starts. Resetting lastParentId lets the next
            // positioned request with a non-zero parent clear these ids.
            if (stopped == false && requestQueue.size() == 0 && SessionStore.isSessionValid(this)) {

                lastParentId = 0;

                ArrayList<Long> fileIds = FileCacheManager.getPendingThumbnailIds(this, 100);

                for (Long fileid : fileIds) {

                    ThumbnailRequest request = new ThumbnailRequest();
                    Intent intent1 = new Intent();
                    intent1.putExtra("file_id", fileid);
                    request.intent = intent1;
                    if (isNewRequest(request, requestQueue)) {
                        requestQueue.add(request);
                        handler.sendEmptyMessage(0);
                    }

                }

            } else if (stopped == true || !SessionStore.isSessionValid(this)) {

                // A queue that still holds entries is left as is; it is cleared only when stopped
                // or when the session has ended.
                requestQueue.clear();
            }
        }
        else
        {
            requestQueue.clear();
        }
    }

    private void onDownloadFinished(long id, int thumbnailposition, long parentId) {

        // After a stop, a success is neither marked downloaded nor broadcast, even though the file
        // was fetched.
        if (stopped == false) {
            Log.i(getClass().getSimpleName(), "finished with parent id " + lastParentId);
            FileCacheManager.markThumbnailDownloaded(getApplicationContext(), id);

            // Listeners receive file_id and thumbnailposition, which is -1 for ids queued by a
            // refill.
            Intent intent2 = new Intent("thumbnail_downloader_finished");
            intent2.putExtra("file_id", id);
            intent2.putExtra("thumbnailposition", thumbnailposition);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);

        }
    }

    private void onDownloadFailed(ApiException exc) {

        if (stopped == false) {
            Log.i(getClass().getSimpleName(), "failed");

            // Only an exception whose text contains this string closes the session through
            // BelrarexSynchronizer; a null exception or any other failure is just logged.
            if(exc!=null && exc.toString().contains("Authentication falied")) {

                Intent intent2 = new Intent(this, BelrarexSynchronizer.class);
                intent2.setAction("close_session");
                startService(intent2);

            }
        }
    }
}
