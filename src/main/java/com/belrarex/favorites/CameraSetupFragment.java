/*
 * Shows the camera upload setup step: a title, a description with clickable links that names the
 * account's server, three radio choices prefilled from the default shared preferences, and a NEXT
 * button. On NEXT, the checked radio's label is matched back to its string resource, the choice is
 * committed to preferences, and the host activity is told through CameraSetupListener. The context
 * field is set in onAttach and read by updateTexts and saveCameraOption, so both rely on attach
 * having run first, which the fragment lifecycle does before onCreateView.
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
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belrarex.AppConfig;
import com.belrarex.cache.SessionStore;
import com.belrarex.model.ItemDetails;
import com.belrarex.utils.AppUtils;
import com.belrarex.utils.MyTextView;
import com.pandasecurity.clouddrive.R;

import java.io.File;

public class CameraSetupFragment extends Fragment {
    public final static String TAG = CameraSetupFragment.class.getName();

    /**
     * Host activity cast in onAttach; stays null when the fragment is attached to a context that
     * is not an Activity.
     */
    private CameraSetupListener listener;
    private Context context;

    /**
     * Kept as fields so that updateTexts can write into them once onCreateView has looked them up.
     */
    private MyTextView description, title;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup parent, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.camera_setup, parent, false);
        ItemDetails account = SessionStore.getAccount(getContext());
        String subdomain = null;

        if (account != null) {
            subdomain = account.getSubdomain();
        }

        // The company watermark is tried only for a non-generic build with a non-null account
        // subdomain; an empty subdomain still passes this test.
        if (subdomain != null && !AppConfig.isGenericBuild) {
            File watermark = new File(AppUtils.getStorageDirectory(getContext()), "panda/.Company_logo");
            // mkdirs creates the logo directory when it is absent; if the image file is missing or
            // unreadable, createFromPath returns null and the layout's own image stays.
            watermark.mkdirs();
            Drawable companyLogo = Drawable.createFromPath(new File(watermark, "androidcompanywatermark.png").getAbsolutePath());
            if (companyLogo != null) {
                ImageView logoView = rootView.findViewById(R.id.logo_watermark);
                logoView.setImageDrawable(companyLogo);
            }
        }

        // NEXT button
        MyTextView next = rootView.findViewById(R.id.camera_setup_next);
        // Both views must be found before updateTexts runs below, because it sets their text.
        description = rootView.findViewById(R.id.camera_setup_description);
        title = rootView.findViewById(R.id.camera_setup_title);

        // Update title and description texts
        updateTexts();

        // Loaded from assets each time the view is built and applied to all three radios.
        Typeface gothamBook = Typeface.createFromAsset(getContext().getAssets(), "fonts/gotham-book.ttf");

        RadioButton cameraSetupRadio1 = rootView.findViewById(R.id.camera_setup_radio_1);
        cameraSetupRadio1.setTypeface(gothamBook);
        // The labels come from the same string resources that saveCameraOption compares against,
        // which is how a checked radio maps back to a setting.
        cameraSetupRadio1.setText(R.string.CameraSetupRadio1);

        RadioButton cameraSetupRadio2 = rootView.findViewById(R.id.camera_setup_radio_2);
        cameraSetupRadio2.setTypeface(gothamBook);
        cameraSetupRadio2.setText(R.string.CameraSetupRadio2);

        RadioButton cameraSetupRadio3 = rootView.findViewById(R.id.camera_setup_radio_3);
        cameraSetupRadio3.setTypeface(gothamBook);
        cameraSetupRadio3.setText(R.string.CameraSetupRadio3);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // The defaults are sync on and the wifi option, so with nothing stored the first radio is
        // checked.
        boolean synchronize_camera = settings.getBoolean("synchronize_camera", true);
        boolean synchronize_3G = settings.getBoolean("synchronize_3G", false);
        String synchronize_option = null;
        // With video enabled a separate key is read; saveCameraOption picks its key by the same
        // flag, so reads and writes stay on one key.
        if (AppConfig.cameraVideoEnabled) {
            synchronize_option = settings.getString("synchronize_camera_video_option", "wifi");
        } else {
            synchronize_option = settings.getString("synchronize_camera_option", "wifi");
        }

        if (synchronize_camera) {
            // The 3G flag overrides a stored wifi option: option wifi with the flag true fails
            // this test and checks the second radio. An option that is neither value, with the
            // flag false, leaves every radio unchecked.
            if (synchronize_option.equalsIgnoreCase("wifi") && synchronize_3G == false) {
                cameraSetupRadio1.setChecked(true);
            } else if (synchronize_option.equalsIgnoreCase("synchronize_3G") || synchronize_3G == true) {
                cameraSetupRadio2.setChecked(true);
            }
        } else {
            // Sync turned off checks the third radio whatever the stored option is.
            cameraSetupRadio3.setChecked(true);
        }

        // NEXT button listener
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String selectedRadio = null;
                RadioGroup radiogroup = rootView.findViewById(R.id.camera_setup_radio_group);
                int selectedId = radiogroup.getCheckedRadioButtonId();
                RadioButton selectedRadioBtn = rootView.findViewById(selectedId);
                // The label text, not the id, is what gets matched to a setting.
                selectedRadio = String.valueOf(selectedRadioBtn.getText());

                saveCameraOption(selectedRadio);
                listener.onCameraSetupDone();
            }
        });
        return rootView;
    }

    /**
     * Matches the label case-insensitively against each radio's string resource. The first two
     * enable sync with option wifi or synchronize_3G; the third disables sync and resets the
     * option to wifi. A label matching none puts nothing and commits an empty edit.
     */
    private void saveCameraOption(String selectedRadio){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        if ( selectedRadio.equalsIgnoreCase(getString(R.string.CameraSetupRadio1))){
            editor.putBoolean("synchronize_camera", true);
            if (AppConfig.cameraVideoEnabled){
                editor.putString("synchronize_camera_video_option", "wifi");
            } else {
                editor.putString("synchronize_camera_option", "wifi");
            }
        } else if ( selectedRadio.equalsIgnoreCase(getString(R.string.CameraSetupRadio2))){
            editor.putBoolean("synchronize_camera", true);
            if (AppConfig.cameraVideoEnabled){
                editor.putString("synchronize_camera_video_option", "synchronize_3G");
            } else {
                editor.putString("synchronize_camera_option", "synchronize_3G");
            }
        } else if ( selectedRadio.equalsIgnoreCase(getString(R.string.CameraSetupRadio3))){
            editor.putBoolean("synchronize_camera", false);
            if (AppConfig.cameraVideoEnabled){
                editor.putString("synchronize_camera_video_option", "wifi");
            } else {
                editor.putString("synchronize_camera_option", "wifi");
            }
        }
        // commit writes synchronously, so the values are stored before onCameraSetupDone is
        // called.
        editor.commit();
    }

    /**
     * Picks title and description by the video flag, then fills the description's placeholder with
     * a host: a fixed host for one particular subdomain, otherwise the subdomain with a fixed
     * domain suffix appended (acme gives acme plus that suffix), or the ProductDomain resource
     * when the subdomain is null or empty or the build is generic.
     */
    private void updateTexts(){
        ItemDetails account = SessionStore.getAccount(context);
        String subdomain = null;
        if (account != null) {
            subdomain = account.getSubdomain();
        }
        String text = null;

        if (!AppConfig.cameraVideoEnabled) {
            title.setText(getString(R.string.CameraSetupTitle));
            if (subdomain != null && !subdomain.equalsIgnoreCase("") && !AppConfig.isGenericBuild) {
                if (subdomain.equalsIgnoreCase("applus")){
                    text = String.format(getString(R.string.CameraSetupDescription), "tenantdrive.cloud.example");
                } else if (subdomain != null) {
                    text = String.format(getString(R.string.CameraSetupDescription), subdomain + ".cloud.example");
                }
            } else {
                text = String.format(getString(R.string.CameraSetupDescription), getString(R.string.ProductDomain));
            }
        } else {
            title.setText(getString(R.string.CameraSetupTitle_video));
            if (subdomain != null && !subdomain.equalsIgnoreCase("") && !AppConfig.isGenericBuild) {
                if (subdomain.equalsIgnoreCase("applus")){
                    text = String.format(getString(R.string.CameraSetupDescription_video), "tenantdrive.cloud.example");
                } else if (subdomain != null) {
                    text = String.format(getString(R.string.CameraSetupDescription_video), subdomain + ".cloud.example");
                }
            } else {
                text = String.format(getString(R.string.CameraSetupDescription_video), getString(R.string.ProductDomain));
            }
        }

        if ( text != null ) {
            description.setText(text);

            // open links; show a message if no app can handle them
            description.setMovementMethod(new LinkMovementMethod(){
                @Override
                public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                    boolean result = true;
                    try {
                        // A tap on a link that no installed app can open throws
                        // ActivityNotFoundException out of this call.
                        result = super.onTouchEvent(widget, buffer, event);
                    } catch (ActivityNotFoundException e){
                        Toast.makeText(getContext(), getString(R.string.could_not_load_link), Toast.LENGTH_LONG).show();
                    }
                    // When the exception was caught, true is returned so the touch still counts as
                    // handled.
                    return result;
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Saved for updateTexts and saveCameraOption, which both run after attach.
        this.context = context;

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // A host that does not implement the listener fails here with a message naming the
                // interface, rather than later when NEXT is tapped.
                listener = (CameraSetupListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnCameraSetupListener");
            }
        }
    }

    /**
     * Implemented by the host activity; called only after NEXT has committed the choice.
     */
    public interface CameraSetupListener {
        public void onCameraSetupDone();
    }
}
