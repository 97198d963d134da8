/*
 * Collects an activation code for a user name received in the extra_user extra. It forwards both
 * to CreateNewPasswordActivity without an activate_user extra, so that screen reads the flag as
 * false and takes the password recovery path. The submit button is enabled only while the code
 * field holds text, and both the button and the Enter key go through submitActivation.
 */
package com.belrarex.orange;

import android.content.Intent;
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

import com.belrarex.utils.AppUtils;
import com.belrarex.utils.FontLoader;
import com.belrarex.utils.MyTextView;
import com.pandasecurity.clouddrive.R;

public class ActivationCodeActivity extends OrangeBaseActivity
{
    Toolbar toolbar;
    ActionBar actionBar;
    MyTextView  toolbarTitle;

    private EditText codeEdit;
    private MyTextView submitButton;
    private String userName;

    @SuppressWarnings( "deprecation" )
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Before Honeycomb the window title bar is removed; requestWindowFeature has to be called
        // before setContentView, so this block must stay above it.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
        {
            requestWindowFeature( Window.FEATURE_NO_TITLE );
        }

        setContentView( R.layout.activity_activation_code );

        toolbar = findViewById( R.id.activation_code_toolbar );
        setupToolbar();

        codeEdit = findViewById( R.id.activation_code_edit_text );
        FontLoader.applyDefaultFont( codeEdit , getApplicationContext() );

        submitButton = findViewById( R.id.activation_code_button );
        if ( submitButton != null )
        {
            submitButton.setBackgroundResource( R.drawable.gray_button_style );
            submitButton.setEnabled( false );
            submitButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitActivation();
                }
            } );
        }

        // The watcher is attached after submitButton is assigned, so it can toggle the button
        // directly.
        codeEdit.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence s , int start , int before , int count )
            {
                // The length is untrimmed, so a code of only spaces enables the button;
                // submitActivation then trims it to empty and just returns focus to the field.
                if ( s.length() == 0 )
                {
                    submitButton.setEnabled( false );
                }
                else
                {
                    submitButton.setEnabled( true );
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

        codeEdit.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v , int keyCode , KeyEvent event )
            {
               // Acting only on ACTION_UP gives one submit per Enter press, and the isEnabled
               // check applies the same rule as the button.
               if ( ( keyCode == KeyEvent.KEYCODE_ENTER ) && ( event.getAction() == KeyEvent.ACTION_UP ) )
               {
                   if ( submitButton.isEnabled() )
                   {
                       submitActivation();
                   }
               }

               // Returning false leaves the key event unconsumed for the EditText's own handling.
               return false;
            }
        } );

        Intent intentUser = getIntent();
        // getStringExtra yields null when the extra is absent, and that null is passed on
        // unchanged as extra_user.
        userName = intentUser.getStringExtra( "extra_user" );
    }

    private void submitActivation()
    {
        String code = codeEdit.getText().toString().trim();

        // An empty trimmed code only refocuses the field, with no toast.
        if ( code.length() == 0 )
        {
            codeEdit.requestFocus();
        }
        else
        {
            Intent nextIntent = new Intent( this , CreateNewPasswordActivity.class );
            nextIntent.putExtra( "extra_user" , userName );
            nextIntent.putExtra( "extra_activation_code", code );
            startActivityForResult( nextIntent , 0 );
        }
    }

    private void setupToolbar()
    {
        toolbarTitle = findViewById( R.id.activation_code_toolbar_title );

        setSupportActionBar( toolbar );
        actionBar = getSupportActionBar();

        if ( toolbarTitle != null )
        {
            toolbarTitle.setText(R.string.txt_activation_code_title);
        }

        if ( actionBar != null )
        {
            // The built-in title is hidden because the toolbar's MyTextView shows it, and the home
            // button is shown as an up arrow.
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
                // Hides the keyboard, then still lets the superclass handle the item.
                AppUtils.hideSoftKeyboard( this );
                break;
        }

        return super.onOptionsItemSelected( item );
    }
}
