/*
 * Shows the contact backup setup step: a description with clickable links that names the account's
 * server, a checkbox for automatic contact backup, and Done and Previous buttons. The checkbox
 * state is committed to the automatic_backup_contact preference on every toggle and again on Done,
 * after which the host activity, reached through ContactSetupListener, moves forward or back. The
 * watermark and the host in the description follow the same subdomain rules as the camera step.
 */
package com.belrarex.favorites;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrarex.AppConfig;
import com.belrarex.cache.SessionStore;
import com.belrarex.model.ItemDetails;
import com.belrarex.utils.AppUtils;
import com.belrarex.utils.MyTextView;
import com.pandasecurity.clouddrive.R;

import java.io.File;

public class ContactSetupFragment extends Fragment {
    public final static String TAG = ContactSetupFragment.class.getName();

    /**
     * Set in onAttach from the host activity; stays null when the context is not an Activity.
     */
    private ContactSetupListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contact_setup, parent, false);
        Context context = getContext();
        ItemDetails account = SessionStore.getAccount(context);
        String subdomain = null;

        if (account != null) {
            subdomain = account.getSubdomain();
        }

        // Runs only for a non-generic build with a non-null subdomain; an empty subdomain still
        // passes.
        if (subdomain != null && !AppConfig.isGenericBuild) {
            File watermark = new File(AppUtils.getStorageDirectory(context), "panda/.Company_logo");
            watermark.mkdirs();
            // createFromPath returns null for a missing or unreadable file, and the layout's own
            // image is then kept.
            Drawable companyLogo = Drawable.createFromPath(new File(watermark, "androidcompanywatermark.png").getAbsolutePath());
            if (companyLogo != null){
                ImageView logoView = rootView.findViewById(R.id.logo_watermark);
                logoView.setImageDrawable(companyLogo);
            }
        }

        MyTextView description = rootView.findViewById(R.id.ContactSetupDescription);

        String text = null;
        // A fixed host is used for one particular subdomain, the subdomain with a fixed suffix for
        // any other non-empty one, and the ProductDomain resource when it is null or empty or the
        // build is generic.
        if (subdomain != null && !subdomain.equalsIgnoreCase("") && !AppConfig.isGenericBuild) {
            if (subdomain.equalsIgnoreCase("applus")){
                text = String.format(getString(R.string.ContactSetupDescription), "tenantdrive.cloud.example");
            } else if (subdomain != null) {
                text = String.format(getString(R.string.ContactSetupDescription), subdomain + ".cloud.example");
            }
        } else {
            text = String.format(getString(R.string.ContactSetupDescription), getString(R.string.ProductDomain));
        }

        if ( text != null ) {
            description.setText(text);

            // open links; show a message if no app can handle them
            description.setMovementMethod(new LinkMovementMethod(){
                @Override
                public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                    boolean result = true;
                    try {
                        // Throws ActivityNotFoundException when a tapped link has no app to open
                        // it.
                        result = super.onTouchEvent(widget, buffer, event);
                    } catch (ActivityNotFoundException e){
                        Toast.makeText(getContext(), getString(R.string.could_not_load_link), Toast.LENGTH_LONG).show();
                    }
                    // Returns true after a caught exception, so the touch is still consumed.
                    return result;
                }
            });
        }

        final CheckBox checkbox = rootView.findViewById(R.id.contact_setup_check_box);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Typeface gothamBook = Typeface.createFromAsset(getContext().getAssets(), "fonts/gotham-book.ttf");
        // The box starts checked every time the view is built, whatever was stored before. It is
        // set before the listener is attached, so this initial state writes nothing.
        checkbox.setChecked(true);
        checkbox.setTypeface(gothamBook);
        // Each toggle is committed at once, so leaving through Previous keeps the latest choice.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                if (isChecked){
                    editor.putBoolean("automatic_backup_contact", true);
                    editor.commit();
                } else {
                    editor.putBoolean("automatic_backup_contact", false);
                    editor.commit();
                }
            }
        });

        // Done button
        MyTextView done = rootView.findViewById(R.id.ContactSetupDone);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = preferences.edit();
                // Done writes the current state again; this is what stores true when the box was
                // never toggled.
                if (checkbox.isChecked()) {
                    editor.putBoolean("automatic_backup_contact", true);
                } else {
                    editor.putBoolean("automatic_backup_contact",false);
                }
                // commit is synchronous, so the value is saved before the host handles
                // onSetupDone.
                editor.commit();
                listener.onSetupDone();
            }
        });

        // Previous button
        MyTextView previous = rootView.findViewById(R.id.ContactSetupPrevious);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes nothing itself; only toggles made earlier are already stored.
                listener.onPreviousStep();
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // A host without the interface fails here with a message naming it, rather than on
                // the first button tap.
                listener = (ContactSetupListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnContactSetupListener");
            }

        }
    }
    /**
     * Implemented by the host activity to move past this step or return to the one before.
     */
    public interface ContactSetupListener {
        public void onSetupDone();
        public void onPreviousStep();
    }
}
