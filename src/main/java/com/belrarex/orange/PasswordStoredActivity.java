/*
 * Screen shown after a password has been stored, started with the extras "extra_user",
 * "extra_password" and "from_settings". Its one button either logs in with those credentials on a
 * background task and then moves on to setup or navigation, or, when opened from settings, skips
 * the login and returns to NavigationActivity. Both paths re-enable the boot receiver and sync
 * scheduling, then close the screen with cancelAndFinish. The inner task's callbacks run on the UI
 * thread and drive the onLogin methods, which toggle the button and the loading overlay.
 */
package com.belrarex.orange;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;

import com.belrarex.activity.NavigationActivity;
import com.belrarex.activity.SetupActivity;
import com.belrarex.api.ApiException;
import com.belrarex.cache.SessionStore;
import com.belrarex.receiver.BootReceiver;
import com.belrarex.utils.MyTextView;
import com.belrarex.utils.TaskExecutor;
import com.belrarex.utils.ToastUtils;
import com.pandasecurity.clouddrive.R;

public class PasswordStoredActivity extends OrangeBaseActivity {

    Toolbar toolbar;
    ActionBar actionBar;
    MyTextView titleView;
    private MyTextView button;

    private PasswordStoredLoginTask loginTask;
    private String user;
    private String password;
    private boolean fromSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Before Honeycomb the window title bar is removed. requestWindowFeature must come before
        // setContentView, which is why it runs first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.activity_password_stored);

        toolbar = findViewById(R.id.password_stored_toolbar);
        initToolbar();

        Intent intent = getIntent();
        user = intent.getStringExtra("extra_user");
        password = intent.getStringExtra("extra_password");
        // fromSettings is false when the extra is absent, so a missing flag takes the login path.
        fromSettings = intent.getBooleanExtra("from_settings", false);

        button = findViewById(R.id.password_stored_button);
        button.setBackgroundResource(R.drawable.gray_button_style);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!fromSettings) {
                    startLogin();
                }
                else {
                    restartBootServices();

                    Intent navigation = new Intent(PasswordStoredActivity.this, NavigationActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing
                    // NavigationActivity in the task are closed instead of a new copy being
                    // stacked on top.
                    navigation.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(navigation);

                    cancelAndFinish();
                }
            }
        });
    }

    /**
     * A new task is built on each click because an AsyncTask can run only once. The array order,
     * user then password, is what loginInBackground reads as params[0] and params[1].
     */
    private void startLogin() {
        loginTask = new PasswordStoredLoginTask();
        trackTask(loginTask);
        TaskExecutor.executeTask(loginTask, new String[]{user, password});
    }

    protected void onLoginStarted() {
        button.setEnabled(false);

        showLoading();
    }

    /**
     * The overlay is hidden before the next screen opens. cancelAndFinish then closes this screen,
     * so Back does not return to it.
     */
    protected void onLoginSuccess() {
        button.setEnabled(true);

        hideLoading();
        restartBootServices();
        openNextScreen();

        cancelAndFinish();
    }

    /**
     * A null error means login returned false without throwing. In that case the UI is restored
     * with no toast.
     */
    protected void onLoginFailed(ApiException error) {
        button.setEnabled(true);

        hideLoading();

        button.setEnabled(true);

        if(error != null) {
            ToastUtils.showToast(this, error.getErrorMessage(this));
        }
    }

    private void initToolbar() {
        titleView = findViewById(R.id.password_stored_toolbar_title);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        if(titleView != null) {
            titleView.setText(R.string.txt_password_stored_title);
        }

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    private void restartBootServices() {
        BootReceiver.enableReceiver(this);
        BootReceiver.scheduleSync(this);
    }

    /**
     * isCameraTipsShown works as a first-login flag here: false leads to SetupActivity, true leads
     * to NavigationActivity.
     */
    private void openNextScreen() {
        boolean isUser = SessionStore.isCameraTipsShown(this);

        if(!isUser) {
            openSetup();
        }
        else {
            openNavigation();
        }
    }

    private void openSetup() {
        // The flag is set before SetupActivity starts, so a later login from this screen goes to
        // navigation.
        SessionStore.setCameraTipsShown(this);
        Intent setup = new Intent(PasswordStoredActivity.this, SetupActivity.class);
        startActivity(setup);
    }


    private void openNavigation() {
        Intent intent = new Intent();
        intent.setClass(PasswordStoredActivity.this, NavigationActivity.class);
        startActivity(intent);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker.
     * The error field is written on the worker and read only in onPostExecute, after the
     * background work has finished.
     */
    public class PasswordStoredLoginTask extends AsyncTask<String, Void, Boolean> {

        private ApiException error;

        @Override
        protected void onPreExecute() {
            onLoginStarted();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return loginInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            handleResult(success);
        }

        /**
         * Returns what SessionStore.login returns. If it throws an ApiException, the exception is
         * kept in error and false is returned, so handleResult takes the failure branch.
         */
        protected Boolean loginInBackground(String... params) {
            try {
                return SessionStore.login(PasswordStoredActivity.this, params[0], params[1]);
            } catch (ApiException e) {
                this.error = e;
            }

            return false;
        }

        protected void handleResult(Boolean success) {
            if (success) {
                onLoginSuccess();
            } else {
                onLoginFailed(error);
            }
        }
    }
}
