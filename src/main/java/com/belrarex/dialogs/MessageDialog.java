/*
 * Shows a message with an optional title and yes/no buttons, and reports the choice to the host
 * activity. newInstance stores the title, message and mode as arguments. onCreateDialog reads
 * them, fills the layout and wires both buttons so each dismisses the dialog and then calls
 * MessageDialogListener. The mode goes back to the host on confirm, so one activity can tell its
 * questions apart.
 */
package com.belrarex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.belrarex.utils.MyTextView;
import com.pandasecurity.clouddrive.R;

public class MessageDialog extends DialogFragment {

    public static final String TAG = MessageDialog.class.getName();

    public static MessageDialog newInstance( String optTitle, String message, int mode )
    {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle ();
        args.putString("title", optTitle);
        args.putString("message", message);
        args.putInt("mode", mode);
        dialog.setArguments( args );
        return dialog;
    }

    public interface MessageDialogListener
    {
        public void onConfirmed(int mode);

        public void onCancelled ();
    }

    private MessageDialogListener listener;

    /**
     * Set from the arguments in onCreateDialog and passed to onConfirmed; the arguments supply it
     * again when the dialog is recreated.
     */
    private int mode;

    /**
     * Uses the host activity as the listener; a host that does not implement MessageDialogListener
     * makes attaching fail with ClassCastException.
     */
    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        listener = (MessageDialogListener)activity;

        // Verify that the host activity implements the callback interface
        try {
            listener = (MessageDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement onSingleOptionDialogSelection");
        }
    }


    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        Bundle args = getArguments();
        String  title = "";
        String  message = "";
        if ( !args.isEmpty() )
        {
            title = args.getString("title");
            message = args.getString("message");
            mode = args.getInt("mode");
        }
        LayoutInflater inflater=getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_simple, null);
        MyTextView titleTV = view.findViewById(R.id.dialog_simple__title_tv);
        MyTextView messageTV = view.findViewById(R.id.dialog_simple_message_tv);
        MyTextView yesButton = view.findViewById(R.id.dialog_simple_positive_b);
        MyTextView noButton = view.findViewById(R.id.dialog_simple_negative_b);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // A null message leaves the layout's text in place. The title is shown for any non-null
        // value, an empty string included, while null leaves the title view as the layout set it.
        if( message != null ) messageTV.setText( message );
        if ( title != null )
        {
            titleTV.setText(title);
            titleTV.setVisibility(View.VISIBLE);
        }

        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Dismisses first and then tells the host; the cancel button does the same with
                // onCancelled.
                dismiss();
                listener.onConfirmed(mode);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dismiss();
                listener.onCancelled();
            }
        });

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState( Bundle saveInstance )
    {
        super.onSaveInstanceState( saveInstance );
        saveInstance.putInt("mode", mode);
    }
}
