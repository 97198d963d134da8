/*
 * Screen for bringing files in: two buttons for creating a folder and uploading, above an embedded
 * file browser shown in folder mode. Button clicks go straight to the host activity, which must
 * implement ImportActionListener. The browser is a child fragment placed in a frame layout, and an
 * activity that implements ChildFragmentListener is handed that child each time the view is
 * created.
 */
package com.belrarex.favorites;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrarex.utils.MyTextView;
import com.pandasecurity.clouddrive.R;

public class ImportFragment extends Fragment {

    public static final String TAG = ImportFragment.class.getName();

    /**
     * Interface for getting notified when child fragment has been loaded into
     * this Fragment.
     */
    public interface ChildFragmentListener {
        void onChildFragmentReady(Fragment childFragment);
    }
    
    /**
     * Null when the activity does not implement ChildFragmentListener, in which case no ready
     * notification is sent.
     */
    protected ChildFragmentListener childListener;
    private ImportActionListener actionListener;

    public interface ImportActionListener {
       void onNewFolderClicked();
       void onUploadClicked();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View result = inflater
                .inflate(R.layout.import_fragment, container, false);
        MyTextView newFolderButton = result.findViewById(R.id.import_fragment_button_new_folder);
        MyTextView uploadButton = result.findViewById(R.id.import_fragment_button_upload);
        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onNewFolderClicked();
            }
        });
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onUploadClicked();
            }
        });
        Bundle argsBundle = new Bundle();
        argsBundle.putBoolean("mode_show_folders", true);
        // The child manager may already hold a browser in the frame, so one is created and added
        // only when the frame is empty, which keeps a second browser from stacking on the first.
        Fragment fileBrowser = getChildFragmentManager().findFragmentById(
                R.id.import_fragment_frame_layout);
        if (fileBrowser == null) {
            fileBrowser = new FileBrowserFragment();
            // The folder-mode argument reaches only a newly created browser; an existing one keeps
            // the arguments it was given.
            fileBrowser.setArguments(argsBundle);
            FragmentTransaction transaction = getChildFragmentManager()
                    .beginTransaction();
            transaction.add(
                    R.id.import_fragment_frame_layout, fileBrowser,
                    FileBrowserFragment.TAG);
            transaction.commit();
        }
        // The listener gets the browser even when its add transaction has only just been committed
        // and may not have run yet.
        if (childListener != null) {
           childListener.onChildFragmentReady(fileBrowser);
        }
        return result;
    }

    @Override
    public void onAttach(Context context) {
        // The activity must implement ImportActionListener, or attaching throws a
        // ClassCastException.
        try {
            actionListener = (ImportActionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement onClickButton");
        }
        if (getActivity() instanceof ChildFragmentListener) {
           childListener = (ChildFragmentListener) getActivity();
        }
        super.onAttach(context);
    }
}
