/*
 * Collects a user name and an activation code, keeping the submit button enabled only while both
 * fields hold text. It then hands the trimmed pair to CreateNewPasswordActivity with the
 * activate_user flag set to true. The two text watchers and the Enter key listener all feed one
 * enabled state and one submitActivation path, so the button's state gates both tap and keyboard
 * submission.
 */
package com.belrarex.orange;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.belrarex.utils.AppUtils;
import com.belrarex.utils.FontLoader;
import com.belrarex.utils.MyTextView;
import com.belrarex.utils.ToastUtils;
import com.pandasecurity.clouddrive.R;

public class ActivateUserActivity extends OrangeBaseActivity
{
    Toolbar toolbar;
    ActionBar actionBar;
    MyTextView  toolbarTitle;

    private EditText userEdit;
    private EditText codeEdit;
    private MyTextView activateButton;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_activate_user );

        toolbar = findViewById( R.id.activate_user_toolbar );
        // toolbar must already be assigned here, because setupToolbar passes it to
        // setSupportActionBar.
        setupToolbar();

        userEdit = findViewById( R.id.activate_user_user );
        FontLoader.applyDefaultFont( userEdit , getApplicationContext() );
        // This watcher reads codeEdit and activateButton, which are assigned further down in
        // onCreate; it works because it only runs on later edits.
        userEdit.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence s , int start , int before , int count )
            {
                // Lengths are untrimmed, so a user of "  " with any code enables the button, and
                // submitActivation then trims it to empty and rejects it.
                if ( s.length() != 0 && codeEdit.getText().toString().length() != 0 )
                {
                    activateButton.setEnabled( true );
                }
                else
                {
                    activateButton.setEnabled( false );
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

        codeEdit = findViewById( R.id.activate_user_code );
        FontLoader.applyDefaultFont( codeEdit , getApplicationContext() );
        codeEdit.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence s , int start , int before , int count )
            {
                if ( s.length() != 0 && userEdit.getText().toString().length() != 0 )
                {
                    activateButton.setEnabled( true );
                }
                else
                {
                    activateButton.setEnabled( false );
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

        activateButton = findViewById( R.id.activate_user_button );
        if ( activateButton != null )
        {
            // The button starts disabled; the watchers turn it on once both fields have text.
            activateButton.setBackgroundResource( R.drawable.gray_button_style );
            activateButton.setEnabled( false );
            activateButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitActivation();
                }
            } );
        }

        codeEdit.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Reacting only to ACTION_UP makes one Enter press submit once rather than on both
                // key down and key up; the isEnabled check applies the button's gate to the
                // keyboard.
                if ( ( i == KeyEvent.KEYCODE_ENTER ) && ( keyEvent.getAction() == KeyEvent.ACTION_UP ) )
                {
                    if ( activateButton.isEnabled() )
                    {
                        submitActivation();
                    }
                }

                // Returning false leaves the key event unconsumed, so the EditText still gets its
                // default handling.
                return false;
            }
        } );
   }

    /**
     * Re-validates the trimmed values, since the watchers only saw untrimmed lengths; an empty
     * user gets focus plus a toast, while an empty code only gets focus.
     */
    private void submitActivation()
    {
        String user = userEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();

        if ( user.length() == 0 )
        {
            userEdit.requestFocus();
            ToastUtils.showToast( this , R.string.tst_user_required );
        }
        else if ( code.length() == 0 )
        {
            codeEdit.requestFocus();
        }
        else
        {
            Intent passwordIntent = new Intent( this , CreateNewPasswordActivity.class );
            passwordIntent.putExtra( "extra_user" , user );
            passwordIntent.putExtra( "extra_activation_code" , code );
            passwordIntent.putExtra( "activate_user" , true );
            // activate_user=true makes CreateNewPasswordActivity call activateUser instead of
            // confirmPasswordRecovery; the request code is 0.
            startActivityForResult( passwordIntent , 0 );
        }
    }

    private void setupToolbar()
    {
        toolbarTitle = findViewById( R.id.activate_user_toolbar_title );

        setSupportActionBar( toolbar );
        actionBar = getSupportActionBar();

        if ( toolbarTitle != null )
        {
            toolbarTitle.setText(R.string.txt_activate_user_title);
        }

        if ( actionBar != null )
        {
            // The built-in title is hidden because the MyTextView inside the toolbar shows it, and
            // the home button is shown as an up arrow.
            actionBar.setDisplayShowTitleEnabled( false );
            actionBar.setDisplayHomeAsUpEnabled( true );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                // Hides the keyboard, then still falls through to the superclass so the item's
                // default handling runs.
                AppUtils.hideSoftKeyboard( this );
                break;
        }

        return super.onOptionsItemSelected( item );
    }
}
