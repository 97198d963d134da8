package com.belrarex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Like IntentService, but the start requests wait in a PriorityBlockingQueue and are handled one
 * at a time on a worker thread. The queue hands out the least request first, as ordered by the
 * subclass's QueuedRequest. A request that isNewRequest finds already queued is dropped. Each
 * message sent to handler makes the worker take the head of the queue and pass its intent to
 * onHandleIntent. Once the queue is empty the service stops itself, unless a newer start came in.
 */
public abstract class PriorityIntentService extends Service {

    private final String name;
    private boolean redelivery;
    private volatile Looper serviceLooper;
    private int lastStartId;

    protected final PriorityBlockingQueue<QueuedRequest> requestQueue = new PriorityBlockingQueue<QueuedRequest>();
    /**
     * Set by a "stop" start. Queued requests are then dropped instead of handled.
     */
    protected volatile boolean stopRequested = false;
    protected Handler handler;

    /**
     * A queued start request. priority is the intent's "priority" extra and timestamp its
     * "modTime" extra (the time of the request when absent).
     */
    protected abstract static class QueuedRequest implements Comparable {
        protected Intent intent;
        protected int startId;
        protected int priority;
        protected long timestamp;
        protected int attempts;
    }

    public PriorityIntentService(String name) {
        super();
        this.name = name;
    }

    /**
     * True makes the system deliver the last intent again if the process dies before it is
     * handled, as IntentService does.
     */
    public void setIntentRedelivery(boolean enabled) {
        redelivery = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("PriorityIntentService[" + name + "]");
        thread.start();

        serviceLooper = thread.getLooper();
        handler = new Handler(serviceLooper) {
            @Override
            public void handleMessage(Message msg) {
                handleNextRequest();
            }
        };
    }

    /**
     * Fills the request from the intent and queues it if isNewRequest accepts it. A null intent
     * or a start after a stop request queues nothing.
     */
    protected void enqueue(QueuedRequest request, Intent intent, int startId) {
        synchronized (this) {
            lastStartId = startId;
            if (intent == null || stopRequested) {
                return;
            }
            request.intent = intent;
            request.startId = startId;
            request.priority = intent.getIntExtra("priority", 0);
            request.timestamp = intent.getLongExtra("modTime", System.currentTimeMillis());
            if (isNewRequest(request, requestQueue)) {
                requestQueue.add(request);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.sendEmptyMessage(0);
        return redelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    private void handleNextRequest() {
        QueuedRequest request = requestQueue.poll();
        if (request != null) {
            if (stopRequested) {
                requestQueue.clear();
            } else {
                onHandleIntent(request.intent);
            }
        }
        synchronized (this) {
            if (requestQueue.isEmpty() && lastStartId != 0) {
                stopSelf(lastStartId);
            }
        }
    }

    @Override
    public void onDestroy() {
        serviceLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns false when an equal request is already in the queue.
     */
    protected abstract boolean isNewRequest(QueuedRequest newRequest, PriorityBlockingQueue queue);

    /**
     * Handles one request on the worker thread.
     */
    protected abstract void onHandleIntent(Intent intent);
}
