/*
 * Robolectric tests of the file browser's rules, run against the stub cloud server from
 * TestServer. Each test starts from a signed-in account whose sync root holds a Docs folder with a
 * subfolder zeta and three files with distinct modification times. The tests that read listings
 * call sync(), which runs the synchronizer and counts its finish broadcasts. The others drive the
 * browser screens, the share entry in MainActivity, the sort dialog's adapter or the file list's
 * adapter and check what they show, hide, open or refuse.
 */
package com.belrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.belrarex.activity.MainActivity;
import com.belrarex.activity.NavigationActivity;
import com.belrarex.api.ApiClient;
import com.belrarex.api.ApiException;
import com.belrarex.cache.FileCacheManager;
import com.belrarex.cache.FolderManager;
import com.belrarex.database.BelrarexDao.SortOrder;
import com.belrarex.model.FileInfo;
import com.belrarex.model.FileItem;
import com.belrarex.service.BelrarexSynchronizer;
import com.belrarex.ui.FileAdapter;
import com.belrarex.ui.SingleChoiceAdapter;
import com.belrarex.utils.OrientationUtils;
import com.cocosw.bottomsheet.BottomSheet;
import com.pandasecurity.clouddrive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.CloudServer;

/** The rules the browser's screens rest on: listing, search and sort, permission gating, the upload limit. */
@RunWith(RobolectricTestRunner.class)
public class BrowserRulesTest {

    /**
     * Set in setUp and shared by every test and helper.
     */
    private Application app;
    private CloudServer server;
    private String login;
    /**
     * Server id of the seeded Docs folder; browser tests and uploads point at it.
     */
    private long docs;
    /**
     * Number of synchronize_finished broadcasts seen so far; sync() waits for it to grow.
     */
    private int finished;

    @Before
    public void setUp() throws Exception {
        // Builds the fixture on the stub server: the Docs folder, the zeta subfolder and the three
        // uploads all exist before any test runs.
        app = RuntimeEnvironment.getApplication();
        server = TestServer.server();
        TestServer.setNetwork(ConnectivityManager.TYPE_WIFI);
        login = TestServer.signIn();
        ApiClient client = new ApiClient(app);
        client.setCredentials(login, "secret");
        // Docs is made under the account's Website/Belrarex-Sync folder, so it appears among the
        // root folders in the listings.
        docs = client.addDirectory(server.folderId(login, "Website/Belrarex-Sync"), "Docs", true).getId();
        client.addDirectory(docs, "zeta", false);
        File dir = Files.createTempDirectory("seed").toFile();
        File text = new File(dir, "a.txt");
        Files.write(text.toPath(), "a".getBytes());
        client.uploadFile("secret", "B.jpg", ServiceJobsTest.image(dir, "B.jpg"), docs);
        client.uploadFile("secret", "a.txt", text, docs);
        client.uploadFile("secret", "c.jpg", ServiceJobsTest.image(dir, "c.jpg"), docs);
        // The dates are set on the server after the uploads so that each file gets its own time.
        // The newest is a.txt, then c.jpg, then B.jpg, which gives the ORDER_DATE result checked
        // below.
        server.file(docs, "a.txt").modificationDate = "2022-01-01 10:00:00";
        server.file(docs, "c.jpg").modificationDate = "2021-01-01 10:00:00";
        server.file(docs, "B.jpg").modificationDate = "2020-01-01 10:00:00";
        // The receiver lives for the whole test and only counts, so a finish that comes before
        // sync() starts waiting is still counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished++;
            }
        }, new IntentFilter("synchronize_finished"));
    }

    @After
    public void tearDown() throws Exception {
        // The browser's pending work is settled before the server is finished, so nothing still
        // running reaches a server that has stopped.
        BrowserJobsTest.settle();
        TestServer.finish();
    }

    private void sync() throws Exception {
        // The count is taken before the service starts. Waiting for a rise is then only met by
        // this run's broadcast, not by an earlier one.
        int before = finished;
        // metadata_only and force_sync make the synchronizer refresh the database from the server
        // each time, even right after a previous run.
        TestServer.start(new Intent(app, BelrarexSynchronizer.class).putExtra("metadata_only", true)
                .putExtra("force_sync", true));
        TestServer.await(() -> finished > before);
    }

    /**
     * Reduces a listing to its names so that order can be compared as a list. Every element must
     * be a FileItem, or the cast throws.
     */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(((FileItem) item).getName());
        }
        return names;
    }

    @Test
    public void listingSearchAndSortFollowTheSyncedDatabase() throws Exception {
        // Backup devices are listed first, then the folders made at the root and those shared to the
        // account; a Windows backup device and this device, which does not back up, are not.
        server.addUser("owner@example.com", "secret", "Bo", "Ng");
        // The second user owns Team and shares it read-write with the test account, so it reaches
        // the listing only as a shared folder.
        String owner = String.valueOf(server.user("owner@example.com").id);
        ApiClient other = new ApiClient(app);
        other.setCredentials(owner, "secret");
        long team = other.addDirectory(server.folderId(owner, "Website/Belrarex-Sync"), "Team", false).getId();
        server.shareFolder(owner, team, login, "rw");
        String email = server.user(login).email;
        TestServer.registerBackupDevice(email, "tablet-1", "tablet", "Android");
        TestServer.registerBackupDevice(email, "pc-1", "pc", "Windows");
        sync();
        // The backup device tablet stays first in both orders, and only the folders after it are
        // reversed: A-Z gives Docs, Team and Z-A gives Team, Docs.
        assertEquals(List.of("tablet", "Docs", "Team"), names(FolderManager.getDeviceFolders(app, true, SortOrder.ORDER_A_Z)));
        assertEquals(List.of("tablet", "Team", "Docs"), names(FolderManager.getDeviceFolders(app, true, SortOrder.ORDER_Z_A)));

        // A folder lists its folders first, then its files in the chosen order; folder mode drops the files.
        long[] id = {docs};
        // Name order ignores case: a.txt, B.jpg, c.jpg. An order that compared character codes
        // would put B.jpg first.
        assertEquals(List.of("zeta", "a.txt", "B.jpg", "c.jpg"), names(FolderManager.getFolders(app, id, SortOrder.ORDER_A_Z, true)));
        assertEquals(List.of("zeta", "c.jpg", "B.jpg", "a.txt"), names(FolderManager.getFolders(app, id, SortOrder.ORDER_Z_A, true)));
        // ORDER_DATE puts the newest file first, following the dates set in setUp, while zeta
        // still leads as a folder.
        assertEquals(List.of("zeta", "a.txt", "c.jpg", "B.jpg"), names(FolderManager.getFolders(app, id, SortOrder.ORDER_DATE, true)));
        assertEquals(List.of("zeta"), names(FolderManager.getFolders(app, id, SortOrder.ORDER_A_Z, false)));

        // Search ignores case, finds files only and leaves out deleted ones.
        assertEquals(java.util.Set.of("B.jpg", "c.jpg"), new java.util.HashSet<>(names(FileCacheManager.searchEntries(app, "JPG", false))));
        // zeta is a folder, so a search for its exact name returns nothing.
        assertEquals(List.of(), names(FileCacheManager.searchEntries(app, "zeta", false)));
        // The file is deleted through the cache, and sync() then runs again. The check below shows
        // that the deleted entry is no longer returned after the database is refreshed.
        FileCacheManager.deleteFile(app, (com.belrarex.model.FileInfo) FileCacheManager.searchEntries(app, "c.jpg", false).get(0));
        sync();
        assertEquals(List.of("B.jpg"), names(FileCacheManager.searchEntries(app, "jpg", false)));
    }

    /**
     * Opens the browser and enters Docs, passing a.txt, a file the seeded folder holds.
     */
    private NavigationActivity openDocs() throws Exception {
        NavigationActivity nav = BrowserJobsTest.open();
        BrowserJobsTest.openRow(nav, "Docs", "a.txt");
        return nav;
    }

    /**
     * Opens a row's options sheet and reports, in the order of items, whether each entry is shown.
     * The sheet is dismissed before returning so that the next call opens a fresh one.
     */
    private static boolean[] sheetShows(NavigationActivity nav, String row, int... items) {
        BrowserJobsTest.row(nav, row).findViewById(R.id.file_adapter_img_more_options).performClick();
        BottomSheet sheet = BrowserJobsTest.sheet();
        boolean[] shown = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            shown[i] = BrowserJobsTest.shown(sheet, items[i]);
        }
        sheet.dismiss();
        return shown;
    }

    /**
     * Entry order for the expected arrays: open, rename, delete, share, download, print,
     * favourite.
     */
    private static final int[] FILE_ITEMS = {R.id.bt_sheet_file_open, R.id.bt_sheet_file_rename,
            R.id.bt_sheet_file_delete, R.id.bt_sheet_file_share, R.id.bt_sheet_file_download,
            R.id.bt_sheet_file_google_print, R.id.bt_sheet_file_mark_favorite};

    @Test
    public void sheetItemsFollowTheDeniedPermissionsTheServerSends() throws Exception {
        // Denying PRINT and SHARE_FILE hides exactly the fourth and sixth entries, share and
        // print. The add button stays, since writing is still allowed.
        server.user(login).deniedPermissions.addAll(List.of("PRINT", "SHARE_FILE"));
        NavigationActivity nav = openDocs();
        assertEquals("[true, true, true, false, true, false, true]",
                java.util.Arrays.toString(sheetShows(nav, "a.txt", FILE_ITEMS)));
        assertTrue(nav.findViewById(R.id.fab).isShown());

        // Write and offline denied: no renaming, deleting, favourites, downloads or printing, no button,
        // no folder options and no Favorites in the drawer; a starred file offers no download either way.
        BrowserJobsTest.row(nav, "B.jpg").findViewById(R.id.file_adapter_img_more_options).performClick();
        // B.jpg is starred while the permissions still allow it. This shows that the missing
        // download entry comes from the star, not from a denied permission.
        BrowserJobsTest.pick(BrowserJobsTest.sheet(), R.id.bt_sheet_file_mark_favorite);
        assertFalse(sheetShows(nav, "B.jpg", R.id.bt_sheet_file_download)[0]);
        ApiClient other = new ApiClient(app);
        other.setCredentials(login, "secret");
        // The folder is added by a separate client, so the refresh below has a server change to
        // load.
        other.addDirectory(docs, "more", false);
        // The denied set is replaced rather than added to, so PRINT and SHARE_FILE are allowed
        // again from here on.
        server.user(login).deniedPermissions.clear();
        server.user(login).deniedPermissions.addAll(List.of("WRITE", "OFFLINE"));
        shadowOf(nav).clickMenuItem(R.id.action_refresh);
        // The refresh is asynchronous. The test waits until the stored session reports no write
        // permission, then lets the screen settle before it reads any row.
        TestServer.await(() -> !com.belrarex.cache.SessionStore.hasWritePermission(app));
        BrowserJobsTest.settle();
        // With WRITE and OFFLINE denied, only open and share remain; the returned share entry also
        // shows that the earlier denial is gone.
        assertEquals("[true, false, false, true, false, false, false]",
                java.util.Arrays.toString(sheetShows(nav, "a.txt", FILE_ITEMS)));
        assertFalse(nav.findViewById(R.id.fab).isShown());
        // The folder's options button is made INVISIBLE rather than removed, so the row keeps its
        // layout width.
        assertEquals(View.INVISIBLE, BrowserJobsTest.row(nav, "zeta")
                .findViewById(R.id.file_adapter_img_more_options).getVisibility());
        RecyclerView drawer = nav.findViewById(R.id.navigation_recycler_view);
        // The drawer's item count is how the missing Favorites entry is checked.
        assertEquals(4, drawer.getAdapter().getItemCount());

        // Nothing may be imported without write permission.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://picked/x"))).setup();
        // The refusal is confirmed by the toast text before the test asserts that no import screen
        // was started.
        TestServer.await(() -> app.getString(R.string.error_nowritepermissions).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aBusyScreenKeepsThePortraitItIsHeldIn() throws Exception {
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // portrait on a device whose natural orientation is landscape
        shadowOf(nav.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // Rotation 270 leaves a device whose natural orientation is landscape in portrait, and the
        // lock must match that, not the rotation's landscape sense.
        OrientationUtils.adjustOrientation(nav);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, nav.getRequestedOrientation());
    }

    @Test
    public void aRecycledChoiceRowShowsItsOwnState() {
        // Entry 0 starts selected. The row is bound to position 0 (checked) and then rebound to
        // position 2 (not selected). Its radio button must drop the check instead of keeping it
        // from the earlier binding.
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(p -> { }, new String[] {"A-Z", "Z-A", "Date"}, 0);
        SingleChoiceAdapter.ChoiceViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 2);
        assertFalse(((RadioButton) row.itemView.findViewById(R.id.dialog_single_radio)).isChecked());
    }

    @Test
    public void row300OfAFolderOpensLikeAnyOther() {
        List<FileInfo> files = new ArrayList<>();
        // The loop runs 0 to 300 inclusive, making 301 files named f0.txt to f300.txt, so position
        // 300 is the last row.
        for (int i = 0; i <= 300; i++) {
            FileInfo f = new FileInfo();
            f.setId(i + 1);
            f.setName("f" + i + ".txt");
            files.add(f);
        }
        List<String> opened = new ArrayList<>();
        FileAdapter adapter = new FileAdapter(app, files);
        adapter.setListener(new FileAdapter.OnItemActionListener() {
            public void onFolderClicked(FileItem folder) { }
            public void onDeviceClicked(FileItem folder) { }
            public void onFileClicked(FileItem file) {
                opened.add(file.getName());
            }
            public void onFolderMoreOptions(FileItem folder) { }
            public void onFileMoreOptions(FileItem file) { }
        });
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        // Scrolling alone does not create rows. The measure and layout at 480 by 800 that follow
        // are what bind the holder for position 300 so it can be found.
        list.scrollToPosition(300);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(300).itemView.performClick();
        // Exactly one click was reported, and it named the file at position 300.
        assertEquals(List.of("f300.txt"), opened);
    }

    @Test
    public void filesOverTheUploadLimitAreRefused() throws Exception {
        Robolectric.setupContentProvider(BrowserJobsTest.Picked.class, "picked");
        BrowserJobsTest.Picked.files.put("huge.mov", new byte[0]);
        // huge.mov holds no bytes but reports 262144001, one byte over 250 × 1024 × 1024 =
        // 262144000. So the refusal must come from the reported size, not from reading the
        // content. small.txt has two bytes and no size entry.
        BrowserJobsTest.Picked.sizes.put("huge.mov", 262144001L);
        BrowserJobsTest.Picked.files.put("small.txt", new byte[] {1, 2});
        Uri huge = Uri.parse("content://picked/huge.mov");
        Uri small = Uri.parse("content://picked/small.txt");
        String limit = app.getString(R.string.error_cannotuploadfilegreaterthan30mb);

        // Sent alone, the file gets its toast and no import screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, huge)).setup().get();
        // MainActivity ends itself after refusing, so the toast and the started-activity check are
        // read only after it is finishing.
        TestServer.await(main::isFinishing);
        assertEquals(limit, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Sent with another, the import opens with the other alone.
        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(huge, small)))).setup();
        // A one-element array lets the waiting lambda store the intent it finds.
        Intent[] next = new Intent[1];
        TestServer.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The import screen receives its files as ImportedFile entries under path_list; huge.mov
        // has been dropped from that list.
        ArrayList<?> paths = next[0].getParcelableArrayListExtra("path_list");
        assertEquals(1, paths.size());
        assertTrue(((com.belrarex.utils.ImportedFile) paths.get(0)).getPath().endsWith("small.txt"));
        assertNull(ShadowToast.getLatestToast());

        // Picked in the browser, the file is refused and the next one still goes up.
        NavigationActivity nav = openDocs();
        // folderId is set directly so that the picked files go to Docs.
        nav.folderId = docs;
        Intent picked = new Intent();
        // Both picks travel in one ClipData, huge.mov first, so refusing it must not stop the loop
        // over the remaining items.
        picked.setClipData(new ClipData("files", new String[] {"*/*"}, new ClipData.Item(huge)));
        picked.getClipData().addItem(new ClipData.Item(small));
        nav.handleSelectedUris(picked);
        // The test first waits for small.txt to arrive on the server. Checking for huge.mov only
        // after that means its absence is not just a matter of timing.
        TestServer.await(() -> server.fileNames(docs).contains("small.txt"));
        assertFalse(server.fileNames(docs).contains("huge.mov"));

        // The client refuses a 250 MiB file before sending it.
        File big = new File(TestServer.storage(), "big.bin");
        try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(big, "rw")) {
            // setLength makes a file of exactly 262144000 bytes without writing any data, and even
            // this exact size must be refused.
            r.setLength(262144000L);
        }
        ApiClient client = new ApiClient(app);
        client.setCredentials(login, "secret");
        try {
            client.uploadFile("secret", "big.bin", big, docs);
            // Reached only if the upload returns normally, which would mean the size was not
            // checked.
            fail();
        } catch (ApiException e) {
            assertEquals(ApiException.ErrorType.FILE_GREATERTHAN250MB, e.getType());
        }
    }
}
