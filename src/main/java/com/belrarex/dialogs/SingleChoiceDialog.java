/*
 * Shows a list of options in a RecyclerView and reports the tapped position, with the dialog's
 * mode, to the host activity. The two factories differ only in whether a preselected position is
 * given and radio buttons are turned on. onCreateDialog reads the arguments and picks the matching
 * SingleChoiceAdapter constructor. The adapter calls back onItemSelected, which passes the choice
 * to the host's SingleChoiceDialogListener and then dismisses the dialog.
 */
package com.belrarex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.belrarex.ui.SingleChoiceAdapter;
import com.belrarex.utils.MyTextView;
import com.pandasecurity.clouddrive.R;

public class SingleChoiceDialog extends DialogFragment implements SingleChoiceAdapter.OnChoiceSelectedListener
{
    public static final String TAG = SingleChoiceDialog.class.getName();

    /**
     * The mode argument is passed as caller so the host can tell which dialog answered.
     */
    @Override
    public void onItemSelected( int position )
    {
        // The host is called before the dialog is dismissed, which is the reverse of the order
        // used by the button handlers in the other dialogs.
        listener.onChoiceSelected(mode, position);
        dismiss();
    }


    public interface SingleChoiceDialogListener
    {
        public void onChoiceSelected(int caller, int position);
    }

    private SingleChoiceDialogListener listener;
    private String[] items = null;
    private int mode;
    /**
     * Shared by all instances; each onCreateDialog overwrites it from its own arguments before
     * choosing an adapter.
     */
    private static boolean radioButtonEnabled;
    /**
     * Only newInstanceWithSelection stores it; it is read only when radio buttons are enabled.
     */
    private int selectedPosition;

    /**
     * Uses the host activity as the listener; a host that does not implement
     * SingleChoiceDialogListener makes attaching fail with ClassCastException.
     */
    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        listener = (SingleChoiceDialogListener)activity;

        // Verify that the host activity implements the callback interface
        try {
            listener = (SingleChoiceDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement onSingleOptionDialogSelection");
        }
    }

    /**
     * Turns radio buttons off and stores no selected position, so onCreateDialog later uses the
     * adapter without a preselection.
     */
    public static SingleChoiceDialog newInstance(int optTitle, int mode, String[] optItems)
    {
        SingleChoiceDialog dialog = new SingleChoiceDialog();
        Bundle args = new Bundle ();

        args.putInt("title", optTitle);
        args.putInt("mode", mode);
        args.putStringArray("items", optItems);
        args.putBoolean("radiot_button_enabled", false);

        dialog.setArguments( args );

        return dialog;
    }

    /**
     * Turns radio buttons on, so the adapter receives selectedPosition to mark the current choice.
     */
    public static SingleChoiceDialog newInstanceWithSelection(int optTitle, int mode, String[] optItems, int selectedPosition)
    {
        SingleChoiceDialog dialog = new SingleChoiceDialog();
        Bundle args = new Bundle ();

        args.putInt("title", optTitle);
        args.putInt("mode", mode);
        args.putStringArray("items", optItems);
        args.putInt("selected_position", selectedPosition);
        args.putBoolean("radiot_button_enabled", true);


        dialog.setArguments( args );

        return dialog;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        int recTitle = 0;
        Bundle args = getArguments();

        if ( !args.isEmpty() )
        {
            recTitle = args.getInt("title");
            mode = args.getInt("mode");
            items = args.getStringArray("items");
            // Bundle.getInt gives 0 when the key is missing, as with newInstance, but that value
            // is then left unused.
            selectedPosition = args.getInt("selected_position");
            radioButtonEnabled = args.getBoolean("radiot_button_enabled");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());


        LayoutInflater inflater=getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_single_choice_layout, null);
        MyTextView title = view.findViewById(R.id.dialog_single_choice_title_tv);
        // recTitle is a string resource id, resolved here to text; a title of 0 has no resource to
        // resolve.
        title.setText(getResources().getString(recTitle));

        SingleChoiceAdapter adapter;

        if (radioButtonEnabled)
        {
            // The fragment passes itself as the adapter's OnChoiceSelectedListener, which is how
            // taps reach onItemSelected.
            adapter = new SingleChoiceAdapter(this, items, selectedPosition);
        }
        else
        {
            adapter = new SingleChoiceAdapter(this, items);
        }
        RecyclerView recyclerView = view.findViewById(R.id.dialog_single_choice_recyclerview);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        builder.setView(view);
        return builder.create();
    }
}
