/*
 * Changes a user's password. The user name, current password, new password and confirmation must
 * all hold text before the change button is enabled, and submitChange then validates the trimmed
 * values in a fixed order before running ChangePasswordTask. The task locks the fields and shows
 * loading on the UI thread, calls OrangeAccountApi.changePassword on a background thread, and back
 * on the UI thread either opens PasswordStoredActivity or shows an error toast. userName and
 * newPassword are stored in fields by submitChange so the success step can forward them, along
 * with the from_settings flag read from the starting intent.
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

public class ChangePasswordActivity extends OrangeBaseActivity
{
    Toolbar toolbar;
    ActionBar actionBar;
    MyTextView  toolbarTitle;

    private EditText userEdit;
    private EditText actualPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmEdit;
    private MyTextView changeButton;
    /**
     * Set by submitChange from the trimmed inputs and read by onChangeSuccess to fill the
     * PasswordStoredActivity extras.
     */
    private String userName;
    private String newPassword;

    /**
     * Read from the from_settings extra, false when absent, and only passed through to
     * PasswordStoredActivity.
     */
    private boolean fromSettings;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
        {
            requestWindowFeature( Window.FEATURE_NO_TITLE );
        }

        setContentView( R.layout.activity_change_password );

        toolbar = findViewById( R.id.change_password_toolbar );
        setupToolbar();

        userEdit = findViewById( R.id.change_password_user );
        FontLoader.applyDefaultFont( userEdit , getApplicationContext() );
        // Each of the four watchers applies one rule from its own side: the button is enabled only
        // when the edited text and the other three fields are all non-empty. They read fields
        // assigned further down in onCreate, which works because they only run on later edits.
        userEdit.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence s , int start , int before , int count )
            {
                // Lengths here are untrimmed; trimming and the 6 to 9 length rule are left to
                // submitChange.
                if ( ( s.length() == 0 ) || ( actualPasswordEdit.getText().toString().length() == 0 ) ||
                        ( newPasswordEdit.getText().toString().length() == 0 )
                        || ( confirmEdit.getText().toString().length() == 0 ) )
                {
                    changeButton.setEnabled( false );
                }
                else
                {
                    changeButton.setEnabled( true );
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

        actualPasswordEdit = findViewById( R.id.change_password_actual_password );
        FontLoader.applyDefaultFont( actualPasswordEdit , getApplicationContext() );
        actualPasswordEdit.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence s , int start , int before , int count )
            {
                if ( ( s.length() == 0 ) || ( userEdit.getText().toString().length() == 0 ) ||
                        ( newPasswordEdit.getText().toString().length() == 0 )
                        || ( confirmEdit.getText().toString().length() == 0 ) )
                {
                    changeButton.setEnabled( false );
                }
                else
                {
                    changeButton.setEnabled( true );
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

        newPasswordEdit = findViewById( R.id.change_password_new_password );
        FontLoader.applyDefaultFont( newPasswordEdit , getApplicationContext() );
        newPasswordEdit.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence s , int start , int before , int count )
            {
                if ( ( s.length() == 0 ) || ( userEdit.getText().toString().length() == 0 ) ||
                        ( actualPasswordEdit.getText().toString().length() == 0 )
                        || ( confirmEdit.getText().toString().length() == 0 ) )
                {
                    changeButton.setEnabled( false );
                }
                else
                {
                    changeButton.setEnabled( true );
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

        confirmEdit = findViewById( R.id.change_password_confirm );
        FontLoader.applyDefaultFont( confirmEdit , getApplicationContext() );
        confirmEdit.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence s , int start , int before , int count )
            {
                if ( ( s.length() == 0 ) || ( userEdit.getText().toString().length() == 0 ) ||
                        ( actualPasswordEdit.getText().toString().length() == 0 )
                        || ( newPasswordEdit.getText().toString().length() == 0 ) )
                {
                    changeButton.setEnabled( false );
                }
                else
                {
                    changeButton.setEnabled( true );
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

        changeButton = findViewById( R.id.change_password_button );
        if ( changeButton != null )
        {
            changeButton.setBackgroundResource( R.drawable.gray_button_style );
            // Starts disabled until all four fields have text.
            changeButton.setEnabled( false );
            changeButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitChange();
                }
            } );
        }

        confirmEdit.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // ACTION_UP only, so one Enter on the confirmation field submits once; isEnabled
                // applies the button's gate to the keyboard.
                if ( ( i == KeyEvent.KEYCODE_ENTER ) && ( keyEvent.getAction() == KeyEvent.ACTION_UP ) )
                {
                    if ( changeButton.isEnabled() )
                    {
                        submitChange();
                    }
                }

                // Returning false keeps the key event unconsumed.
                return false;
            }
        } );

        Intent intent = getIntent();
        fromSettings = intent.getBooleanExtra( "from_settings" , false );
    }

    /**
     * Checks run top to bottom and stop at the first failure, focusing the offending field. An
     * empty password field only gets focus, while a wrong length or a mismatch also shows a toast.
     */
    private void submitChange()
    {
        userName = userEdit.getText().toString().trim();
        String actualPassword = actualPasswordEdit.getText().toString().trim();
        newPassword = newPasswordEdit.getText().toString().trim();
        String confirm = confirmEdit.getText().toString().trim();

        if ( userName.length() == 0 )
        {
            userEdit.requestFocus();
            ToastUtils.showToast( this , R.string.tst_user_required );
        }
        else if ( actualPassword.length() == 0 )
        {
            actualPasswordEdit.requestFocus();
        }
        // Passwords must be 6 to 9 characters long
        else if ( actualPassword.length() < 6 || actualPassword.length() > 9 )
        {
            // Lengths are measured after trim: "  abcdef  " counts 6 and passes, while
            // "abc1234567" counts 10 and is rejected here.
            actualPasswordEdit.requestFocus();
            ToastUtils.showToast( this , R.string.error_password_length_contraint );
        }
        else if ( newPassword.length() == 0 )
        {
            newPasswordEdit.requestFocus();
        }
        else if ( newPassword.length() < 6 || newPassword.length() > 9 )
        {
            newPasswordEdit.requestFocus();
            ToastUtils.showToast( this , R.string.error_password_length_contraint );
        }
        else if ( confirm.length() == 0 )
        {
            confirmEdit.requestFocus();
        }
        else if ( !newPassword.equals( confirm) )
        {
            // The comparison is exact and case-sensitive on trimmed text, so "Secret1" and
            // "secret1" do not match.
            confirmEdit.requestFocus();
            ToastUtils.showToast( this , R.string.error_confirm_and_pass_not_match );
        }
        else
        {
            ChangePasswordTask myTask = new ChangePasswordTask();
            trackTask( myTask );
            // The parameters are in the order user, current password, new password, which
            // changePassword reads back by index 0, 1 and 2.
            TaskExecutor.executeTask( myTask , new String[]{ userName , actualPassword , newPassword } );
        }
    }

    /**
     * An AsyncTask can be executed only once, so submitChange builds a new instance for every
     * submission.
     */
    public class ChangePasswordTask extends AsyncTask< String , Void , Boolean >
    {
        /**
         * Written on the background thread when the API throws and read in handleResult on the UI
         * thread, so it is non-null exactly when the result is false.
         */
        private ApiException error;

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground, so the fields are disabled before the
            // network call starts.
            lockInputs();
        }

        @Override
        protected Boolean doInBackground( String... params )
        {
            return changePassword( params );
        }

        @Override
        protected void onPostExecute( Boolean result )
        {
            handleResult( result );
        }

        /**
         * Starts at true and becomes false only when changePassword throws ApiException, which is
         * kept for showError; other exception types are not caught here.
         */
        protected Boolean changePassword( String... params )
        {
            Boolean result = true;

            String userName = params[ 0 ];
            String actualPassword = params[ 1 ];
            String newPassword = params[ 2 ];

            try
            {
                new OrangeAccountApi( ChangePasswordActivity.this ).changePassword( userName , actualPassword , newPassword );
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
                onChangeSuccess();
            }
            else
            {
                showError( error );
            }
        }
    }

    /**
     * Disables the four fields, hides the keyboard and shows the loading indicator;
     * onChangeSuccess and showError each undo the field locks and the loading state.
     */
    private void lockInputs()
    {
        userEdit.setEnabled( false );
        actualPasswordEdit.setEnabled( false );
        newPasswordEdit.setEnabled( false );
        confirmEdit.setEnabled( false );
        AppUtils.hideSoftKeyboard( this );
        showLoading();
    }

    /**
     * Re-enables the fields before leaving, so they are usable if the user comes back to this
     * screen, then forwards the trimmed user, the new password and the from_settings flag.
     */
    private void onChangeSuccess()
    {
        userEdit.setEnabled( true );
        actualPasswordEdit.setEnabled( true );
        newPasswordEdit.setEnabled( true );
        confirmEdit.setEnabled( true );
        hideLoading();
        Intent storedIntent = new Intent( this , PasswordStoredActivity.class );
        storedIntent.putExtra( "extra_user" , userName );
        storedIntent.putExtra( "extra_password" , newPassword );
        storedIntent.putExtra( "from_settings" , fromSettings );
        startActivityForResult( storedIntent , 0 );
    }

    private void showError( ApiException error )
    {
        userEdit.setEnabled( true );
        actualPasswordEdit.setEnabled( true );
        newPasswordEdit.setEnabled( true );
        confirmEdit.setEnabled( true );
        hideLoading();
        // Focus returns to the user field after any failure.
        userEdit.requestFocus();

        if ( error != null )
        {
            // Error code -1 maps to the generic change-password message, and any other code uses
            // the message the exception builds from this context; a null error shows no toast.
            if ( error.getErrorCode() == -1 )
            {
                ToastUtils.showToast( this , R.string.error_changepasswordgeneric );
            }
            else
            {
                ToastUtils.showToast( this , error.getErrorMessage( this ) );
            }
        }
    }

    private void setupToolbar()
    {
        toolbarTitle = findViewById( R.id.change_password_toolbar_title );

        setSupportActionBar( toolbar );
        actionBar = getSupportActionBar();

        if ( toolbarTitle != null )
        {
            toolbarTitle.setText(R.string.txt_change_password_title);
        }

        if ( actionBar != null )
        {
            // The built-in title is hidden because the toolbar's MyTextView shows it.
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
