/*
 * Covers rules the background services rely on: how the upload and download queues order and drop
 * requests, and which network type each sync option allows. It also covers which camera photos are
 * picked for upload and from what time, how a video upload records its time, and how a refused
 * credential ends the session. The last rule is when the contacts backup switches to a weekly
 * schedule. Before each test the network is Wi-Fi and a new account is signed in. Afterwards
 * TestServer.finish waits for AsyncTask work and destroys the services. TestServer.Rows tables
 * stand in for the media and contacts providers.
 */
package com.belrarex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.belrarex.TestServer;
import com.belrarex.cache.DeviceHelper;
import com.belrarex.cache.FileCacheManager;
import com.belrarex.cache.FolderManager;
import com.belrarex.cache.SessionStore;
import com.belrarex.database.BelrarexDao;
import com.belrarex.model.FileInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The rules the background jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

    private Application app;
    /**
     * Login token of the account signed in for this test, used to look up its folders on the stub
     * server.
     */
    private String login;

    @After
    public void tearDown() throws Exception {
        // Without this, background work or a service still running from one test would reach the
        // next.
        TestServer.finish();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.setNetwork(ConnectivityManager.TYPE_WIFI);
        // signIn creates a new account, resets the database helper and any earlier session, and
        // clears the service registry, so every test starts signed in from scratch.
        login = TestServer.signIn();
    }

    /** Starts each intent on a service whose worker is held, then lists the queue in handling order. */
    private List<String> queued(PriorityIntentService svc, String key, Intent... intents) {
        // Pausing the worker's looper keeps queued requests from being taken, so onStartCommand
        // only fills requestQueue and the poll loop below reads the queue's own order. unPause
        // restores the worker afterwards.
        shadowOf(svc.handler.getLooper()).pause();
        int id = 0;
        for (Intent i : intents) {
            svc.onStartCommand(i, 0, ++id);
        }
        List<String> order = new ArrayList<>();
        PriorityIntentService.QueuedRequest r;
        // Each request is read back by the extra named key, so the result lists only that extra's
        // values.
        while ((r = svc.requestQueue.poll()) != null) {
            order.add(String.valueOf(r.intent.getExtras().get(key)));
        }
        shadowOf(svc.handler.getLooper()).unPause();
        return order;
    }

    private Intent upload(String path, int priority, long modTime) {
        return new Intent(app, BelrarexUploader.class).putExtra("parent_id", 7L).putExtra("path", path)
                .putExtra("priority", priority).putExtra("modTime", modTime);
    }

    private Intent download(long id, boolean preview, int priority, long modTime) {
        return new Intent(app, BelrarexDownloader.class).putExtra("file_id", id).putExtra("ispreview", preview)
                .putExtra("priority", priority).putExtra("modTime", modTime);
    }

    @Test
    public void queuesOrderRequestsAndDropDuplicates() {
        // Uploads: lower priority value first (user 100 before camera 200), then older first.
        BelrarexUploader up = Robolectric.buildService(BelrarexUploader.class).create().get();
        // Upload a at priority 100 comes first. At priority 200, c (modTime 3) comes before b (5),
        // and the second identical a is dropped.
        assertEquals(List.of("a", "c", "b"), queued(up, "path", upload("a", 100, 0), upload("b", 200, 5),
                upload("c", 200, 3), upload("a", 100, 0)));
        // Downloads: lower priority first, then the later stamp (a delayed preview) first; a
        // preview and a full download of one file are different requests.
        BelrarexDownloader down = Robolectric.buildService(BelrarexDownloader.class).create().get();
        // File 3 at priority 100 leads. Among the previews at 300, file 2's at 3000 comes before
        // file 1's at 1000. The later preview of file 1 at 5000 is dropped as a duplicate, so the
        // first stamp is kept, and the full download of file 1 at 500 comes last.
        assertEquals(List.of("3", "2", "1", "1"), queued(down, "file_id", download(1, true, 300, 1000),
                download(2, true, 300, 3000), download(3, false, 100, 1000), download(1, true, 300, 5000),
                download(1, false, 300, 500)));
        // After a stop nothing more is queued.
        assertEquals(List.of(), queued(up, "path", new Intent(app, BelrarexUploader.class).setAction("stop"),
                upload("d", 100, 0)));
    }

    @Test
    public void networkOptionsGateEachKindOfTransfer() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // On Wi-Fi with default preferences all three kinds are allowed, while thumbnail_none
        // turns thumbnails off even there.
        assertTrue(FileCacheManager.isFileSyncAllowed(app) && FileCacheManager.isFavoritesSyncAllowed(app)
                && FileCacheManager.isThumbnailSyncAllowed(app));
        prefs.edit().putString("synchronize_thumbnails_option", "thumbnail_none").commit();
        assertFalse(FileCacheManager.isThumbnailSyncAllowed(app));

        // On mobile data, with the thumbnail option at thumbnail_wifi and the others at their
        // defaults, none of the three is allowed.
        TestServer.setNetwork(ConnectivityManager.TYPE_MOBILE);
        prefs.edit().putString("synchronize_thumbnails_option", "thumbnail_wifi").commit();
        assertFalse(FileCacheManager.isFileSyncAllowed(app) || FileCacheManager.isFavoritesSyncAllowed(app)
                || FileCacheManager.isThumbnailSyncAllowed(app));
        // Each option is read separately. The camera option at synchronize_3G allows file sync and
        // thumbnail_3g allows thumbnails, but favourites stay off until their own option is set
        // too.
        prefs.edit().putString("synchronize_camera_option", "synchronize_3G")
                .putString("synchronize_thumbnails_option", "thumbnail_3g").commit();
        assertTrue(FileCacheManager.isFileSyncAllowed(app) && FileCacheManager.isThumbnailSyncAllowed(app));
        assertFalse(FileCacheManager.isFavoritesSyncAllowed(app));
        prefs.edit().putString("synchronize_favorites_option", "synchronize_3G").commit();
        assertTrue(FileCacheManager.isFavoritesSyncAllowed(app));
    }

    /**
     * Inserts a row into the media provider the test registers, with the path
     * /sdcard/DCIM/bucket/name and the given modification time.
     */
    private void photo(String bucket, String name, long time) {
        ContentValues v = new ContentValues();
        v.put("_data", "/sdcard/DCIM/" + bucket + "/" + name);
        v.put("date_modified", time);
        v.put("bucket_display_name", bucket);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * Drains every started service intent and keeps only uploads. Each must carry priority 200 and
     * is recorded as its file name and modTime, for example new.jpg@200.
     */
    private List<String> uploadsStarted() {
        List<String> names = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(BelrarexUploader.class.getName())) {
                assertEquals(200, i.getIntExtra("priority", 0));
                names.add(i.getStringExtra("path").replaceAll(".*/", "") + "@" + i.getLongExtra("modTime", 0));
            }
        }
        return names;
    }

    @Test
    public void cameraUploadPicksNewCameraPhotosOnly() throws Exception {
        TestServer.start(new Intent(app, BelrarexSynchronizer.class).putExtra("metadata_only", true));
        TestServer.await(() -> !BelrarexSynchronizer.syncRunning);
        // old.jpg is stored in the camera folder, so the name check below treats it as already
        // uploaded.
        long camera = FolderManager.getOrCreateCameraFolder(app, DeviceHelper.getAndroidId(app));
        FileInfo old = new FileInfo();
        old.setId(1);
        old.setName("old.jpg");
        old.setParentId(camera);
        old.setInternalLastModificationTime("2026-01-01 00:00:00");
        old.setLastFileVersionModificationDate("2026-01-01 00:00:00");
        old.setItemVersion("1");
        BelrarexDao.saveFiles(app, new ArrayList<>(List.of(old)));
        // The Rows provider answers MediaStore queries under the media authority with the caller's
        // own selection.
        Robolectric.setupContentProvider(TestServer.Rows.class, "media");
        // Four photos: old.jpg already on the server, new.jpg at 200 and m.jpg at 150 in camera
        // buckets, and a screenshot at 300 that must not be picked.
        photo("Camera", "old.jpg", 100);
        photo("Camera", "new.jpg", 200);
        photo("100MEDIA", "m.jpg", 150);
        photo("Screenshots", "s.jpg", 300);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("synchronize_camera", true).commit();
        // Earlier starts are cleared, so uploadsStarted sees only what syncPendingFiles starts.
        shadowOf(app).clearStartedServices();

        // First run: every camera photo whose name is not yet in the Camera folder.
        FileCacheManager.syncPendingFiles(app);
        // old.jpg is skipped by name and s.jpg by bucket. The rest start in ascending time, and
        // the newest taken time, 200, is stored.
        assertEquals(List.of("m.jpg@150", "new.jpg@200"), uploadsStarted());
        assertEquals(200, SessionStore.getLastPhotoModifiedTime(app));
        // Taken and uploaded times differ: resume after the last uploaded one, without name check.
        SessionStore.setLastPhotoModifiedTimeUploaded(app, 120);
        // With the uploaded time at 120 and the taken time at 200, both photos after 120 (150 and
        // 200) are started again.
        FileCacheManager.syncPendingFiles(app);
        assertEquals(List.of("m.jpg@150", "new.jpg@200"), uploadsStarted());
        // All uploaded: nothing.
        SessionStore.setLastPhotoModifiedTimeUploaded(app, 200);
        // Once the uploaded time reaches 200 nothing is newer, so no upload starts.
        FileCacheManager.syncPendingFiles(app);
        assertEquals(List.of(), uploadsStarted());
    }

    /**
     * Formats the moment that many days before now in the dd/MM/yyyy - HH:mm:ss form the tests
     * pass to SessionStore. The long constant keeps days * 86400000 from overflowing int, which
     * would happen from 25 days on (2,160,000,000).
     */
    private String daysAgo(int days) {
        return new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    @Test
    public void aCameraVideoUploadKeepsItsOwnLastUploadedTime() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("synchronize_camera", true).commit();
        File clip = new File(TestServer.storage(), "clip.mp4");
        Files.write(clip.toPath(), "mp4".getBytes());
        // The upload goes to the device's Belrarex-Root folder, found on the stub server by the
        // login token and the path under the Android id.
        long root = TestServer.server().folderId(login, DeviceHelper.getAndroidId(app) + "/Belrarex-Root");
        // Priority 200 is the camera priority seen above, and modTime 500 is the value that must
        // land in the video timestamp.
        TestServer.start(upload(clip.getPath(), 200, 500).putExtra("parent_id", root));
        TestServer.await(() -> SessionStore.getLastVideoModifiedTimeUploaded(app) == 500);
        // The photo timestamp stays at 0 because the file is a video.
        assertEquals(0, SessionStore.getLastPhotoModifiedTimeUploaded(app));
    }

    @Test
    public void aSyncTheServerRefusesForItsCredentialsClosesTheSession() throws Exception {
        // A stored credential that is neither the password nor one of the account's devices.
        SessionStore.updatePassword(app, "unknown-device");
        // The stored credential was replaced above, so the server refuses the forced sync. await
        // fails after 30 seconds if the session stays valid.
        TestServer.start(new Intent(app, BelrarexSynchronizer.class).putExtra("metadata_only", true)
                .putExtra("force_sync", true));
        TestServer.await(() -> !SessionStore.isSessionValid(app));
    }

    @Test
    public void contactsBackupFallsBackToWeeklyAfterSixRuns() throws Exception {
        // Registers Rows under the contacts authority. Its openFile serves the vcard column for a
        // lookup key, here Ann.
        Robolectric.setupContentProvider(TestServer.Rows.class, ContactsContract.AUTHORITY);
        ContentValues v = new ContentValues();
        v.put("lookup", "Ann");
        v.put("contact_last_updated_timestamp", 1000L);
        v.put("vcard", "BEGIN:VCARD\nFN:Ann\nEND:VCARD\n");
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, v);
        TestServer.start(new Intent(app, BelrarexSynchronizer.class).putExtra("metadata_only", true));
        TestServer.await(() -> !BelrarexSynchronizer.syncRunning);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("automatic_backup_contact", true).commit();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        Intent backup = new Intent(app, BelrarexSynchronizer.class).setAction("action_contacts_backup");

        // Six runs inside the hour switch to weekly mode, which sets the weekly alarm.
        SessionStore.setLastContactsBackupValidationTime(app, System.currentTimeMillis());
        // A counter of 6 with a validation time of now, and a last backup only two days old, is
        // the case that switches to weekly mode. The asserts follow the start directly, so the
        // mode and the alarm are set within startCommand.
        SessionStore.setContactsBackupCounter(app, 6);
        SessionStore.setLastBackupContactsTime(app, daysAgo(2));
        TestServer.start(backup);
        assertTrue(SessionStore.isWeeklyContactsBackupMode(app));
        // The next alarm repeats every seven days.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, shadowOf(am).getNextScheduledAlarm().getIntervalMs());
        // No backup file was uploaded in this run.
        assertNull(SessionStore.getBackupContactsFileId(app));

        // In weekly mode a backup is due only once a week has passed.
        SessionStore.setLastBackupContactsTime(app, daysAgo(8));
        // Eight days since the last backup is more than a week, so this run uploads the contacts
        // and stores a file id.
        TestServer.start(backup);
        TestServer.await(() -> SessionStore.getBackupContactsFileId(app) != null);
        // Only the first ten characters of the stored backup time, the dd/MM/yyyy date, are
        // compared with today's.
        assertEquals(daysAgo(0).substring(0, 10), SessionStore.getLastBackupContactsTime(app).substring(0, 10));
    }
}
