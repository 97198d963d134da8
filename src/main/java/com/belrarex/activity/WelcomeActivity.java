/*
 * Handles login and sign-up before the main screens. A fresh start clears stored session
 * preferences, marks first-time login and shows the welcome chooser on tablets or the login form
 * on phones. On tablets, login and sign-up go onto the back stack, onAttachFragment shows the up
 * button for them, and onBackPressed hides it and shows the logo again. After login or sign-up,
 * routeAfterWelcome opens SetupActivity until the camera tips are marked shown and
 * NavigationActivity after that. Up-button and logo state survive recreation through the saved
 * instance state.
 */
package com.belrarex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.belrarex.AppConfig;
import com.belrarex.cache.SessionStore;
import com.belrarex.favorites.LoginFragment;
import com.belrarex.favorites.SignUpFragment;
import com.belrarex.favorites.WelcomeFragment;
import com.belrarex.receiver.BootReceiver;
import com.belrarex.utils.MyTextView;
import com.pandasecurity.clouddrive.R;

public class WelcomeActivity extends SecureActivity implements LoginFragment.OnLoginSuccessListener,
        SignUpFragment.SignUpListener, WelcomeFragment.WelcomeListener {

    Toolbar toolbar;

    MyTextView titleView;

    LinearLayout logoLayout;

    ActionBar actionBar;

    private final String homeButtonVisibleKey = "home_button_visible";

    private final String logoVisibleKey = "logo_visible";

    boolean homeButtonVisible = false;

    boolean logoVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);

        // Preferences are cleared only on a fresh start, so recreation such as rotation keeps the
        // current session data.
        if (savedInstanceState == null)
            SessionStore.clearPreferences(getApplicationContext());
        // With readAgain true, the defaults from the XML are read every time, while values already
        // stored are left in place.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);

        toolbar = findViewById(R.id.welcome_activity_toolbar);
        logoLayout = findViewById(R.id.welcome_activity_linear_layout_logo);

        // If this is not a restore, show the first fragment
        // Otherwise, restore the home button and logo state
        if (savedInstanceState == null) {

            // Flag to check if the activity is called for the first time
            SessionStore.setFirstTimeLogged(this, true);

            if (AppConfig.isTablet) {
                showWelcomeFragment();
            } else {
                showLoginFragment();
            }
        } else {
            homeButtonVisible = savedInstanceState.getBoolean(homeButtonVisibleKey, false);
            // Missing keys give a hidden up button and a visible logo.
            logoVisible = savedInstanceState.getBoolean(logoVisibleKey, true);
            // The logo is applied now; the up button is applied later in setUpToolbar, once
            // actionBar exists.
            setLogoVisible(logoVisible);
        }

        setUpToolbar();
    }

    /* Welcome first view choice */
    private void showWelcomeFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.welcome_activity_content_frame, new WelcomeFragment(),
                WelcomeFragment.TAG);
        transaction.commit();
    }

    private void showLoginFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        LoginFragment fragment = new LoginFragment();
        // On phones login is the first screen, so it is not added to the back stack.
        if (AppConfig.isTablet) {
            transaction
                    .replace(R.id.welcome_activity_content_frame, fragment, LoginFragment.TAG)
                    .addToBackStack(LoginFragment.TAG);
        } else {
            transaction.replace(R.id.welcome_activity_content_frame, fragment, LoginFragment.TAG);
        }
        transaction.commit();
        // On phones this still leaves the logo visible, because setLogoVisible hides it only on
        // tablets.
        setLogoVisible(false);
    }

    private void showSignUpFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.welcome_activity_content_frame, new SignUpFragment(),
                SignUpFragment.TAG)
                .addToBackStack(SignUpFragment.TAG);
        transaction.commit();
        setLogoVisible(false);
    }

    @Override
    public void onLoginSuccess() {
        // Only the login path enables the boot receiver and schedules sync; sign-up goes straight
        // to routing.
        resetBootReceivers();
        routeAfterWelcome();
    }

    @Override
    public void onExistingUserClicked() {
        showLoginFragment();
    }

    @Override
    public void onNewUserClicked() {
        showSignUpFragment();
    }

    @Override
    public void onSignUpFinished() {
        routeAfterWelcome();
    }

    private void goToSetup() {
        // Marking tips as shown first means the next successful login goes straight to navigation.
        SessionStore.setCameraTipsShown(this);
        startActivity(new Intent(this, SetupActivity.class));
        finish();
    }

    private void goToNavigation() {
        Intent intent = new Intent();
        intent.setClass(this, NavigationActivity.class);
        startActivity(intent);
        finish();
    }

    private void resetBootReceivers() {
        BootReceiver.enableReceiver(this);
        BootReceiver.scheduleSync(this);
    }

    private void routeAfterWelcome() {
        if (!SessionStore.isCameraTipsShown(this)) {
            goToSetup();
        } else {
            goToNavigation();
        }
    }

    @Override
    public void setTitle(CharSequence text) {
        // titleView is assigned in setUpToolbar at the end of onCreate.
        titleView.setText(text);
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(getString(resId));
    }

    private void setUpToolbar() {

        titleView = findViewById(R.id.welcome_activity_toolbar_title);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            setHomeButtonVisible(homeButtonVisible);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // On restore, fragments reattach before setUpToolbar runs; setHomeButtonVisible then only
        // records the flag, and setUpToolbar applies it.
        if (!(AppConfig.isTablet && (fragment instanceof LoginFragment
                || fragment instanceof SignUpFragment))) {
            return;
        }

        setHomeButtonVisible(true);
    }

    @Override
    public void onBackPressed() {
        // super either pops the tablet back stack or finishes the activity; the welcome state is
        // reset in both cases.
        super.onBackPressed();
        setHomeButtonVisible(false);
        setLogoVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up is routed through onBackPressed so it resets the up button and logo in the
                // same way.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Make variables persist for the activity restart
        super.onSaveInstanceState(outState);
        outState.putBoolean(homeButtonVisibleKey, homeButtonVisible);
        // The logo's actual visibility is saved rather than the field, and a missing layout saves
        // false.
        outState.putBoolean(logoVisibleKey, ((logoLayout == null) || (logoLayout.getVisibility() !=
                View.VISIBLE)) ? false : true);
    }

    private void setHomeButtonVisible(boolean visible) {
        this.homeButtonVisible = visible;
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(visible);
        }
    }

    private void setLogoVisible(boolean visible) {
        this.logoVisible = visible;
        // Only tablets hide the logo; every other case, phones included, makes it visible.
        if (AppConfig.isTablet && (visible == false)) {
            if (logoLayout != null) {
                logoLayout.setVisibility(View.GONE);
            }
        } else {
            if (logoLayout != null) {
                logoLayout.setVisibility(View.VISIBLE);
            }
        }
    }

}
