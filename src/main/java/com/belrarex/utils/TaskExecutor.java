package com.belrarex.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Helper class to execute an {@link AsyncTask} depending on the SDK.
 */
@SuppressLint("NewApi")
public class TaskExecutor {

    @SafeVarargs
    public static void executeTask(AsyncTask task, Object... params) {
        // From Honeycomb on, plain execute() runs tasks one after another. The thread pool
        // executor lets them run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }
}
