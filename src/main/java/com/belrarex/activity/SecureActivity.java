/*
 * Base class for the shown activities, adding task tracking and two custom result codes.
 * Subclasses register background tasks with trackTask, and onDestroy cancels, with interruption,
 * any that have not finished. onActivityResult finishes on 777 and, on 888, sets 888 as its own
 * result before finishing, so callers that also extend this class close in turn; cancelAndFinish
 * starts that chain.
 */
package com.belrarex.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import java.util.HashSet;

public class SecureActivity extends AppCompatActivity {

    private boolean resultHandlingEnabled = true;

    /**
     * Raw set: the cast in onDestroy requires every entry to be an AsyncTask, and finished tasks
     * are never removed.
     */
    private HashSet runningTasks = new HashSet();

    @Override
    protected void onDestroy () {
        super.onDestroy();
        for (Object obj: runningTasks) {
            AsyncTask asyncTask = (AsyncTask)obj;
            if (asyncTask.getStatus()!= AsyncTask.Status.FINISHED) {
                asyncTask.cancel(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultHandlingEnabled) {
            // 777 just closes this screen; 888 also passes the result on to the caller
            if (resultCode == 777) {
                finish();
            } else if (resultCode == 888) {
                setResult(888);
                finish();
            }

        }
    }

    public void trackTask(AsyncTask task) {
        runningTasks.add(task);

    }

    protected void cancelAndFinish () {
        setResult(888);
        finish();
    }
}
