/*
 * Sets a new password using a user name, an activation code and an activate_user flag received as
 * intent extras, sent through CreatePasswordTask. The flag picks the API call: true, as sent by
 * ActivateUserActivity, calls activateUser, while false or missing, as from
 * ActivationCodeActivity, calls confirmPasswordRecovery. Success opens PasswordStoredActivity with
 * the user and the trimmed password. Failure shows a toast and closes this screen.
 */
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

public class CreateNewPasswordActivity extends OrangeBaseActivity
{
    Toolbar toolbar;
    ActionBar actionBar;
    MyTextView  toolbarTitle;

    /**
     * Both come from the starting intent and are sent untouched as the first two task parameters;
     * either is null if its extra was missing.
     */
    private String userName;
    private String activationCode;
    /**
     * Set by submitPassword from the trimmed field and forwarded by onPasswordSuccess.
     */
    private String newPassword;
    private EditText passwordEdit;
    private EditText confirmEdit;
    private MyTextView createButton;
    /**
     * Read in onCreate on the UI thread and later in createPassword on the background thread to
     * choose the API call; nothing changes it after onCreate.
     */
    private boolean activateUser;

    @SuppressWarnings( "deprecation" )
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
        {
            requestWindowFeature( Window.FEATURE_NO_TITLE );
        }

        setContentView( R.layout.activity_create_new_password );

        toolbar = findViewById( R.id.create_password_toolbar );
        setupToolbar();

        Intent intentUser = getIntent();
        userName = intentUser.getStringExtra( "extra_user" );
        activationCode = intentUser.getStringExtra( "extra_activation_code" );
        activateUser = intentUser.getBooleanExtra( "activate_user" , false );

        passwordEdit = findViewById( R.id.new_password_edit_text );
        FontLoader.applyDefaultFont( passwordEdit , getApplicationContext() );
        // Enables the button only while both password fields hold untrimmed text, and the confirm
        // watcher mirrors the rule. Both read fields assigned further down in onCreate, which
        // works because they run on later edits.
        passwordEdit.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence s , int start , int before , int count )
            {
                if ( ( s.length() != 0 ) && ( confirmEdit.getText().toString().length() != 0 ) )
                {
                    createButton.setEnabled( true );
                }
                else
                {
                    createButton.setEnabled( false );
                }
            }

            @Override
            public void beforeTextChanged( CharSequence s , int start , int count , int after )
            {
            }

            @Override
            public void afterTextChanged( Editable s )
            {
            }
        } );

        confirmEdit = findViewById( R.id.confirm_password_edit_text );
        FontLoader.applyDefaultFont( confirmEdit , getApplicationContext() );
        confirmEdit.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence s , int start , int before , int count )
            {
                if ( ( s.length() != 0 ) && ( passwordEdit.getText().toString().length() != 0 ) )
                {
                    createButton.setEnabled( true );
                }
                else
                {
                    createButton.setEnabled( false );
                }
            }

            @Override
            public void beforeTextChanged( CharSequence s , int start , int count , int after )
            {
            }

            @Override
            public void afterTextChanged( Editable s )
            {
            }
        } );

        createButton = findViewById( R.id.create_new_password_button );
        if ( createButton != null )
        {
            createButton.setBackgroundResource( R.drawable.gray_button_style );
            createButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPassword();
                }
            } );
            // Disabled at start; the watchers enable it once both fields have text.
            createButton.setEnabled( false );
        }

        confirmEdit.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // ACTION_UP only gives one submit per Enter press; the isEnabled check mirrors the
                // button's gate.
                if ( ( i == KeyEvent.KEYCODE_ENTER ) && ( keyEvent.getAction() == KeyEvent.ACTION_UP ) )
                {
                    if ( createButton.isEnabled() )
                    {
                        submitPassword();
                    }
                }
               // Returning false leaves the event unconsumed.
               return false;
            }
        } );
    }

    /**
     * Validates in order and stops at the first failure: empty password, trimmed length outside 6
     * to 9, empty confirmation, then mismatch. For example "abc12" is rejected for length, and
     * "abc123" with confirmation "abc124" is rejected for mismatch.
     */
    public void submitPassword()
    {
        newPassword = passwordEdit.getText().toString().trim();
        String confirmPass = confirmEdit.getText().toString().trim();

        if ( newPassword.length() == 0 )
        {
            passwordEdit.requestFocus();
        }
        // Passwords must be 6 to 9 characters long
        else if ( newPassword.length() < 6 || newPassword.length() > 9 )
        {
            passwordEdit.requestFocus();
            ToastUtils.showToast( this , R.string.error_password_length_contraint );
        }
        else if ( confirmPass.length() == 0 )
        {
            confirmEdit.requestFocus();
        }
        else if ( !newPassword.equals( confirmPass) )
        {
            confirmEdit.requestFocus();
            ToastUtils.showToast( this , R.string.error_confirm_and_pass_not_match );
        }
        else
        {
            CreatePasswordTask myTask = new CreatePasswordTask();
            trackTask( myTask );
            // The order user, activation code, new password must match the indices read in
            // createPassword.
            TaskExecutor.executeTask( myTask , new String[]{ userName , activationCode , newPassword } );
        }
    }

    public class CreatePasswordTask extends AsyncTask< String , Void , Boolean>
    {
        /**
         * Set only when the API throws, so handleResult sees a non-null error whenever the result
         * is false.
         */
        private ApiException error;

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the background call, so the inputs are locked first.
            lockInputs();
        }

        @Override
        protected Boolean doInBackground( String... params )
        {
            return createPassword( params );
        }

        @Override
        protected void onPostExecute( Boolean result )
        {
            handleResult( result );
        }

        /**
         * Starts at true and becomes false only when the chosen API call throws ApiException;
         * other exception types are not caught here.
         */
        protected Boolean createPassword( String... params )
        {
            Boolean result = true;

            String userName = params[ 0 ];
            String activationCode = params[ 1 ];
            String newPassword = params[ 2 ];

            try
            {
                OrangeAccountApi api = new OrangeAccountApi( CreateNewPasswordActivity.this );
                if ( !activateUser )
                {
                    api.confirmPasswordRecovery(userName, activationCode, newPassword);
                }
                else
                {
                    api.activateUser(userName, activationCode, newPassword);
                }
            }
            catch ( ApiException errorCode )
            {
                error = errorCode;
                result = false;
            }

            return result;
        }
        protected void handleResult( Boolean bResult )
        {
            if ( bResult )
            {
                onPasswordSuccess();
            }
            else
            {
                showError( error );
            }
        }

    }

    /**
     * Disables the button as well as both fields, so neither a tap nor Enter (which checks
     * isEnabled) can start a second task while one runs; it also hides the keyboard and shows
     * loading.
     */
    public void lockInputs()
    {
        createButton.setEnabled( false );
        passwordEdit.setEnabled( false );
        confirmEdit.setEnabled( false );
        AppUtils.hideSoftKeyboard( this );
        showLoading();
    }

    /**
     * Re-enables the inputs first so the screen is usable if the user returns to it, then forwards
     * the user and password; unlike ChangePasswordActivity, no from_settings extra is sent.
     */
    public void onPasswordSuccess()
    {
        createButton.setEnabled( true );
        passwordEdit.setEnabled( true );
        confirmEdit.setEnabled( true );
        hideLoading();
        Intent storedIntent = new Intent( this , PasswordStoredActivity.class );
        storedIntent.putExtra( "extra_user" , userName );
        storedIntent.putExtra( "extra_password" , newPassword );
        startActivityForResult( storedIntent , 0 );
    }

    public void showError( ApiException error )
    {
        createButton.setEnabled( true );
        passwordEdit.setEnabled( true );
        confirmEdit.setEnabled( true );
        hideLoading();

        if ( error != null )
        {
            // Code -1 gets a generic message chosen by the activate_user flag, and other codes use
            // the exception's own message; a null error shows nothing.
            if ( error.getErrorCode() == -1 )
            {
                if ( activateUser )
                {
                    ToastUtils.showToast(this, R.string.error_activateusergeneric );
                }
                else
                {
                    ToastUtils.showToast(this, R.string.error_recoverypasswordresponsegeneric );
                }
            }
            else
            {
                ToastUtils.showToast(this, error.getErrorMessage(this));
            }
        }

        // The screen closes after every failure, including the toast-free case, returning to
        // whichever screen started it.
        finish();
    }

    private void setupToolbar()
    {
        toolbarTitle = findViewById( R.id.create_password_toolbar_title );

        setSupportActionBar( toolbar );
        actionBar = getSupportActionBar();

        if ( toolbarTitle != null )
        {
            toolbarTitle.setText(R.string.txt_create_password_title);
        }

        if ( actionBar != null )
        {
            // The home button becomes an up arrow, and the built-in title is hidden because the
            // toolbar's MyTextView shows it.
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setDisplayShowTitleEnabled( false );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                // Hides the keyboard, then the superclass still handles the item.
                AppUtils.hideSoftKeyboard( this );
                break;
        }

        return super.onOptionsItemSelected( item );
    }
}
