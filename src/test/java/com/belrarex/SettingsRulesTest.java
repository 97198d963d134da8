/*
 * Drives the Settings screen under Robolectric against the stub cloud server and checks the rules
 * beneath the main Settings jobs. It covers how passcode results flip the switch back or keep the
 * stored code, which account entries show, when the last-backups entry is disabled, and which keys
 * and services the option lists use. setUp signs one account in over Wi-Fi before each test, and
 * tearDown clears the static AppConfig flags the tests set and finishes the server. The screen and
 * its navigation activity come from the SettingsJobsTest helpers, and started and deliver replay
 * each launched screen's result into that activity's shadow.
 */
package com.belrarex;

import static com.belrarex.SettingsJobsTest.choose;
import static com.belrarex.SettingsJobsTest.click;
import static com.belrarex.SettingsJobsTest.openSettings;
import static com.belrarex.SettingsJobsTest.passcode;
import static com.belrarex.SettingsJobsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.belrarex.api.ApiClient;
import com.belrarex.cache.DeviceHelper;
import com.belrarex.cache.SessionStore;
import com.belrarex.favorites.SettingsFragment;
import com.belrarex.service.BelrarexSynchronizer;
import com.belrarex.service.BelrarexThumbnailDownloader;
import com.pandasecurity.clouddrive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.CloudServer;

/** The rules under the Settings jobs: passcode modes and result codes, the account entries, the options. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    private Application app;
    private CloudServer server;
    /**
     * Login returned by TestServer.signIn, used to find the device's backup folder and as the
     * uploading client's credentials.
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
        // AppConfig fields are static and outlive a test, so each flag a test sets is put back to
        // false here before the next one runs.
        AppConfig.cameraVideoEnabled = false;
        AppConfig.companyHidden = false;
        TestServer.finish();
    }

    /**
     * Takes the next launch-for-result off the navigation activity's shadow, so each call consumes
     * one entry and must follow exactly one click that starts a screen.
     */
    private Intent started() {
        return shadowOf(SettingsJobsTest.nav).getNextStartedActivityForResult().intent;
    }

    /**
     * Hands the result back with no data Intent, as if the started screen had finished with that
     * code.
     */
    private void deliver(Intent started, int result) {
        shadowOf(SettingsJobsTest.nav).receiveResult(started, result, null);
    }

    @Test
    public void passcodeCancelsAndWrongCodesKeepTheStoredCode() throws Exception {
        SettingsFragment settings = openSettings();
        // The click starts the creation screen, and the result delivered next decides the switch's
        // final state.
        SwitchPreferenceCompat on = (SwitchPreferenceCompat) click(settings, "passcode_active");
        // Backing out of the creation turns the switch back off.
        deliver(started(), Activity.RESULT_CANCELED);
        assertFalse(on.isChecked());
        assertNull(stored("passcode"));
        click(settings, "passcode_active");
        Intent create = started();
        // The same code typed twice gives the result that leaves the switch on.
        deliver(create, passcode(create, "1234", "1234"));
        assertTrue(on.isChecked());

        // A wrong old code ends the change with RESULT_OK, which Settings reads as incorrect.
        click(settings, "passcode_set");
        Intent change = started();
        int result = passcode(change, "9999");
        assertEquals(Activity.RESULT_OK, result);
        deliver(change, result);
        assertEquals(app.getString(R.string.passcodeIncorrect), ShadowToast.getTextOfLatestToast());
        // A new code confirmed wrongly, then Back, changes nothing.
        click(settings, "passcode_set");
        change = started();
        deliver(change, passcode(change, "1234", "5555", "5556"));
        // The failed confirmation leaves the first code in place.
        assertEquals("1234", stored("passcode"));
        assertTrue(on.isChecked());

        // Backing out of the switch-off turns the switch back on.
        click(settings, "passcode_active");
        // The switch drops at the click, before any result arrives, and only the cancel puts it
        // back.
        assertFalse(on.isChecked());
        deliver(started(), Activity.RESULT_CANCELED);
        assertTrue(on.isChecked());
        assertEquals("1234", stored("passcode"));
    }

    @Test
    public void accountEntriesHideTheCompanyAndShowSmallQuotasInBytes() throws Exception {
        SettingsFragment settings = openSettings();
        // The default signed-in account shows no company entry.
        assertNull(settings.findPreference("company"));

        CloudServer.User user = server.addUser("rules-acme@example.com", "secret", "Ann", "Lee", "acme");
        user.quota = 1000;
        // With companyHidden on, even an account in company acme gets no company entry, and its
        // 1000-byte quota with nothing used is shown in bytes.
        AppConfig.companyHidden = true;
        // Settings is reopened after the login so that its entries are built from the new account.
        assertTrue(SessionStore.login(app, user.email, "secret"));
        settings = openSettings();
        assertNull(settings.findPreference("company"));
        assertEquals("0 B used of 1000 B", settings.findPreference("quota").getSummary());
    }

    @Test
    public void lastBackupsIsOffOnceTheBackupFileIsDeleted() throws Exception {
        long root = server.folderId(login, DeviceHelper.getAndroidId(app) + "/Belrarex-Root");
        File f = File.createTempFile("contacts", ".vcf");
        ApiClient other = new ApiClient(app);
        other.setCredentials(login, "secret");
        long id = other.uploadFile("secret", "contacts.vcf", f, root);
        // Giving the uploaded backup a deletion time makes the stored id and time below point at a
        // file the server holds as deleted.
        server.file(root, "contacts.vcf").deletionTime = "2026-01-01 10:00:00";
        SessionStore.setBackupContactsFileId(app, String.valueOf(id));
        SessionStore.setLastBackupContactsTime(app, "01/01/2026 - 09:00:00");
        // A last backup time is stored, yet the entry is disabled and titled as having none,
        // because the file it names is gone.
        Preference last = openSettings().findPreference("last_backups");
        assertFalse(last.isEnabled());
        assertEquals(app.getString(R.string.preference_no_last_backups_title), last.getTitle());
        // An id beyond the int range is read back as the long it was stored from.
        SessionStore.setBackupContactsFileId(app, "4294967296");
        // 4294967296 is 2^32, far past Integer.MAX_VALUE, and the screen must still open with the
        // entry disabled.
        assertFalse(openSettings().findPreference("last_backups").isEnabled());
    }

    @Test
    public void optionsUseTheEditionsKeysAndStartOnlyTheirOwnWork() throws Exception {
        AppConfig.cameraVideoEnabled = true;
        SettingsFragment settings = openSettings();
        // With video enabled, the plain camera option is removed and the camera entry takes the
        // video title.
        assertNull(settings.findPreference("synchronize_camera_option"));
        assertEquals(app.getString(R.string.preference_camera_video_title),
                settings.findPreference("synchronize_camera").getTitle());
        // Index 1 stores synchronize_3G under the video key and shows the video wording of the 3G
        // choice.
        choose(settings, "synchronize_camera_video_option", 1);
        assertEquals("synchronize_3G", stored("synchronize_camera_video_option"));
        assertEquals(app.getString(R.string.CameraOption3G_video),
                settings.findPreference("synchronize_camera_video_option").getSummary());
        choose(settings, "synchronize_favorites_option", 0);
        // Choosing the favorites option starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // Each getNextStartedService call consumes one start, so these checks follow the order of
        // the starts: first the thumbnail downloader, then the synchronizer.
        choose(settings, "synchronize_thumbnails_option", 1);
        assertEquals("thumbnail_3g", stored("synchronize_thumbnails_option"));
        assertEquals(BelrarexThumbnailDownloader.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Turning contact backup on writes true and starts the synchronizer.
        click(settings, "automatic_backup_contact");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("automatic_backup_contact", false));
        assertEquals(BelrarexSynchronizer.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
