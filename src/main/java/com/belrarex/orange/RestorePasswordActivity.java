package com.belrarex.orange;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.belrarex.api.ApiException;
import com.belrarex.utils.AppUtils;
import com.belrarex.utils.FontLoader;
import com.belrarex.utils.MyTextView;
import com.belrarex.utils.TaskExecutor;
import com.belrarex.utils.ToastUtils;
import com.pandasecurity.clouddrive.R;

/**
 * Screen where a user requests a password recovery code. The button is enabled only while the
 * field has text, and both the button and the Enter key call startRecovery. startRecovery trims
 * the id and runs RecoveryRequestTask, which calls OrangeAccountApi.requestPasswordRecovery off
 * the UI thread. While the request runs, the field and button are disabled and the loading overlay
 * is shown. On success ActivationCodeActivity opens with the id in "extra_user"; on failure a
 * toast is shown.
 */
public class RestorePasswordActivity extends OrangeBaseActivity {

    protected MyTextView button;
    Toolbar toolbar;
    ActionBar actionBar;
    MyTextView titleView;
    protected EditText userField;
    protected String user;
    protected RecoveryRequestTask recoveryTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.activity_restore_password);

        toolbar = findViewById(R.id.restore_password_toolbar);
        initToolbar();

        userField = findViewById(R.id.restore_password_edit_text);
        FontLoader.applyDefaultFont(userField, getApplicationContext());


        // The button field is assigned further down in onCreate; the watcher only fires on later
        // edits. Whitespace-only text counts as non-empty here and is rejected by startRecovery.
        userField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (text.length() == 0 ) {
                    button.setEnabled(false);
                }
                else {
                    button.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Acts only on key-up, so one Enter press sends one request. Checking isEnabled stops
        // Enter from getting past an empty field or a request already in progress. Returning false
        // still lets the EditText handle the key.
        userField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (button.isEnabled()) {
                            startRecovery();
                        }
                    }
                }
                return false;
            }

        });

        button = findViewById(R.id.restore_password_button);

        // The button starts disabled because the field is empty when the screen opens; the text
        // watcher enables it later.
        if (button != null) {

            button.setBackgroundResource(R.drawable.gray_button_style);
            button.setEnabled(false);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRecovery();
                }
            });
        }

    }

    /**
     * Trimming turns "  abc " into "abc". A field holding only spaces becomes "" and is refused
     * here with a toast, before any task is created.
     */
    private void startRecovery() {
        user = userField.getText().toString().trim();

        if (user.length() == 0) {
            userField.requestFocus();
            ToastUtils.showToast(RestorePasswordActivity.this, R.string.tst_user_required);
            return;
        }

        // The trimmed id is kept in the user field so onRecoverySent can forward it. A new task is
        // needed on each call because an AsyncTask runs only once.
        recoveryTask = new RecoveryRequestTask();
        trackTask(recoveryTask);
        TaskExecutor.executeTask(recoveryTask, new String[]{user});
    }

    private void onRecoveryStarted() {
        button.setEnabled(false);
        userField.setEnabled(false);

        AppUtils.hideSoftKeyboard(RestorePasswordActivity.this);

        showLoading();
    }

    /**
     * The controls are re-enabled before ActivationCodeActivity opens, so they are usable again if
     * the user comes back to this screen.
     */
    private void onRecoverySent() {
        button.setEnabled(true);
        userField.setEnabled(true);

        hideLoading();

        Intent intent = new Intent(RestorePasswordActivity.this, ActivationCodeActivity.class);
        intent.putExtra("extra_user", user);

        startActivityForResult(intent, 0);
    }

    /**
     * An error code of -1 shows a generic recovery message, and any other code shows the
     * ApiException's own message. A null error shows no toast.
     */
    private void onRecoveryFailed(ApiException error) {
        button.setEnabled(true);
        userField.setEnabled(true);

        hideLoading();

        userField.requestFocus();

        if (error != null) {
            if (error.getErrorCode() == -1) {
                ToastUtils.showToast(RestorePasswordActivity.this, R.string.error_recoverypasswordrequestgeneric);
            } else {
                ToastUtils.showToast(RestorePasswordActivity.this, error.getErrorMessage(this));
            }

        }
    }

    private void initToolbar() {
        titleView = findViewById(R.id.restore_password_toolbar_title);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        if(titleView != null) {
            titleView.setText(R.string.txt_restore_password_title);
        }

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Up hides the soft keyboard first, then falls through to OrangeBaseActivity, which finishes
     * the screen. Other items go straight to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                AppUtils.hideSoftKeyboard(RestorePasswordActivity.this);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the recovery request: onPreExecute disables the UI, the request runs on a worker, and
     * onPostExecute on the UI thread picks the success or failure handler.
     */
    public class RecoveryRequestTask extends AsyncTask<String, Void, Boolean> {

        private ApiException error;

        @Override
        protected void onPreExecute() {
            onRecoveryStarted();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return requestInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            handleResult(success);
        }

        /**
         * success stays true unless requestPasswordRecovery throws. A JSONException reaches this
         * method already wrapped as an UNAVAILABLE ApiException.
         */
        protected Boolean requestInBackground(String... params) {
            String user = params[0];

            OrangeAccountApi api = new OrangeAccountApi(RestorePasswordActivity.this);

            boolean success = true;

            try {
                api.requestPasswordRecovery(user);
            } catch (ApiException e) {
                this.error = e;
                success = false;
            }

            return success;
        }

        protected void handleResult(Boolean success) {
            if (success) {
                onRecoverySent();
            } else {
                onRecoveryFailed(error);
            }
        }
    }

}
