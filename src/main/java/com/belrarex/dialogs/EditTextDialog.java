/*
 * Asks the user for a line of text and reports the result to the host activity. The factory
 * methods pack a title resource, a mode, the default text and an optional icon into arguments.
 * onCreateDialog inflates the layout, prefills the field and attaches a TextWatcher that enables
 * the confirm button according to the mode. The confirm button's state and the mode survive
 * recreation through the saved state. Confirm and cancel both dismiss the dialog and then call the
 * EditTextDialogListener that onAttach took from the activity.
 */
package com.belrarex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.belrarex.utils.FontLoader;
import com.belrarex.utils.MyTextView;
import com.pandasecurity.clouddrive.R;

public class EditTextDialog extends DialogFragment{

    public static final String TAG = EditTextDialog.class.getName();

    /**
     * onTextConfirmed gets back the mode given at creation, so a host that opens several text
     * prompts can tell which one answered.
     */
    public interface EditTextDialogListener
    {        
        public void onTextConfirmed(int mode, String text);

        public void onTextCancelled ();
    }

    private EditTextDialogListener listener;
    private AlertDialog dialog;
    /**
     * Starts false, so on first show the confirm button stays disabled until an edit passes the
     * mode check; after recreation it holds the saved button state.
     */
    private boolean enabled = false;
    /**
     * 0 accepts any non-blank text, 1 also rejects text equal to the default; with any other value
     * edits leave the button state unchanged.
     */
    private int mode;
    private EditText editText=null;
    private MyTextView positiveButton;
    private MyTextView negativeButton;


    /**
     * optTitle is a string resource id. No icon key is stored, so onCreateDialog reads the icon as
     * 0 and keeps it hidden.
     */
    public static EditTextDialog newInstance(int optTitle, int mode, String defaultValue )
    {
        EditTextDialog dialog = new EditTextDialog();
        Bundle args = new Bundle ();

        args.putInt("title", optTitle);
        args.putInt("mode", mode);
        args.putString("default_value", defaultValue);

        dialog.setArguments( args );

        return dialog;
    }

    public static EditTextDialog newInstanceWithIcon(int optTitle, int mode, String defaultValue, int icon)
    {
        EditTextDialog dialog = new EditTextDialog ();
        Bundle args = new Bundle ();

        args.putInt("title", optTitle);
        args.putInt("mode", mode);
        args.putInt("icon", icon);
        args.putString("default_value", defaultValue);

        dialog.setArguments( args );

        return dialog;
    }
    

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        int title = 0;
        int icon = 0;
        String defaultValue = "";
        // Restores the button state and mode after recreation; the arguments read below set mode
        // again to the same value.
        if (savedInstanceState != null)
        {
            enabled = savedInstanceState.getBoolean("is_enabled");
            mode = savedInstanceState.getInt("mode");
        }

        Bundle args = getArguments();

        if ( !args.isEmpty() )
        {
            title = args.getInt("title");
            mode = args.getInt("mode");
            icon  = args.getInt("icon", 0);
            defaultValue = args.getString("default_value");
        }



        LayoutInflater inflater=getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = inflater.inflate(R.layout.dialog_edit_text, null);
        MyTextView titleTV = view.findViewById(R.id.dialog_edit_title_tv);
        editText = view.findViewById(R.id.dialog_edit_edit_et);
        FontLoader.applyDefaultFont(editText, getContext());
        ImageView iconIV = view.findViewById(R.id.dialog_edit_icon_iv);
        positiveButton = view.findViewById(R.id.dialog_edit_positive_b);
        negativeButton = view.findViewById(R.id.dialog_edit_negative_b);

        //set default values

        titleTV.setText(title);

        // Both calls use the views found above. The text is set before the watcher is added, so
        // prefilling does not trigger it.
        setupEditText(defaultValue);
        setupButtons();

        if(icon != 0)
        {
            iconIV.setVisibility(View.VISIBLE);
            iconIV.setImageResource(icon);
        }
        builder.setView(view);
        dialog = builder.create();


        // Shows the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Runs after setupEditText, so the first state comes from enabled and not from the
        // prefilled text.
        positiveButton.setEnabled(enabled);

        return dialog;
    }

    @Override
    public void onSaveInstanceState( Bundle saveInstance )
    {
        super.onSaveInstanceState( saveInstance );
        // Saves the live button state, which includes every change the watcher made, not the
        // enabled field.
        saveInstance.putBoolean("is_enabled", positiveButton.isEnabled());
        saveInstance.putInt("mode", mode);
    }

    /**
     * Uses the host activity as the listener; a host that does not implement
     * EditTextDialogListener makes attaching fail with ClassCastException.
     */
    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        listener = (EditTextDialogListener)activity;
        
        // Verify that the host activity implements the callback interface
        try {
            listener = (EditTextDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnEditTextDialogOptionSelection");
        }
    }


    private void setupEditText(final String defaultName)
    {
    	editText.setText(defaultName);
    	editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
                // Mode 1: text must be non-blank and differ from the default value
                if (mode == 1)
                {
                    // Example with default "Docs": "  docs " trims to "docs", which differs under
                    // the case-sensitive equals, so the button is enabled; "Docs " or an all-space
                    // entry disables it.
                    if ( s.toString().trim().equalsIgnoreCase("") ||
                            s.toString().trim().equals(defaultName) )
                    {
                        positiveButton.setEnabled(false);
                    }
                    else
                    {
                        positiveButton.setEnabled(true);
                    }
                }
                // Mode 0: any non-blank text is accepted
                else if (mode == 0)
                {
                    // Example: "   " trims to length 0 and disables the button; " a" enables it.
                    if ( s.toString().trim().length() > 0 )
                    {
                        positiveButton.setEnabled(true);
                    }
                    else
                    {
                        positiveButton.setEnabled(false);
                    }
                }
			}
		});
    }

    private void setupButtons()
    {
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // The host receives the untrimmed text together with the mode after the dialog is
                // dismissed.
                dismiss();
                listener.onTextConfirmed(mode, editText.getText().toString());
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dismiss();
                listener.onTextCancelled();
            }
        });
    }
}
