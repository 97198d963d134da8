/*
 * Builds a preference screen from an XML resource and, only when SessionStore reports a valid
 * session, fills the account rows (email or name, company, quota) and attaches listeners for
 * logout, version, passcode, password, terms, contacts backup and the synchronization options.
 * Passcode taps launch PasscodeActivity with a mode that doubles as the request code, and
 * onActivityResult reconciles the switch and the stored passcode with the result that comes back.
 * A contacts backup runs in BackupContactsTask, which writes a file, uploads it to this device's
 * root folder, then records the new file id and a timestamp in SessionStore.
 * updateBackupPreferences reads those two values back to enable or retitle the backup rows, both
 * on every resume and whenever the local broadcast arrives while the fragment is resumed. Picking
 * no thumbnails runs ClearCacheTask under a progress dialog held in a field, which onDetach
 * dismisses if it is still showing.
 */
package com.belrarex.favorites;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.belrarex.AppConfig;
import com.belrarex.activity.NavigationActivity;
import com.belrarex.activity.PasscodeActivity;
import com.belrarex.activity.SecureActivity;
import com.belrarex.api.ApiException;
import com.belrarex.cache.DeviceHelper;
import com.belrarex.cache.FileCacheManager;
import com.belrarex.cache.FolderManager;
import com.belrarex.cache.SessionStore;
import com.belrarex.dialogs.MessageDialog;
import com.belrarex.model.CloudFile;
import com.belrarex.model.FileInfo;
import com.belrarex.model.ItemDetails;
import com.belrarex.orange.ChangePasswordActivity;
import com.belrarex.orange.TermsOfUseActivity;
import com.belrarex.service.BelrarexSynchronizer;
import com.belrarex.service.BelrarexThumbnailDownloader;
import com.belrarex.utils.AppUtils;
import com.belrarex.utils.DeviceDataReader;
import com.belrarex.utils.OrientationUtils;
import com.belrarex.utils.TaskExecutor;
import com.belrarex.utils.ToastUtils;
import com.pandasecurity.clouddrive.R;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Settings screen: account details, passcode, contacts backup and synchronization options.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Fully qualified class name, used as the log tag when exporting the contacts throws.
     */
    public static final String TAG = SettingsFragment.class.getName();
    /**
     * Set at the start of onCreatePreferences and read by every helper, the receiver path and
     * BackupContactsTask, so nothing here may run before that method.
     */
    Context context;
    /**
     * Written by ClearCacheTask.onPreExecute and dismissed either by that task's onPostExecute or
     * by onDetach, so the fragment and the task share it.
     */
    private ProgressDialog progressDialog;
    /**
     * Created on every onCreatePreferences, even without a session, so onResume always has
     * something to register; it only receives while the fragment sits between onResume and
     * onPause.
     */
    private LastBackupReceiver backupReceiver;
    /**
     * Kept so that startBackupContacts can ignore taps while an earlier backup is still pending or
     * running.
     */
    private BackupContactsTask backupTask;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Captured first because the session check and every setup helper below read this field.
        context = getContext();
        backupReceiver = new LastBackupReceiver();
        // The XML must be inflated before any findPreference call, or every lookup below would
        // find nothing.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // Without a valid session no row is filled and no listener is attached, so the screen
        // keeps its XML defaults; only updateBackupPreferences, run on resume, still disables the
        // backup rows.
        if (SessionStore.isSessionValid(context)) {
            // The account is read once and handed to the three binders so they all show the same
            // snapshot.
            ItemDetails account = SessionStore.getAccount(context);

            bindEmail(account);
            bindCompany(account);
            bindQuota(account);

            // Set event for 'Logout'
            setupLogout();

            // Set 'Version'
            showVersion();

            // Set 'Passcode'
            setupPasscode();

            // Set 'Change password'
            setupChangePassword();

            // Set 'Terms of use'
            setupTermsOfUse();

            // Set 'Backup contacts'
            setupBackupPreferences();

            // Set 'Camera sync'
            setupCameraSync();

            // Set 'Synchronization', 'Favorites' option
            setupFavoritesOption();

            // Set 'Synchronization', 'Thumbnails' option
            setupThumbnailsOption();

            // Set 'Synchronization', 'Camera' option
            setupCameraOption();
        }
    }

    @Override
    public void onDetach() {
        // A ClearCacheTask still running when the fragment leaves its activity would otherwise
        // leave its dialog on screen; the checks skip a dialog that was never created or is
        // already closed.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        super.onDetach();
    }

    /**
     * Asks the user to confirm the logout.
     */
    private void logout() {
        // Only shows the confirmation; nothing in this class clears the session itself.
        showLogoutDialog();
    }

    /**
     * Display the yes/no dialog confirmation to the user.
     */
    private void showLogoutDialog() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Passes a null first argument and the confirmation text, and shows the dialog through the
        // activity's fragment manager rather than this fragment's child manager.
        MessageDialog.newInstance(null,
                getString(R.string.dialog_confirm_logout_message),
                2).show(fragmentManager, MessageDialog.TAG);
    }

    /**
     * Reads the switch as it stands when the click listener runs: checked starts mode 1 with
     * request code 1, unchecked starts mode 0 with request code 0. Using the mode as the request
     * code lets onActivityResult tell the two flows apart.
     */
    private void togglePasscode() {
        SwitchPreferenceCompat passcode =
                (SwitchPreferenceCompat) findPreference("passcode_active");
        Intent intent = new Intent(context, PasscodeActivity.class);
        if (passcode.isChecked()) {
            intent.putExtra("passcode_mode", 1);
            startActivityForResult(intent, 1);
        } else {
            intent.putExtra("passcode_mode", 0);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Always starts mode 2 with request code 2, whatever state the passcode switch is in.
     */
    private void setPasscode() {
        Intent intent = new Intent(context, PasscodeActivity.class);
        intent.putExtra("passcode_mode", 2);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches are tested in order and the first match wins; RESULT_CANCELED is 0 and
        // RESULT_OK is -1, so a result of 1 reaches only the later branches. For example, request
        // 0 with RESULT_CANCELED stops here, while request 2 with RESULT_CANCELED matches no
        // branch at all.
        if (resultCode == Activity.RESULT_CANCELED && (
                requestCode == 1 ||
                        requestCode == 0)) {
            SwitchPreferenceCompat passcode =
                    (SwitchPreferenceCompat) findPreference("passcode_active");
            // Inverting the current state undoes the toggle the tap made before the passcode
            // screen opened.
            boolean checked = !passcode.isChecked();
            passcode.setChecked(checked);
        } else if ((requestCode == 0 ||
                requestCode == 2)
                && resultCode == Activity.RESULT_OK) {
            SwitchPreferenceCompat passcode =
                    (SwitchPreferenceCompat) findPreference("passcode_active");
            // Request 0 or 2 coming back with RESULT_OK forces the switch on and shows the
            // incorrect-passcode message.
            passcode.setChecked(true);
            ToastUtils.showToast(context, R.string.passcodeIncorrect);
        } else if (requestCode == 0
                && resultCode == 1) {
            SharedPreferences.Editor spEditor =
                    PreferenceManager.getDefaultSharedPreferences(context).edit();
            // Removes the same "passcode" key that setupPasscode reads, so the switch starts
            // unchecked the next time the screen is built; commit writes synchronously before the
            // toast appears.
            spEditor.remove("passcode");
            spEditor.commit();
            ToastUtils.showToast(context, R.string.passcodeDeleted);
        } else if (requestCode == 1 && resultCode ==
                1) {
            // Request 1 with result 1 reports the passcode as set; nothing is written here.
            ToastUtils.showToast(context, R.string.passcodeSet);
        } else if (requestCode == 2 && resultCode ==
                1) {
            // Request 2 with result 1 gives the same message as the toggle flow.
            ToastUtils.showToast(context, R.string.passcodeSet);
        }
    }

    private void startBackupContacts() {

        // Avoid multiple executions
        if (backupTask == null || backupTask.getStatus() == AsyncTask.Status.FINISHED) {
            // An AsyncTask instance can run only once, so each new backup needs a fresh task; a
            // task that is pending or running makes the tap do nothing.
            backupTask = new BackupContactsTask();
            TaskExecutor.executeTask(backupTask);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set screen title
        ((NavigationActivity) getContext()).setTitle(getString(R.string.menu_settings));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the backup rows from SessionStore and the file cache before registering, so
        // the screen is current even if a broadcast arrived while it was paused.
        updateBackupPreferences();

        IntentFilter intentFilter = new IntentFilter();
        // Only intents with this action reach LastBackupReceiver; the registration lasts until
        // onPause.
        intentFilter.addAction("action_update_last_backup_date");
        LocalBroadcastManager.getInstance(context).
                registerReceiver(backupReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so refreshes happen only while the screen is in
        // the foreground.
        LocalBroadcastManager.getInstance(context).
                unregisterReceiver(backupReceiver);
    }

    /**
     * Public and also called from LastBackupReceiver. It works out whether the recorded backup
     * still exists, then sets the title, summary and enabled state of the three backup rows from
     * that.
     */
    public void updateBackupPreferences() {

        Preference backupContacts = findPreference("backup_contacts");
        String lastBackupContactsDate = SessionStore.getLastBackupContactsTime(context);
        String backupContactsFileId = SessionStore.getBackupContactsFileId(context);
        boolean lastBackupDeleted = false;

        // All three backup entries are enabled only with a valid session and hasWritePermission
        // true. Otherwise they are disabled.
        if (SessionStore.isSessionValid(context) && SessionStore.hasWritePermission(
                context)) {
            // With no stored id, the backup counts as deleted only when there is no date either; a
            // date with no id still counts as a live backup.
            if (backupContactsFileId == null) {
                lastBackupDeleted = (lastBackupContactsDate == null);
            } else {
                // The stored id is the decimal string of a long. Long.parseLong throws
                // NumberFormatException only for non-numeric text.
                FileInfo file = FileCacheManager.getFileById(context,
                        Long.parseLong(backupContactsFileId));
                // For example, id "42" whose cached FileInfo has a deleted date, or no cached
                // entry at all, marks the backup as deleted and sends last_backups to the
                // no-backups branch below.
                lastBackupDeleted = file == null || file.getDeletedDate() != null;
            }
        } else {
            // This method only ever disables backup_contacts; its enabled state otherwise stays as
            // the XML sets it.
            backupContacts.setEnabled(false);
        }

        Preference lastBackups = findPreference("last_backups");
        if (SessionStore.isSessionValid(context) && SessionStore.hasWritePermission(
                context)) {
            Resources resources = getResources();
            // A date with a live backup shows the date as the summary and makes the row tappable;
            // otherwise the row gets the no-backups title, an empty summary and is disabled.
            if (lastBackupContactsDate != null && !lastBackupDeleted) {
                lastBackups.setTitle(
                        resources.getString(R.string.preference_last_backups_title));
                lastBackups.setEnabled(true);
                lastBackups.setSummary(lastBackupContactsDate);
            } else {
                lastBackups.setTitle(
                        resources.getString(R.string.preference_no_last_backups_title));
                lastBackups.setEnabled(false);
                lastBackups.setSummary("");
            }
        } else {
            lastBackups.setEnabled(false);
        }

        Preference automaticBackupContact = findPreference("automatic_backup_contact");
        // JELLY_BEAN_MR2 is API 18; older devices never see the automatic backup switch, matching
        // setupBackupPreferences, which attaches its listener only on the same versions.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (SessionStore.isSessionValid(context) && SessionStore.hasWritePermission(
                    context)) {
                automaticBackupContact.setEnabled(true);
            } else { // Disable switch
                automaticBackupContact.setEnabled(false);
            }
        } else {
            automaticBackupContact.setVisible(false);
        }
    }

    private void setupFavoritesOption() {
        // The stored value defaults to "wifi" when unset, and any value other than "wifi",
        // ignoring case, gets the 3G summary.
        Preference synchronizeFavoritesOption = findPreference("synchronize_favorites_option");
        if (SessionStore.hasOfflineCachePermission(context)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                    context);
            String synchronizeFavoritesWifi = sharedPreferences.getString(
                    "synchronize_favorites_option", "wifi");
            if (synchronizeFavoritesWifi.equalsIgnoreCase("wifi")) {
                synchronizeFavoritesOption.setSummary(R.string.FavoritesOptionWifi);
            } else {
                synchronizeFavoritesOption.setSummary(R.string.FavoritesOption3G);
            }
            synchronizeFavoritesOption.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            Preference pref = findPreference("synchronize_favorites_option");
                            // Only a switch away from Wi-Fi starts BelrarexSynchronizer right away.
                            // Returning true lets the new value be persisted.
                            if (((String) newValue).equalsIgnoreCase("wifi")) {
                                pref.setSummary(R.string.FavoritesOptionWifi);
                            } else {
                                pref.setSummary(R.string.FavoritesOption3G);
                                Intent intent = new Intent(context, BelrarexSynchronizer.class);
                                context.startService(intent);
                            }
                            return true;
                        }
                    });
        } else {
            // Without the offline cache permission the row is disabled and gets no change
            // listener.
            synchronizeFavoritesOption.setEnabled(false);
        }
    }

    private void setupThumbnailsOption() {
        Preference synchronizeThumbnailsOption =
                findPreference("synchronize_thumbnails_option");
        // When thumbnails are off in AppConfig the row is removed from its category instead of
        // being disabled, so it does not appear at all.
        if (AppConfig.thumbnailsEnabled) {
            if (SessionStore.hasOfflineCachePermission(context)) {
                updateThumbnailsSummary(synchronizeThumbnailsOption);
                setThumbnailsChangeListener(synchronizeThumbnailsOption);
            } else {
                synchronizeThumbnailsOption.setEnabled(false);
            }
        } else {
            PreferenceCategory preferenceCategorySynchronization =
                    (PreferenceCategory) findPreference("category_synchronization");
            preferenceCategorySynchronization.removePreference(synchronizeThumbnailsOption);
        }
    }

    private void updateThumbnailsSummary(Preference thumbnailsPref) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to "thumbnail_wifi" when unset; a stored value matching none of the three cases
        // leaves the summary as the XML defines it.
        String synchronizeThumbnailsWifi = sharedPreferences.getString(
                "synchronize_thumbnails_option", "thumbnail_wifi");
        switch (synchronizeThumbnailsWifi) {
            case "thumbnail_wifi":
                thumbnailsPref.setSummary(R.string.ThumbnailsOptionWifi);
                break;
            case "thumbnail_3g":
                thumbnailsPref.setSummary(R.string.ThumbnailsOption3G);
                break;
            case "thumbnail_none":
                thumbnailsPref.setSummary(R.string.ThumbnailsOptionNone);
                break;
        }
    }

    private void setThumbnailsChangeListener(Preference thumbnailsPref) {
        thumbnailsPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        Preference p = findPreference("synchronize_thumbnails_option");
                        // Wi-Fi and 3G both restart BelrarexThumbnailDownloader. "thumbnail_none"
                        // clears the cache instead. Unknown values change nothing but are still
                        // persisted.
                        switch ((String) newValue) {
                            case "thumbnail_wifi": {
                                p.setSummary(R.string.ThumbnailsOptionWifi);
                                Intent intent = new Intent(context,
                                        BelrarexThumbnailDownloader.class);
                                context.startService(intent);
                            }
                            break;
                            case "thumbnail_3g": {
                                p.setSummary(R.string.ThumbnailsOption3G);
                                Intent intent = new Intent(context,
                                        BelrarexThumbnailDownloader.class);
                                context.startService(intent);
                            }
                            break;
                            case "thumbnail_none":
                                p.setSummary(R.string.ThumbnailsOptionNone);
                                // Clearing runs in the background, and the listener returns true
                                // at once, so the new value is saved before the cache is actually
                                // empty.
                                startCacheClear();
                                break;
                        }
                        return true;
                    }
                });
    }

    private void bindEmail(ItemDetails account) {
        Preference email = findPreference("email");
        // Accounts with no email get the username label as title and the first and last names
        // joined by one space as summary.
        if (account.getEmail() == null) {
            email.setTitle(R.string.preference_username);
            email.setSummary(account.getFirstName() + " " + account.getLastName());
        } else {
            email.setSummary(account.getEmail());
        }
    }

    private void bindCompany(ItemDetails account) {
        Preference company = findPreference("company");
        // The row is dropped when any of the three AppConfig flags is set or the company is null
        // or empty, so the else branch always has at least one character to capitalize.
        if (AppConfig.companyHidden || AppConfig.companyNameHidden || AppConfig.whiteLabel ||
                account.getCompany() == null ||
                account.getCompany().equalsIgnoreCase("")) {
            PreferenceCategory preferenceCategoryAccount =
                    (PreferenceCategory) findPreference("category_account");
            preferenceCategoryAccount.removePreference(company);
        } else {
            String companyName = account.getCompany();
            // Only the first character is upper-cased and the rest is kept, so "acme" becomes
            // "Acme".
            company.setSummary(
                    companyName.substring(0, 1).toUpperCase() + companyName.substring(1));
        }
    }

    private void bindQuota(ItemDetails account) {
        Preference quota = findPreference("quota");

        // The first figure, the space used, is the quota limit minus the remaining quota. A
        // negative or small result takes the plain-byte branch below.
        long used = account.getQuotaLimit() - account.getRemainingQuota();
        long limit = account.getQuotaLimit();

        String usedText;
        String limitText;

        // Both figures use the same 1024-based scaling: exp is the whole part of log base 1024,
        // and "KMGTPE".charAt(exp - 1) picks the prefix. A long is below 2^63, so exp stays
        // between 1 and 6 and the index is always in range.
        if (used < 1024) {
            usedText = used + " B";
        } else {
            // For example, 1536 bytes gives log ratio about 1.06, exp 1, prefix K and 1536 / 1024
            // = 1.5, shown as "1.5 KB"; a limit of 2500000000 gives exp 3, prefix G and "2.3 GB".
            int exp = (int) (Math.log(used) / Math.log(1024));
            String pre = "KMGTPE".charAt(exp - 1) + "";
            // String.format uses the default locale, so the decimal separator can be a comma.
            usedText = String.format("%.1f %sB", used / Math.pow(1024, exp), pre);
        }
        if (limit < 1024) {
            limitText = limit + " B";
        } else {
            int exp = (int) (Math.log(limit) / Math.log(1024));
            String pre = "KMGTPE".charAt(exp - 1) + "";
            limitText = String.format("%.1f %sB", limit / Math.pow(1024, exp), pre);
        }
        quota.setSummary(getString(R.string.preference_quota_summary, usedText, limitText));
    }

    private void setupLogout() {
        findPreference("logout").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Returning true marks the click as handled.
                        logout();
                        return true;
                    }
                });
    }

    private void showVersion() {
        Preference version = findPreference("version");
        // Shown when the package lookup fails; the exception is only printed.
        String versionName = "1.0";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version.setSummary(versionName);
    }

    private void setupPasscode() {
        SwitchPreferenceCompat passcode =
                (SwitchPreferenceCompat) findPreference("passcode_active");
        // The click listener runs after the switch has toggled, which togglePasscode relies on to
        // choose the mode.
        passcode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                togglePasscode();
                return true;
            }
        });
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String passcodeSP = sp.getString("passcode", null);
        // The switch reflects whether a passcode string is stored, not any value saved for the
        // switch itself.
        if (passcodeSP != null) {
            passcode.setChecked(true);
        } else {
            passcode.setChecked(false);
        }

        final Preference setPasscode = findPreference("passcode_set");
        setPasscode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setPasscode();
                return true;
            }
        });
    }

    private void setupChangePassword() {
        Preference changePassword = findPreference("change_password");
        // The row is removed in every build that is not white-label; only white-label builds show
        // it enabled, opening ChangePasswordActivity with the from_settings extra set.
        if (!AppConfig.whiteLabel) {
            PreferenceCategory preferenceCategoryAccount =
                    (PreferenceCategory) findPreference("category_account");
            preferenceCategoryAccount.removePreference(changePassword);
        } else {
            changePassword.setEnabled(true);
            changePassword.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(context,
                                    ChangePasswordActivity.class);
                            intent.putExtra("from_settings", true);
                            startActivity(intent);
                            return true;
                        }
                    });
        }
    }

    private void setupTermsOfUse() {
        final Preference termsOfUse = findPreference("terms_of_use");
        // Builds that are not white-label retitle the row and open an external web page;
        // white-label builds open TermsOfUseActivity instead.
        if (!AppConfig.whiteLabel) {
            termsOfUse.setTitle(R.string.privacy_policy);
            termsOfUse.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(
                                        "http://www.vendor.example/homeusers/media/legal-notice/"));
                                startActivity(i);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(getContext(), getString(
                                        R.string.could_not_load_link), Toast.LENGTH_LONG)
                                        .show();
                            }
                            return true;
                        }
                    });
        } else {
            termsOfUse.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent();
                            intent.setClass(context, TermsOfUseActivity.class);
                            startActivity(intent);
                            return true;
                        }
                    });
        }
    }

    private void setupBackupPreferences() {
        final Preference backupContacts = findPreference("backup_contacts");
        // Listeners are attached whatever the row's enabled state; updateBackupPreferences decides
        // whether a row can actually be tapped.
        backupContacts.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startBackupContacts();
                        return true;
                    }
                });
        final Preference lastBackups = findPreference("last_backups");
        lastBackups.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ((NavigationActivity) getActivity()).showThisDeviceFolder();
                        return true;
                    }
                });
        final Preference automaticBackupContact =
                findPreference("automatic_backup_contact");
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            automaticBackupContact.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Each tap starts BelrarexSynchronizer, whether the switch was turned
                            // on or off.
                            Intent intent = new Intent(context, BelrarexSynchronizer.class);
                            context.startService(intent);
                            return true;
                        }
                    });
        }
    }

    private void setupCameraSync() {
        Preference cameraSync = findPreference("synchronize_camera");
        // Camera sync is usable only when hasWritePermission returns true. The title and summary
        // follow AppConfig.cameraVideoEnabled.
        if (SessionStore.hasWritePermission(context)) {
            if (AppConfig.cameraVideoEnabled) {
                cameraSync.setTitle(getString(R.string.preference_camera_video_title));
                cameraSync.setSummary(getString(R.string.preference_camera_video_summary));
            } else {
                cameraSync.setTitle(getString(R.string.preference_camera_title));
                cameraSync.setSummary(getString(R.string.preference_camera_summary));
            }
            cameraSync.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Started on every tap, in either direction; the listener reads no
                            // switch state.
                            Intent intent = new Intent(context, BelrarexSynchronizer.class);
                            context.startService(intent);
                            return true;
                        }
                    });
        } else { // Disable switch
            cameraSync.setEnabled(false);
        }
    }

    private void setupCameraOption() {
        Preference cameraOptionPreference;
        // Exactly one of the two camera option rows is kept: the video row when cameraVideoEnabled
        // is set, the picture row otherwise. The other is removed even when the user lacks write
        // permission.
        if (AppConfig.cameraVideoEnabled) {
            // Remove picture preference
            PreferenceCategory preferenceCategorySynchronization =
                    (PreferenceCategory) findPreference("category_synchronization");
            Preference pictureCameraOptionPreference =
                    findPreference("synchronize_camera_option");
            preferenceCategorySynchronization.removePreference(
                    pictureCameraOptionPreference);

            cameraOptionPreference = findPreference("synchronize_camera_video_option");
        } else {
            // Remove video preference
            PreferenceCategory preferenceCategorySynchronization =
                    (PreferenceCategory) findPreference("category_synchronization");
            Preference videoCameraOptionPreference =
                    findPreference("synchronize_camera_video_option");
            preferenceCategorySynchronization.removePreference(
                    videoCameraOptionPreference);

            cameraOptionPreference = findPreference("synchronize_camera_option");
        }

        if (SessionStore.hasWritePermission(context)) {
            if (AppConfig.cameraVideoEnabled) {
                cameraOptionPreference.setTitle(
                        getString(R.string.preference_camera_video_option_title));
            } else {
                cameraOptionPreference.setTitle(
                        getString(R.string.preference_camera_option_title));
            }
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            String synchronizeCameraWifi;
            if (AppConfig.cameraVideoEnabled) {
                // The key read here matches the row that was kept, and both default to "wifi" when
                // unset.
                synchronizeCameraWifi = sharedPreferences.getString(
                        "synchronize_camera_video_option", "wifi");
            } else {
                synchronizeCameraWifi = sharedPreferences.getString(
                        "synchronize_camera_option", "wifi");
            }
            if (synchronizeCameraWifi.equalsIgnoreCase("wifi")) {
                if (AppConfig.cameraVideoEnabled) {
                    cameraOptionPreference.setSummary(R.string.CameraOptionWifi_video);
                } else {
                    cameraOptionPreference.setSummary(R.string.CameraOptionWifi);
                }
            } else {
                if (AppConfig.cameraVideoEnabled) {
                    cameraOptionPreference.setSummary(R.string.CameraOption3G_video);
                } else {
                    cameraOptionPreference.setSummary(R.string.CameraOption3G);
                }
            }
            // Unlike the favorites option, a change here only updates the summary and starts no
            // service; returning true lets the new value be saved.
            cameraOptionPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            Preference p;
                            if (AppConfig.cameraVideoEnabled) {
                                p = findPreference("synchronize_camera_video_option");

                            } else {
                                p = findPreference("synchronize_camera_option");
                            }
                            // Any value other than "wifi", ignoring case, gets the 3G summary, in
                            // the video or picture form to match the kept row.
                            if (((String) newValue).equalsIgnoreCase("wifi")) {
                                if (AppConfig.cameraVideoEnabled) {
                                    p.setSummary(R.string.CameraOptionWifi_video);
                                } else {
                                    p.setSummary(R.string.CameraOptionWifi);
                                }
                            } else {
                                if (AppConfig.cameraVideoEnabled) {
                                    p.setSummary(R.string.CameraOption3G_video);
                                } else {
                                    p.setSummary(R.string.CameraOption3G);
                                }
                            }
                            return true;
                        }
                    });
        } else { // Disable option
            cameraOptionPreference.setEnabled(false);
        }
    }

    private void startCacheClear() {
        ClearCacheTask clearCacheTask = new ClearCacheTask();
        ((SecureActivity) getActivity()).trackTask(clearCacheTask);
        TaskExecutor.executeTask(clearCacheTask);
    }

    /**
     * Not static, so it can call updateBackupPreferences on its fragment; the intent's contents
     * are ignored.
     */
    public class LastBackupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateBackupPreferences();
        }
    }

    /**
     * Uses a raw AsyncTask with no parameters or result; the dialog it opens is stored in the
     * fragment's progressDialog field.
     */
    private class ClearCacheTask extends AsyncTask {

        /**
         * Taken from getContext when the task is built, and used for the background work in place
         * of the fragment's field of the same name.
         */
        final Context context;

        private ClearCacheTask() {
            context = getContext();
        }

        @Override
        protected void onPreExecute() {
            // The orientation is adjusted before the dialog appears and unlocked in onPostExecute,
            // so the two calls must stay paired.
            OrientationUtils.adjustOrientation(getActivity());
            progressDialog = OrientationUtils.showProgressDialog(context,
                    R.string.dialog_clean_cache_message);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The temporary folder is cleared first and the downloaded thumbnails second; both run
            // off the main thread.
            FileCacheManager.clearTempFolder(context);

            FileCacheManager.clearThumbnailsDownloaded(context);

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The dialog is closed and the orientation unlocked only when the task was not
            // cancelled.
            if (!isCancelled()) {
                progressDialog.dismiss();
                OrientationUtils.unlockOrientation(getActivity());
            }
        }
    }

    // Upload contacts in background
    private class BackupContactsTask extends AsyncTask {

        /**
         * Set on the background thread when a failure has a message to show, and read in
         * onBackupFinished on the main thread.
         */
        private String errorMessage;

        @Override
        protected Object doInBackground(Object[] params) {
            // The result is the uploaded file's id as a decimal string, or null on any failure.
            return performBackup(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, so onBackupFinished may touch preferences and views.
            onBackupFinished((String) result);
        }

        /**
         * Runs on a background thread. Resources and services come from the context kept at
         * onCreate, so the task still works after the fragment is detached.
         */
        protected String performBackup(Object... params) {

            // Only a NullPointerException from the contacts export is caught; any other exception
            // ends the task.
            NullPointerException exception = null;
            int contactsBackedUp = 0;

            File file;
            File storageDirectory = AppUtils.getStorageDirectory(context);
            file = new File(storageDirectory, "vendor/.temp");
            // The return value of mkdirs is ignored, so a folder that already exists is fine.
            file.mkdirs();

            // The file name comes from a format string resource filled with "Android", placed
            // inside the temporary folder.
            String fileLocation =
                    file.getAbsolutePath() + "/" + String.format(context.getString(
                            R.string.backup_contacts_file_name), "Android");

            try {
                // Returns how many contacts were written; a count of 0 is treated like a failed
                // export.
                contactsBackedUp = DeviceDataReader.backupContacts(context, fileLocation);
            } catch (NullPointerException e) {
                exception = e;
                Log.e(TAG, e.getMessage());
            }

            if (exception == null && contactsBackedUp > 0) {

                // An invalid session or no matching device returns null without setting
                // errorMessage, so onBackupFinished finishes without any toast.
                if (SessionStore.isSessionValid(context)) {

                    CloudFile mainDevice = DeviceHelper.findThisDevice(context);
                    if (mainDevice != null) {

                        String mainDeviceName = mainDevice.getName();
                        // The upload target is the root folder found from this device's name.
                        long rootFolderId =
                                FolderManager.getRootFolderId(context, mainDeviceName);

                        try {
                            long newFileId = FileCacheManager.uploadNewFile(context,
                                    fileLocation, rootFolderId);

                            // The id is kept as a decimal string, the form that
                            // updateBackupPreferences later parses with Long.parseLong.
                            return new String(newFileId + "");
                        } catch (ApiException e) {
                            // The API error is turned into a displayable message using the
                            // context.
                            errorMessage = e.getErrorMessage(context);
                        }
                    }
                }

            } else {
                // Reached both when no contacts were exported and when the export threw.
                errorMessage = context.getString(R.string.no_contacts_to_upload);
            }

            return null;
        }

        protected void onBackupFinished(String backupFileId) {
            // Only a non-null id counts as success; null results skip straight to the error check
            // below.
            if (backupFileId != null) {
                // Force a metadata-only synchronization
                Intent i = new Intent(context, BelrarexSynchronizer.class);
                // Both extras ask BelrarexSynchronizer for a forced metadata-only pass so the
                // uploaded backup file appears in the cache.
                i.putExtra("metadata_only", true);
                i.putExtra("force_sync", true);
                context.startService(i);

                // Remember the time of this backup
                Calendar cal = Calendar.getInstance();
                // Uses the default locale and time zone; updateBackupPreferences shows the stored
                // string exactly as it is as the row summary.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
                String lastBackupContacts = sdf.format(cal.getTime());
                SessionStore.setLastBackupContactsTime(context, lastBackupContacts);

                Preference lastBackups = findPreference("last_backups");
                // The summary is set even when detached, but the title lookup below needs
                // getResources, which the support Fragment allows only while attached, hence the
                // getActivity check.
                lastBackups.setSummary(lastBackupContacts);
                if (getActivity() != null) {
                    lastBackups.setTitle(getResources().getString(
                            R.string.preference_last_backups_title));
                    lastBackups.setEnabled(true);
                    lastBackups.setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    ((NavigationActivity) getActivity()).showThisDeviceFolder();
                                    return true;
                                }
                            });
                }

                // Stored after the time, so that updateBackupPreferences can pair the id with its
                // date and check that the file still exists.
                SessionStore.setBackupContactsFileId(context, backupFileId);
            }

            // A toast appears only when a failure left a message; failures without one stay
            // silent.
            if (backupFileId == null && errorMessage != null) {
                ToastUtils.showToast(context, errorMessage);
            }
        }
    }
}
