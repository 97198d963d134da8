package com.belrarex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.belrarex.cache.SessionStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.CloudServer;

/**
 * The stub cloud server, started once per run, and a small service host: intents the app starts
 * are delivered to one running instance per service class, as Android does.
 */
public final class TestServer {

    private static CloudServer server;
    private static int users;
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    public static synchronized CloudServer server() throws Exception {
        if (server == null) {
            server = CloudServer.start(0, Files.createTempDirectory("cloud").toFile());
        }
        AppConfig.serverUrl = server.url();
        AppConfig.logoUrl = server.logoUrl();
        return server;
    }

    /** Creates an account on the server and signs the app in with it; returns its login token. */
    public static String signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String email = "user" + (++users) + "@example.com";
        server().addUser(email, "secret", "Ann", "Lee");
        resetDatabase();
        SessionStore.logout(app);
        running.clear();
        if (!SessionStore.login(app, email, "secret")) {
            fail("login refused");
        }
        return SessionStore.getAccount(app).getId();
    }

    /** Registers another device of the account as a backup device, as that device's own sign-in does. */
    public static void registerBackupDevice(String email, String identifier, String name, String platform)
            throws Exception {
        String form = "op=loginwithdevice&password=secret&backupMaster=true&email=" + URLEncoder.encode(email, "UTF-8")
                + "&deviceId=" + identifier + "&deviceName=" + name + "&platform=" + platform;
        HttpURLConnection c = (HttpURLConnection) new URL(server().url()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (reply.contains("\"error\"")) {
            fail(reply);
        }
    }

    /** Switches the Orange edition's flag set (README) on or off. */
    public static void setOrangeEdition(boolean on) {
        AppConfig.CUSTOM_BRANDING = on;
        AppConfig.whiteLabel = on;
        AppConfig.brandedEdition = on;
    }

    public static void setNetwork(int type) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Delivers an intent to its service, creating the service on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = running.get(name);
        if (c == null || shadowOf(c.get()).isStoppedBySelf()) {
            if (c != null) {
                c.destroy();
            }
            c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            running.put(name, c);
        }
        c.withIntent(intent).startCommand(0, ++startId);
        return (T) c.get();
    }

    /** Lets the background work of a test end, then destroys its services, so none reaches the next test. */
    public static void finish() throws Exception {
        java.util.concurrent.ThreadPoolExecutor pool =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        try {
            await(() -> pool.getActiveCount() == 0);
        } finally {
            for (ServiceController<? extends Service> c : running.values()) {
                c.destroy();
            }
            running.clear();
        }
    }

    /** Runs the main looper and the services the app starts until done holds. */
    public static void await(BooleanSupplier done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                start(next);
            }
            // A service that stopped itself is destroyed, as Android does.
            for (java.util.Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> c = it.next();
                if (shadowOf(c.get()).isStoppedBySelf()) {
                    c.destroy();
                    it.remove();
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rows of a content provider kept in an in-memory table, queried with the caller's own
     * selection, as MediaStore and the contacts provider would answer it.
     */
    public static class Rows extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, _data TEXT, date_modified INTEGER,"
                    + " bucket_display_name TEXT, lookup TEXT, contact_last_updated_timestamp INTEGER, vcard TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("t", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert("t", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("t", values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("t", selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /** A contact's vCard, for .../as_vcard/LOOKUP. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try (Cursor c = db.query("t", new String[] {"vcard"}, "lookup = ?",
                    new String[] {uri.getLastPathSegment()}, null, null, null)) {
                c.moveToFirst();
                File f = File.createTempFile("vcard", ".vcf");
                Files.write(f.toPath(), c.getString(0).getBytes());
                // Closing a descriptor under Robolectric needs java.io opened to it; the JVM closes it.
                return new ParcelFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)) {
                    @Override
                    public void close() {
                    }
                };
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static File storage() {
        return com.belrarex.utils.AppUtils.getStorageDirectory(RuntimeEnvironment.getApplication());
    }

    /** The database helper is a per-process singleton; each test has a new application. */
    public static void resetDatabase() throws Exception {
        java.lang.reflect.Field helper = com.belrarex.database.DatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
    }
}
