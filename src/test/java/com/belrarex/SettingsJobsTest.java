/*
 * Opens the Settings screen the way a user reaches it (launcher intent into MainActivity, on to
 * NavigationActivity, then the drawer's Settings entry) and checks what each preference shows,
 * stores and starts against the stub server. The static helpers keep that path in one place:
 * openSettings sets the shared nav field that the others and the tests read, click and choose act
 * on preferences and idle the main looper so their effects can be seen, passcode drives the
 * passcode screen, and stored reads a string preference. tearDown puts the white-label flag back
 * so a case that turns it on does not carry it into the next.
 */
package com.belrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.belrarex.activity.MainActivity;
import com.belrarex.activity.NavigationActivity;
import com.belrarex.activity.PasscodeActivity;
import com.belrarex.activity.WelcomeActivity;
import com.belrarex.api.ApiClient;
import com.belrarex.cache.DeviceHelper;
import com.belrarex.cache.SessionStore;
import com.belrarex.dialogs.MessageDialog;
import com.belrarex.favorites.FileBrowserFragment;
import com.belrarex.favorites.SettingsFragment;
import com.belrarex.orange.ChangePasswordActivity;
import com.belrarex.orange.TermsOfUseActivity;
import com.belrarex.service.BelrarexSynchronizer;
import com.pandasecurity.clouddrive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.CloudServer;

/** The Settings screen's jobs, each from the drawer's Settings entry, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Set by each openSettings call to the activity hosting the fragment; tests read started
     * activities, dialogs and fragments through it, so openSettings must run first.
     */
    static NavigationActivity nav;
    private Application app;
    private CloudServer server;
    /**
     * Account returned by signIn, used to find the device root folder on the server.
     */
    private String login;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.server();
        TestServer.setNetwork(ConnectivityManager.TYPE_WIFI);
        login = TestServer.signIn();
    }

    @After
    public void tearDown() throws Exception {
        AppConfig.whiteLabel = false;
        TestServer.finish();
    }

    /** Starts the app as the launcher does, then chooses Settings in the navigation drawer. */
    static SettingsFragment openSettings() throws Exception {
        // MainActivity chooses where to go; the wait ends when it starts an activity, which must
        // be NavigationActivity for the session signIn opened.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent[] next = new Intent[1];
        TestServer.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(NavigationActivity.class.getName(), next[0].getComponent().getClassName());
        nav = Robolectric.buildActivity(NavigationActivity.class, next[0]).setup().get();
        // Waiting for the first-time flag to clear means the first sync has finished before the
        // drawer is used.
        TestServer.await(() -> !SessionStore.isFirstTimeLogged(app));
        DrawerLayout drawer = nav.findViewById(R.id.drawer_layout);
        // Opened without animation and the looper idled, so the drawer's list is laid out and its
        // child views exist.
        drawer.openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = nav.findViewById(R.id.navigation_recycler_view);
        // Only children already laid out are searched; the one whose text equals menu_settings is
        // clicked, and if none matches no fragment is found and null is returned.
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView text = items.getChildAt(i).findViewById(R.id.navigation_drawer_item_text);
            if (text != null && text.getText().toString().equals(app.getString(R.string.menu_settings))) {
                items.getChildAt(i).performClick();
            }
        }
        // The drawer's closing animation is not drawn here: it settles at once.
        drawer.closeDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Found by SettingsFragment.TAG in the activity's support fragment manager.
        return (SettingsFragment) nav.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    static Preference click(SettingsFragment settings, String key) {
        // A key with no preference gives null and a NullPointerException on the click; idling the
        // main looper then runs whatever the click posted.
        Preference p = settings.findPreference(key);
        p.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    /** Chooses a value of a list entry in its dialog, as the user does. */
    static void choose(SettingsFragment settings, String key, int index) {
        // The click opens the list dialog, which the support preference library adds under its
        // fixed dialog tag; index picks the entry, 0 being the first.
        click(settings, key);
        DialogFragment list = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ((AlertDialog) list.getDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types codes into the passcode screen; its result code, or RESULT_CANCELED as Back gives while it is open. */
    static int passcode(Intent started, String... codes) {
        // Each code fills the four single-digit boxes in turn; a code shorter than four characters
        // throws in substring, and characters past the fourth are ignored.
        PasscodeActivity screen = Robolectric.buildActivity(PasscodeActivity.class, started).setup().get();
        for (String code : codes) {
            int[] ids = {R.id.passcodeInput1, R.id.passcodeInput2, R.id.passcodeInput3, R.id.passcodeInput4};
            for (int i = 0; i < 4; i++) {
                ((EditText) screen.findViewById(ids[i])).setText(code.substring(i, i + 1));
            }
        }
        // A finished screen reports the result it set; one still open reports what Back would
        // give.
        return screen.isFinishing() ? shadowOf(screen).getResultCode() : Activity.RESULT_CANCELED;
    }

    static String stored(String key) {
        // Returns null when the key is absent, which the tests use to check that a value was
        // removed.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /**
     * Account entries show the signed-in email, the capitalised company, used space against quota,
     * and the app version.
     */
    @Test
    public void accountShowsEmailCompanyQuotaAndVersion() throws Exception {
        CloudServer.User user = server.addUser("settings-acme@example.com", "secret", "Ann", "Lee", "acme");
        // 3 × 1024³ bytes shows as 3.0 GB.
        user.quota = 3L * 1024 * 1024 * 1024;
        File f = File.createTempFile("doc", ".txt");
        Files.write(f.toPath(), new byte[1536]);
        ApiClient other = new ApiClient(app);
        other.setCredentials(String.valueOf(user.id), "secret");
        // A second client uploads 1536 bytes, which the summary shows as 1536 / 1024 = 1.5 KB.
        other.uploadFile("secret", "doc.txt", f, server.folderId(user.email, "Website/Belrarex-Sync"));
        // Logging in as the new user makes Settings show this account rather than the one signIn
        // opened.
        assertTrue(SessionStore.login(app, user.email, "secret"));

        SettingsFragment settings = openSettings();
        assertEquals(user.email, settings.findPreference("email").getSummary());
        assertEquals("Acme", settings.findPreference("company").getSummary());
        assertEquals("1.5 KB used of 3.0 GB", settings.findPreference("quota").getSummary());
        assertEquals("1.0.0", settings.findPreference("version").getSummary());
    }

    /**
     * Logout needs confirming; it then ends the session, clears the stored id and sends the next
     * launch to the welcome screen.
     */
    @Test
    public void logoutAsksThenClosesTheSessionAndTheNextStartAsksForLogin() throws Exception {
        SettingsFragment settings = openSettings();
        click(settings, "logout");
        DialogFragment confirm = (DialogFragment) nav.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG);
        // The confirmation must carry mode 2; its positive button confirms.
        assertEquals(2, confirm.getArguments().getInt("mode"));
        confirm.getDialog().findViewById(R.id.dialog_simple_positive_b).performClick();
        // Closing the session finishes the navigation activity, which the wait polls for.
        TestServer.await(nav::isFinishing);
        assertFalse(SessionStore.isSessionValid(app));
        assertNull(stored("id"));

        Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent[] next = new Intent[1];
        TestServer.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(WelcomeActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /**
     * The switch opens the passcode screen in mode 1 to set a code, passcode_set opens it in mode
     * 2 to change it, and switching off opens it in mode 0 to check it; each result takes effect
     * only when delivered back to the navigation activity.
     */
    @Test
    public void passcodeIsSwitchedOnChangedAndSwitchedOff() throws Exception {
        SettingsFragment settings = openSettings();
        SwitchPreferenceCompat on = (SwitchPreferenceCompat) click(settings, "passcode_active");
        Intent started = shadowOf(nav).getNextStartedActivityForResult().intent;
        assertEquals(1, started.getIntExtra("passcode_mode", -1));
        // A confirmation that differs says so and asks again.
        int result = passcode(started, "1234", "1299", "1234", "1234");
        // 1299 differs from 1234, so the screen shows the confirmation error and asks again; the
        // next pair matches and the screen returns result code 1.
        assertEquals(app.getString(R.string.passcodeConfirmationIncorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(1, result);
        // Only after the result reaches the activity is the code stored and the passcodeSet toast
        // shown.
        shadowOf(nav).receiveResult(started, result, null);
        assertEquals("1234", stored("passcode"));
        assertEquals(app.getString(R.string.passcodeSet), ShadowToast.getTextOfLatestToast());

        click(settings, "passcode_set");
        started = shadowOf(nav).getNextStartedActivityForResult().intent;
        assertEquals(2, started.getIntExtra("passcode_mode", -1));
        // Mode 2 takes the current code first, then the new one twice.
        shadowOf(nav).receiveResult(started, passcode(started, "1234", "5678", "5678"), null);
        assertEquals("5678", stored("passcode"));

        // Switching off asks for the code: a wrong one keeps it, the right one removes it.
        click(settings, "passcode_active");
        started = shadowOf(nav).getNextStartedActivityForResult().intent;
        assertEquals(0, started.getIntExtra("passcode_mode", -1));
        shadowOf(nav).receiveResult(started, passcode(started, "1111"), null);
        assertEquals(app.getString(R.string.passcodeIncorrect), ShadowToast.getTextOfLatestToast());
        // After a wrong code the switch stays on and the stored code stays 5678.
        assertTrue(on.isChecked());
        assertEquals("5678", stored("passcode"));
        click(settings, "passcode_active");
        started = shadowOf(nav).getNextStartedActivityForResult().intent;
        shadowOf(nav).receiveResult(started, passcode(started, "5678"), null);
        // The right code removes the key entirely, so stored returns null.
        assertNull(stored("passcode"));
        assertFalse(on.isChecked());
    }

    /**
     * With no contacts the backup only says so; with two it uploads one file of both cards to the
     * device root, records its id and time, and enables Last backups, which then opens the file
     * browser at that root.
     */
    @Test
    public void backupContactsUploadsVcardsAndLastBackupsOpensTheFolder() throws Exception {
        Robolectric.setupContentProvider(TestServer.Rows.class, ContactsContract.AUTHORITY);
        SettingsFragment settings = openSettings();
        click(settings, "backup_contacts");
        // The empty provider leads only to the no_contacts_to_upload toast.
        TestServer.await(() -> app.getString(R.string.no_contacts_to_upload).equals(ShadowToast.getTextOfLatestToast()));

        for (String name : new String[] {"Ann", "Bob"}) {
            ContentValues v = new ContentValues();
            v.put("lookup", name);
            v.put("vcard", "BEGIN:VCARD\nFN:" + name + "\nEND:VCARD\n");
            app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, v);
        }
        click(settings, "backup_contacts");
        Preference last = settings.findPreference("last_backups");
        // Last backups turns enabled once a backup has been recorded, which is what the wait uses
        // to know the upload ended.
        TestServer.await(() -> last.isEnabled());
        long root = server.folderId(login, DeviceHelper.getAndroidId(app) + "/Belrarex-Root");
        String name = String.format(app.getString(R.string.backup_contacts_file_name), "Android");
        assertEquals("BEGIN:VCARD\nFN:Ann\nEND:VCARD\nBEGIN:VCARD\nFN:Bob\nEND:VCARD\n",
                new String(server.fileBytes(root, name)));
        assertEquals(String.valueOf(server.file(root, name).id), SessionStore.getBackupContactsFileId(app));
        // The entry's summary is the stored last backup time, text for text.
        assertEquals(SessionStore.getLastBackupContactsTime(app), last.getSummary());

        click(settings, "last_backups");
        FileBrowserFragment browser = (FileBrowserFragment) nav.getSupportFragmentManager()
                .findFragmentByTag(FileBrowserFragment.TAG);
        // The browser opens with the device root's server id as its argument.
        assertEquals(root, browser.getArguments().getLong("device_root_folder_id"));
    }

    /**
     * Camera and favorites options are stored under their keys and start the synchronizer;
     * choosing no thumbnails deletes cached thumbnails behind a progress dialog.
     */
    @Test
    public void syncOptionsAreStoredAndStartTheirWork() throws Exception {
        SettingsFragment settings = openSettings();
        click(settings, "synchronize_camera");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("synchronize_camera", false));
        // Switching camera sync on starts the synchronizer.
        assertEquals(BelrarexSynchronizer.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Index 1 of the camera option list stores synchronize_3G and shows CameraOption3G as its
        // summary.
        choose(settings, "synchronize_camera_option", 1);
        assertEquals("synchronize_3G", stored("synchronize_camera_option"));
        assertEquals(app.getString(R.string.CameraOption3G),
                settings.findPreference("synchronize_camera_option").getSummary());
        choose(settings, "synchronize_favorites_option", 1);
        assertEquals("synchronize_3G", stored("synchronize_favorites_option"));
        assertEquals(BelrarexSynchronizer.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // No thumbnails: the cached files go behind a progress dialog.
        File cached = new File(TestServer.storage(), "panda/.temp/1_small.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "x".getBytes());
        // Index 2 of the thumbnail list stores thumbnail_none.
        choose(settings, "synchronize_thumbnails_option", 2);
        assertEquals("thumbnail_none", stored("synchronize_thumbnails_option"));
        TestServer.await(() -> !cached.exists());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The latest dialog is a ProgressDialog, already dismissed by the time the file is gone.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * In the default build Terms of use opens a web page and there is no change-password entry;
     * with whiteLabel on it opens TermsOfUseActivity, and change_password opens
     * ChangePasswordActivity marked as coming from settings.
     */
    @Test
    public void termsOpenThePrivacyPolicyOrTheEditionsOwnScreens() throws Exception {
        SettingsFragment settings = openSettings();
        click(settings, "terms_of_use");
        Intent view = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.vendor.example/homeusers/media/legal-notice/", view.getDataString());
        assertNull(settings.findPreference("change_password"));

        // The flag is set before a fresh openSettings so the new fragment is built under it.
        AppConfig.whiteLabel = true;
        settings = openSettings();
        click(settings, "terms_of_use");
        assertEquals(TermsOfUseActivity.class.getName(),
                shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
        click(settings, "change_password");
        Intent change = shadowOf(nav).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        assertTrue(change.getBooleanExtra("from_settings", false));
    }
}
