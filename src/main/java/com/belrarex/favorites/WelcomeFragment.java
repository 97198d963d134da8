/*
 * Shows a welcome screen with existing-user and new-user buttons and forwards each click to the
 * host activity through WelcomeListener. The listener is taken from the host in onAttach, and the
 * title is set once the activity is created, which requires a WelcomeActivity host.
 */
package com.belrarex.favorites;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrarex.activity.WelcomeActivity;
import com.belrarex.utils.MyTextView;
import com.pandasecurity.clouddrive.R;

public class WelcomeFragment extends Fragment {
    public static final String TAG = WelcomeFragment.class.getName();

    /**
     * Assigned only when the host implements WelcomeListener; otherwise it stays null and the
     * button clicks would dereference it.
     */
    private WelcomeListener listener;

    public WelcomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.welcome_fragment, container, false);

        MyTextView existingUserButton = view.findViewById(R.id.welcome_existing_user_button);
        MyTextView newUserButton = view.findViewById(R.id.welcome_new_user_button);

        existingUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onExistingUserClicked();
            }
        });

        newUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNewUserClicked();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is assumed to be an Activity; the instanceof check then decides whether it
        // can act as the listener.
        Activity activity = (Activity) context;
        if (activity instanceof WelcomeListener) {
            listener = (WelcomeListener) context;
        }
    }

    /**
     * The title is set after the activity exists; the cast in this method requires the host to be
     * a WelcomeActivity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((WelcomeActivity) getActivity()).setTitle(R.string.txt_welcome);
    }

    /**
     * Callbacks for the two choices, one for each button on the screen.
     */
    public interface WelcomeListener {
        void onExistingUserClicked();
        void onNewUserClicked();
    }
}
