/*
 * Login entry screen. On creation it clears stored session preferences, and it has buttons that
 * open the activation, password recovery and password change screens. The enter button is enabled
 * only while both fields are non-empty. Pressing it, or Enter in the password field, runs
 * attemptLogin, which checks the input locally and then runs WelcomeLoginTask to call
 * SessionStore.login off the UI thread. On success it re-enables boot sync, opens SetupActivity on
 * the first login or NavigationActivity otherwise, and finishes. On failure it shows a toast.
 */
package com.belrarex.orange;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.belrarex.activity.NavigationActivity;
import com.belrarex.activity.SetupActivity;
import com.belrarex.api.ApiException;
import com.belrarex.cache.SessionStore;
import com.belrarex.receiver.BootReceiver;
import com.belrarex.utils.AppUtils;
import com.belrarex.utils.MyTextView;
import com.belrarex.utils.TaskExecutor;
import com.belrarex.utils.ToastUtils;
import com.pandasecurity.clouddrive.R;

public class WelcomeActivity extends OrangeBaseActivity {

    ActionBar actionBar;
    MyTextView titleView;
    Toolbar toolbar;
    protected EditText userField;
    protected EditText passwordField;
    protected MyTextView enterButton;
    protected WelcomeLoginTask loginTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcomeorange);

        // Session preferences are cleared each time this screen is created. setDefaultValues runs
        // afterwards with readAgain set to true, so it fills in defaults from R.xml.preferences
        // for any key that has no value at that point, without overwriting existing values.
        SessionStore.clearPreferences(getApplicationContext());
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        // setLayerType exists only from API 11, hence the version check. It makes the content view
        // render through a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            View mainview = findViewById(android.R.id.content);

            if (mainview != null) {
                mainview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        toolbar = findViewById(R.id.welcome_orange_toolbar);
        initToolbar();

        // buttonEnter and enterButton look up the same id. buttonEnter only sets the background
        // here; the listener is attached through enterButton further down.
        MyTextView buttonEnter = findViewById(R.id.welcome_orange_enter_btn);
        MyTextView buttonForget = findViewById(R.id.welcome_orange_forgot_password_btn);
        MyTextView buttonChange = findViewById(R.id.welcome_orange_change_password_btn);
        MyTextView buttonCreate = findViewById(R.id.welcome_orange_create_password_btn);

        if (buttonEnter != null) {
            buttonEnter.setBackgroundResource(R.drawable.orange_button_style);
        }

        // Each of the three navigation buttons opens its screen with request code 0, and this
        // screen stays open underneath.
        if (buttonCreate != null) {
            buttonCreate.setBackgroundResource(R.drawable.gray_button_style);

            buttonCreate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WelcomeActivity.this, ActivateUserActivity.class);

                    startActivityForResult(intent, 0);
                }
            });
        }
        if (buttonForget != null) {
            buttonForget.setBackgroundResource(R.drawable.rounded_orange_button_style);

            buttonForget.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WelcomeActivity.this, RestorePasswordActivity.class);

                    startActivityForResult(intent, 0);
                }
            });

        }
        if (buttonChange != null) {

            buttonChange.setBackgroundResource(R.drawable.rounded_orange_button_style);

            buttonChange.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WelcomeActivity.this, ChangePasswordActivity.class);

                    startActivityForResult(intent, 0);
                }
            });
        }

        userField = findViewById(R.id.welcome_orange_user_et);
        // passwordField and enterButton are assigned later in onCreate; the watchers only run on
        // later edits. For example, user "a" with an empty password disables the button, and
        // typing "x" as the password enables it.
        userField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Lengths here include spaces, so whitespace-only input can enable the button;
                // attemptLogin trims it and rejects it.
                if (text.length() != 0 && passwordField.getText().toString().length() != 0) {
                    enterButton.setEnabled(true);
                }
                else {
                    enterButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordField = findViewById(R.id.welcome_orange_password_et);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (text.length() != 0 && userField.getText().toString().length() != 0) {
                    enterButton.setEnabled(true);
                }
                else {
                    enterButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The button starts disabled and becomes enabled only when a watcher sees text in both
        // fields.
        enterButton = findViewById(R.id.welcome_orange_enter_btn);

        if (enterButton != null) {
            enterButton.setEnabled(false);
            enterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    attemptLogin();
                }
            });
        }

        // Same rule as on the recovery screen: act only on key-up and only when the button is
        // enabled, then return false so the field still handles the key.
        passwordField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (enterButton.isEnabled()) {
                            attemptLogin();
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * The checks run in order: empty user, empty password, then password length after trimming.
     * Each failed check focuses the field and shows a toast without calling the network.
     */
    private void attemptLogin() {

        String user = userField.getText().toString().trim();

        if (user.length() == 0) {
            userField.requestFocus();
            ToastUtils.showToast(this, R.string.tst_user_required);
            return;
        }

        String password = passwordField.getText().toString().trim();

        if (password.length() == 0) {
            passwordField.requestFocus();
            ToastUtils.showToast(this, R.string.tst_password_required);
            return;
        }

        // A trimmed password must be 6 to 9 characters long. "abc12" (5) and "abcdefghij" (10) are
        // refused, while "abcdef" (6) and "abcdefghi" (9) go through. A refusal shows the same
        // message the server's credential errors map to in onLoginFailed.
        if (password.length() < 6 || password.length() > 9) {
            passwordField.requestFocus();
            ToastUtils.showToast(WelcomeActivity.this, R.string.error_incorrectuserpassword);
            return;
        }
        else {
            loginTask = new WelcomeLoginTask();
            trackTask(loginTask);

            TaskExecutor.executeTask(loginTask, new String[]{user, password});
        }
    }

    /**
     * Only enterButton is disabled while the task runs; the text fields stay editable.
     */
    protected void onLoginStarted() {
        enterButton.setEnabled(false);

        AppUtils.hideSoftKeyboard(WelcomeActivity.this);

        showLoading();
    }

    /**
     * enterButton is not re-enabled because openSetup and openNavigation both finish this
     * activity.
     */
    protected void onLoginSuccess() {
        hideLoading();
        restartBootServices();
        openNextScreen();
    }

    /**
     * Error codes 100, 101 and 117 all show the incorrect user or password text, and other codes
     * show the ApiException's own message. A null error restores the UI with no toast.
     */
    protected void onLoginFailed(ApiException error) {
        enterButton.setEnabled(true);

        hideLoading();

        userField.requestFocus();

        if (error != null) {

            int errorCode = error.getErrorCode();

            String errorMsg;

            if (errorCode == 100 || errorCode == 101 || errorCode == 117) {
                errorMsg = getString(R.string.error_incorrectuserpassword);
            }
            else {
                errorMsg = error.getErrorMessage(this);
            }
            ToastUtils.showToast(this, errorMsg);
        }
    }

    /**
     * Same flow as the login task in PasswordStoredActivity. error is set on the worker thread and
     * read in onPostExecute once the background work is done.
     */
    public class WelcomeLoginTask extends AsyncTask<String, Void, Boolean> {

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
         * Returns SessionStore.login's result. An ApiException is stored in error and turned into
         * false.
         */
        protected Boolean loginInBackground(String... params) {
            try {
                return SessionStore.login(WelcomeActivity.this, params[0], params[1]);
            } catch (ApiException e) {
                this.error = e;
            }

            return false;
        }

        protected void handleResult(Boolean success) {
            if (success) {
                onLoginSuccess();
            }
            else {
                onLoginFailed(error);
            }
        }
    }

    private void initToolbar() {
        titleView = findViewById(R.id.welcome_activity_toolbar_title);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        if(titleView != null) {
            titleView.setText(R.string.txt_welcomeorange);
        }

        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Returning false ignores search requests, so no search UI opens over the login form.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    private void restartBootServices() {
        BootReceiver.enableReceiver(this);
        BootReceiver.scheduleSync(this);
    }

    /**
     * isCameraTipsShown works as a first-login flag: false leads to SetupActivity, true leads to
     * NavigationActivity.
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

    /**
     * The flag is set before SetupActivity starts, so later logins go to navigation. finish()
     * removes this login screen from the back stack.
     */
    private void openSetup() {
        SessionStore.setCameraTipsShown(this);
        Intent setup = new Intent(WelcomeActivity.this, SetupActivity.class);
        startActivity(setup);

        finish();
    }


    private void openNavigation() {
        Intent intent = new Intent();
        intent.setClass(WelcomeActivity.this, NavigationActivity.class);
        startActivity(intent);

        finish();
    }

}
