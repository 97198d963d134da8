/*
 * Runs the setup steps shown after login: the camera step first, then the contact step on API 18
 * and later, then NavigationActivity. Both fragments report back through their listener
 * interfaces, which decide the next step. A forced full sync is started in onCreate and started
 * again when setup completes.
 */
package com.belrarex.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrarex.favorites.CameraSetupFragment;
import com.belrarex.favorites.ContactSetupFragment;
import com.belrarex.service.BelrarexSynchronizer;
import com.pandasecurity.clouddrive.R;

public class SetupActivity extends SecureActivity implements
        CameraSetupFragment.CameraSetupListener, ContactSetupFragment.ContactSetupListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_activity);

        // Start sync
        startSync();

        // After recreation the fragment manager restores the current step, so the first step is
        // added only when no fragment exists yet.
        if (getSupportFragmentManager().getFragments().isEmpty())
            showSetupFragment();
    }

    private void showSetupFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.setup_activity_content_frame, new CameraSetupFragment(),
                CameraSetupFragment.TAG);
        transaction.commit();
    }

    private void showSyncFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.setup_activity_content_frame, new ContactSetupFragment(),
                ContactSetupFragment.TAG);
        transaction.commit();
    }

    @Override
    public void onCameraSetupDone() {
        // Below API 18 the contact step is skipped and setup ends right after the camera step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            showSyncFragment();
        else
            onSetupDone();
    }

    @Override
    public void onPreviousStep() {
        // Going back replaces the fragment directly; no back stack is used between the steps.
        showSetupFragment();
    }

    @Override
    public void onSetupDone() {
        startSync();
        startActivity(new Intent(this, NavigationActivity.class));
        // Finishing keeps setup out of the back stack once NavigationActivity opens.
        finish();
    }

    private void startSync() {

        Intent service = new Intent(this, BelrarexSynchronizer.class);
        service.putExtra("metadata_only", false);
        service.putExtra("force_sync", true);
        startService(service);
    }
}
