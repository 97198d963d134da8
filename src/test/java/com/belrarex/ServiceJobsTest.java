/*
 * Exercises the app's background services (synchronizer, uploader, downloader, thumbnail
 * downloader) and its boot and upgrade receivers, each started through an Intent as the app does,
 * against the stub server on Wi-Fi with a signed-in user. A local broadcast receiver registered in
 * setUp appends each watched action to broadcasts in arrival order, and the tests wait on that
 * list, on the server's stored files or on the app's SQLite tables. Helpers read those tables,
 * name the device root folder, write test JPEGs and count alarms. Most cases run a metadata sync
 * first, before they use the device root folder.
 */
package com.belrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.belrarex.api.ApiClient;
import com.belrarex.cache.DeviceHelper;
import com.belrarex.cache.FileCacheManager;
import com.belrarex.cache.SessionStore;
import com.belrarex.model.FileInfo;
import com.belrarex.receiver.BootReceiver;
import com.belrarex.receiver.UpgradeReceiver;
import com.belrarex.service.BelrarexDownloader;
import com.belrarex.service.BelrarexSynchronizer;
import com.belrarex.service.BelrarexThumbnailDownloader;
import com.belrarex.service.BelrarexUploader;
import com.belrarex.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.CloudServer;

/** The background jobs, each started the way the app starts it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    private Application app;
    private CloudServer server;
    /**
     * Account name returned by signIn; server folder lookups and the second ApiClient use it.
     */
    private String login;
    /**
     * Actions in arrival order with duplicates kept, so frequency can count repeats and indexOf
     * can compare order.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        TestServer.finish();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.server();
        TestServer.setNetwork(ConnectivityManager.TYPE_WIFI);
        // Signing in comes before the receiver is registered, so broadcasts sent while signing in
        // are not recorded.
        login = TestServer.signIn();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"synchronize_started", "synchronize_finished", "uploader_finished",
                "uploader_failed", "downloader_finished", "downloader_failed", "thumbnail_downloader_finished",
                "action_update_last_backup_date", "action_block_ui", "action_unblock_ui"}) {
            filter.addAction(a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main looper; the await conditions then
                // read this list.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Opens the app's belrarex database read-only for each query and returns the first column of
     * the first row, so it suits single-value queries such as COUNT(*); the cursor closes as the
     * try block ends and the database in finally.
     */
    private int count(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("belrarex").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    private void sync(boolean metadataOnly) throws Exception {
        // Cleared first so a synchronize_finished from an earlier run cannot end the wait at once.
        broadcasts.clear();
        Intent i = new Intent(app, BelrarexSynchronizer.class);
        // Metadata-only runs are also forced; without the flag the intent asks for a full sync.
        if (metadataOnly) {
            i.putExtra("metadata_only", true);
            i.putExtra("force_sync", true);
        }
        TestServer.start(i);
        TestServer.await(() -> broadcasts.contains("synchronize_finished"));
    }

    private long rootId() {
        // The device's root folder on the server is the Android id followed by /Belrarex-Root
        // under the signed-in account.
        return server.folderId(login, DeviceHelper.getAndroidId(app) + "/Belrarex-Root");
    }

    static File image(File dir, String name) throws Exception {
        // The result of mkdirs is not checked, so a folder that already exists is fine.
        dir.mkdirs();
        File f = new File(dir, name);
        // Writes a 64 by 48 all-black RGB image as JPEG through ImageIO.
        javax.imageio.ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    private FileInfo fileNamed(String name) {
        // Returns the first of at most ten search hits for the name, or null when there are none.
        for (FileInfo f : com.belrarex.database.BelrarexDao.searchFiles(app, name, true, 10)) {
            return f;
        }
        return null;
    }

    private long frequency(String action) {
        // How many times the action has arrived since broadcasts was last cleared.
        return broadcasts.stream().filter(action::equals).count();
    }

    private int alarmCount() {
        // Alarms currently held by the shadow AlarmManager, whatever their kind.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    /**
     * A full sync fills the Device, Directory and DirectoryRollup tables, and a later
     * metadata-only sync brings a folder another client created.
     */
    @Test
    public void metadataSyncFillsTablesAndBringsServerChanges() throws Exception {
        sync(false);
        assertTrue(broadcasts.contains("synchronize_started"));
        // A completed first sync clears the first-time flag.
        assertFalse(SessionStore.isFirstTimeLogged(app));
        assertEquals(2, count("SELECT COUNT(*) FROM Device"));
        // Of the two device rows, exactly one carries the identifier the server holds for this
        // device's Android id.
        assertEquals(1, count("SELECT COUNT(*) FROM Device WHERE DeviceIdentifier = ?", server.device(login,
                com.belrarex.cache.DeviceHelper.getAndroidId(app)).identifier));
        assertEquals(5, count("SELECT COUNT(*) FROM Directory"));
        assertEquals(3, count("SELECT COUNT(*) FROM DirectoryRollup"));

        // Another client adds a folder; the next metadata sync brings it.
        ApiClient other = new ApiClient(app);
        // A second client signs in as the same account with the test password.
        other.setCredentials(login, "secret");
        long root = server.folderId(login, com.belrarex.cache.DeviceHelper.getAndroidId(app) + "/Belrarex-Root");
        other.addDirectory(root, "Holidays", false);
        sync(true);
        // The join checks that the new folder landed under the root, not only that a row named
        // Holidays exists.
        assertEquals(1, count("SELECT COUNT(*) FROM Directory d JOIN DirectoryRollup r ON r.DirectoryId = d.Id"
                + " WHERE d.Name = 'Holidays' AND r.ParentId = ?", String.valueOf(root)));
    }

    /**
     * Uploads create server files and thumbnails, a favorite and a preview download, a file
     * deleted on the server fails, an over-quota upload fails without a retry, and each service
     * obeys its stop action.
     */
    @Test
    public void transfersUploadDownloadAndFetchThumbnails() throws Exception {
        sync(true);
        long root = rootId();
        File dir = new File(TestServer.storage(), "docs");
        File photo = image(dir, "pic.jpg");
        File doc = new File(dir, "notes.txt");
        Files.write(doc.toPath(), "hello".getBytes());
        // The photo is queued before the text file, and the server's list below keeps that order.
        FileCacheManager.uploadFile(app, root, photo.getPath(), false, false);
        FileCacheManager.uploadFile(app, root, doc.getPath(), false, false);
        // Waits for both uploads, both local records and the thumbnail pass before looking at
        // anything.
        TestServer.await(() -> frequency("uploader_finished") == 2 && fileNamed("notes.txt") != null
                && fileNamed("pic.jpg") != null && broadcasts.contains("thumbnail_downloader_finished"));
        assertEquals(List.of("pic.jpg", "notes.txt"), server.fileNames(root));
        FileInfo pic = fileNamed("pic.jpg");
        FileInfo notes = fileNamed("notes.txt");
        // Small thumbnails are stored as panda/.temp/<id>_small.jpg under the test storage.
        assertTrue(new File(TestServer.storage(), "panda/.temp/" + pic.getId() + "_small.jpg").length() > 0);
        // The File row's ThumbnailDownloaded column reads 1 once the thumbnail is stored.
        assertEquals(1, count("SELECT ThumbnailDownloaded FROM File WHERE Id = ?", String.valueOf(pic.getId())));

        // A favorite is downloaded in full; an image preview is its medium thumbnail.
        broadcasts.clear();
        // Emptying the temp folder means the preview found below was fetched again, not left from
        // the upload.
        FileCacheManager.clearTempFolder(app);
        FileCacheManager.setFavorite(app, notes, true);
        FileCacheManager.queuePreviewDownload(app, pic, false);
        // One finished broadcast for the favorite and one for the preview.
        TestServer.await(() -> frequency("downloader_finished") == 2);
        // Favorites are named by file id with the file's own extension, here .txt, under
        // panda/favorites.
        assertEquals("hello", new String(Files.readAllBytes(
                new File(TestServer.storage(), "panda/favorites/" + notes.getId() + ".txt").toPath())));
        assertTrue(new File(TestServer.storage(), "panda/.temp/" + pic.getId() + "_prev.jpg").length() > 0);

        // A file gone from the server fails to download.
        server.file(root, "pic.jpg").deletionTime = "2026-01-01";
        // The plain cached copy is removed before the medium thumbnail is asked for the file now
        // marked deleted on the server.
        new File(TestServer.storage(), "panda/.temp/" + pic.getId() + ".jpg").delete();
        FileCacheManager.queueMediumThumbnail(app, pic, false);
        TestServer.await(() -> broadcasts.contains("downloader_failed"));

        // Over quota (118) is final: reported once, not retried.
        server.user(login).quota = 1;
        // With a quota of one the five-byte file cannot fit.
        FileCacheManager.uploadFile(app, root, doc.getPath(), false, false);
        TestServer.await(() -> broadcasts.contains("uploader_failed"));
        // No service start is pending after the failure, which is how the test sees that no retry
        // was queued.
        assertNull(shadowOf(app).peekNextStartedService());

        // The stop actions stop each service.
        for (Intent stop : new Intent[] {new Intent(app, BelrarexUploader.class).setAction("stop"),
                new Intent(app, BelrarexDownloader.class).setAction("stop"),
                new Intent(app, BelrarexThumbnailDownloader.class).setAction("thumbnail_downloader_stop")}) {
            // TestServer.start returns the created service; each must have stopped itself for its
            // stop action.
            assertTrue(shadowOf((android.app.Service) TestServer.start(stop)).isStoppedBySelf());
        }
    }

    /**
     * Camera upload sends only rows in the Camera bucket, each once, into a Camera folder under
     * the device root, holds new photos back on mobile data by default and stops watching the
     * media store once the synchronizer is stopped.
     */
    @Test
    public void cameraUploadSendsNewPhotosOnceIntoCameraFolder() throws Exception {
        // Backs the media authority with the test row provider, so the inserts below become rows
        // the app can query.
        Robolectric.setupContentProvider(TestServer.Rows.class, "media");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("synchronize_camera", true).commit();
        File dcim = new File(TestServer.storage(), "DCIM/Camera");
        // Both files sit in DCIM/Camera, but only the row whose bucket_display_name is Camera is
        // expected on the server.
        for (String[] row : new String[][] {{"Camera", "a.jpg"}, {"Screenshots", "b.jpg"}}) {
            ContentValues v = new ContentValues();
            v.put("_data", image(dcim, row[1]).getPath());
            v.put("date_modified", 1700000000L);
            v.put("bucket_display_name", row[0]);
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
        TestServer.start(new Intent(app, BelrarexSynchronizer.class));
        long[] camera = new long[1];
        // A one-element array lets the lambda keep the folder id it found; zero means the Camera
        // folder does not exist yet.
        TestServer.await(() -> (camera[0] = server.folderId(login, DeviceHelper.getAndroidId(app)
                + "/Belrarex-Root/Camera")) != 0 && server.fileNames(camera[0]).contains("a.jpg"));
        assertEquals(List.of("a.jpg"), server.fileNames(camera[0]));
        long version = server.file(camera[0], "a.jpg").versionId;

        // A later pass finds nothing new; a new photo is sent, but not on mobile data by default.
        FileCacheManager.syncPendingFiles(app);
        // Mobile data from here on, with synchronize_camera_option left at its default.
        TestServer.setNetwork(ConnectivityManager.TYPE_MOBILE);
        ContentValues v = new ContentValues();
        v.put("_data", image(dcim, "c.jpg").getPath());
        v.put("date_modified", 1700000100L);
        v.put("bucket_display_name", "Camera");
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        FileCacheManager.syncPendingFiles(app);
        TestServer.await(() -> true);
        // c.jpg is still absent while on mobile data.
        assertEquals(List.of("a.jpg"), server.fileNames(camera[0]));
        TestServer.setNetwork(ConnectivityManager.TYPE_WIFI);
        FileCacheManager.syncPendingFiles(app);
        TestServer.await(() -> server.fileNames(camera[0]).contains("c.jpg"));
        // a.jpg keeps its version id across the later passes, so it was not uploaded again.
        assertEquals(version, server.file(camera[0], "a.jpg").versionId);

        // A stopped synchronizer watches the media no more.
        TestServer.start(new Intent(app, BelrarexSynchronizer.class).setAction("stop"));
        // Stopping removes the observer on the images URI; the wait ends when none is left.
        TestServer.await(() -> shadowOf(app.getContentResolver())
                .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }

    /**
     * Contacts backup joins all cards into one file in the device root, records its id and time,
     * and does not send the file again while contacts are unchanged.
     */
    @Test
    public void contactsBackupUploadsVcardsIntoDeviceRoot() throws Exception {
        Robolectric.setupContentProvider(TestServer.Rows.class, ContactsContract.AUTHORITY);
        for (String name : new String[] {"Ann", "Bob"}) {
            ContentValues v = new ContentValues();
            v.put("lookup", name);
            v.put("contact_last_updated_timestamp", 1000L);
            v.put("vcard", "BEGIN:VCARD\nFN:" + name + "\nEND:VCARD\n");
            app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, v);
        }
        // A metadata sync first, so the device root exists on the server before the backup.
        sync(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("automatic_backup_contact", true).commit();
        TestServer.start(new Intent(app, BelrarexSynchronizer.class));
        TestServer.await(() -> broadcasts.contains("action_update_last_backup_date"));
        // The file name is the backup_contacts_file_name format with Android filled in.
        String name = String.format(app.getString(com.pandasecurity.clouddrive.R.string.backup_contacts_file_name),
                "Android");
        CloudServer.StoredFile vcf = server.file(rootId(), name);
        // Cards are concatenated in insertion order, Ann then Bob.
        assertEquals("BEGIN:VCARD\nFN:Ann\nEND:VCARD\nBEGIN:VCARD\nFN:Bob\nEND:VCARD\n",
                new String(server.fileBytes(rootId(), name)));
        // The stored backup id matches the server's file, and the stored time parses as a date.
        assertEquals(String.valueOf(vcf.id), SessionStore.getBackupContactsFileId(app));
        assertNotNull(AppUtils.parseDate(SessionStore.getLastBackupContactsTime(app)));

        // Unchanged contacts are not sent again.
        long version = vcf.versionId;
        // Cleared so anything recorded from here on belongs to the second run only.
        broadcasts.clear();
        TestServer.start(new Intent(app, BelrarexSynchronizer.class).setAction("action_contacts_backup"));
        // Ten rounds of an await and a 100 ms sleep, about one second, pass before the version is
        // compared.
        for (int i = 0; i < 10; i++) {
            TestServer.await(() -> true);
            Thread.sleep(100);
        }
        // Same version id: the file was not replaced.
        assertEquals(version, server.file(rootId(), name).versionId);
    }

    /**
     * Boot and an upgrade of this package start a metadata sync and set the repeating sync alarm
     * while a session exists; another package's upgrade, or any upgrade after logout, starts
     * nothing.
     */
    @Test
    public void receiversStartSyncAndSetAlarmOnlyWithSession() throws Exception {
        AlarmManager am = app.getSystemService(AlarmManager.class);
        BootReceiver.enableReceiver(app);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BelrarexSynchronizer.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("metadata_only", false));
        // 43200000 ms is twelve hours between scheduled syncs.
        assertEquals(43200000L, shadowOf(am).getNextScheduledAlarm().getIntervalMs());
        BootReceiver.onSessionClosed(app);
        // Closing the session removes the alarm.
        assertEquals(0, alarmCount());

        Intent upgrade = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        new UpgradeReceiver().onReceive(app, upgrade);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertEquals(1, alarmCount());
        BootReceiver.onSessionClosed(app);
        // Clearing started services lets the null check below see only what the following receiver
        // calls start.
        shadowOf(app).clearStartedServices();

        // Another package's replacement is ignored.
        new UpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        SessionStore.logout(app);
        new UpgradeReceiver().onReceive(app, upgrade);
        // Neither the other package's upgrade nor the upgrade after logout started a service or
        // set an alarm.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, alarmCount());
    }

    /**
     * close_session waits for a running sync while the UI is blocked, then removes the session,
     * preferences, database, temp files and alarms.
     */
    @Test
    public void closeSessionStopsServicesAndClearsEverything() throws Exception {
        sync(true);
        BootReceiver.scheduleSync(app);
        SessionStore.setLastBackupContactsTime(app, "01/01/2020 - 10:00:00");
        AppUtils.scheduleContactsBackup(app);
        // A cached file in panda/.temp that closing the session must delete.
        File cached = new File(TestServer.storage(), "panda/.temp/1.txt");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "x".getBytes());
        // One alarm from scheduleSync and one from the contacts backup schedule.
        assertEquals(2, alarmCount());
        broadcasts.clear();
        // The session closes once the sync running now has ended.
        TestServer.start(new Intent(app, BelrarexSynchronizer.class).putExtra("metadata_only", true)
                .putExtra("force_sync", true));
        // Sent straight after the forced sync, while that sync can still be running.
        TestServer.start(new Intent(app, BelrarexSynchronizer.class).setAction("close_session"));
        TestServer.await(() -> broadcasts.contains("action_unblock_ui"));
        int blocked = broadcasts.indexOf("action_block_ui");
        int synced = broadcasts.indexOf("synchronize_finished");
        // Block, then the sync's finish, then unblock; indexOf finds first occurrences, which is
        // sound because broadcasts was cleared before the two starts.
        assertTrue(blocked >= 0 && synced > blocked && synced < broadcasts.indexOf("action_unblock_ui"));
        assertFalse(SessionStore.isSessionValid(app));
        // Every default preference is gone, not just the session keys.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        assertFalse(app.getDatabasePath("belrarex").exists());
        assertFalse(cached.exists());
        assertEquals(0, alarmCount());
        // Backups switched on again get their alarm again.
        AppUtils.scheduleContactsBackup(app);
        // Scheduling the backup again on the cleared state sets exactly one alarm.
        assertEquals(1, alarmCount());
    }
}
