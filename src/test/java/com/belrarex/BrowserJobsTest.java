/*
 * Drives the file browser through its own screens under Robolectric, and checks both the rows on
 * screen and what the CloudServer holds. setUp signs in, creates Docs under the sync folder and
 * uploads three files with set modification dates. Each test then starts from the launcher through
 * open() and acts through the static helpers. Most steps follow one pattern: act on a view, poll
 * with TestServer.await until the list, fragment or intent shows the result, then call settle() so
 * background loads end before the next step. Picked is a content provider that serves bytes from
 * static maps for the picker and import tests.
 */
package com.belrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrarex.activity.GalleryActivity;
import com.belrarex.activity.ImportActivity;
import com.belrarex.activity.MainActivity;
import com.belrarex.activity.NavigationActivity;
import com.belrarex.activity.PrintDialogActivity;
import com.belrarex.activity.SearchActivity;
import com.belrarex.api.ApiClient;
import com.belrarex.cache.FileCacheManager;
import com.belrarex.cache.SessionStore;
import com.belrarex.database.BelrarexDao;
import com.belrarex.dialogs.EditTextDialog;
import com.belrarex.dialogs.MessageDialog;
import com.belrarex.dialogs.SingleChoiceDialog;
import com.belrarex.favorites.FavoritesFragment;
import com.belrarex.favorites.SettingsFragment;
import com.cocosw.bottomsheet.BottomSheet;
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
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import server.CloudServer;


/** The file browser's jobs, each started from the app's own screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {

    private Application app;
    private CloudServer server;
    private String login;
    /**
     * Server id of the sync folder that folders made at the root are created under;
     * folderNames(root) lists them.
     */
    private long root;
    /**
     * Server id of the Docs folder made in setUp; it is the parent of the three seeded files.
     */
    private long docs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.server();
        // The network type is set before sign-in, so the sign-in and every later call run with
        // Wi-Fi as the connection.
        TestServer.setNetwork(ConnectivityManager.TYPE_WIFI);
        login = TestServer.signIn();
        // A folder made at the root is a sync folder under the website device, listed at the root.
        root = server.folderId(login, "Website/Belrarex-Sync");
        // A separate client seeds the data straight on the server, so every test starts from the
        // same Docs content before any screen runs.
        ApiClient client = new ApiClient(app);
        client.setCredentials(login, "secret");
        docs = client.addDirectory(root, "Docs", true).getId();
        File dir = Files.createTempDirectory("seed").toFile();
        // b.jpg is uploaded before a.jpg, so the server's upload order (b.jpg, a.jpg, notes.txt)
        // differs from the name order; renameAndDeleteFileAndFolder checks against this upload
        // order.
        client.uploadFile("secret", "b.jpg", ServiceJobsTest.image(dir, "b.jpg"), docs);
        client.uploadFile("secret", "a.jpg", ServiceJobsTest.image(dir, "a.jpg"), docs);
        File notes = new File(dir, "notes.txt");
        Files.write(notes.toPath(), "hello".getBytes());
        client.uploadFile("secret", "notes.txt", notes, docs);
        // The dates make b.jpg the newest, notes.txt the middle one and a.jpg the oldest, so date
        // order (b.jpg, notes.txt, a.jpg) differs from both name orders.
        server.file(docs, "b.jpg").modificationDate = "2022-01-01 10:00:00";
        server.file(docs, "notes.txt").modificationDate = "2021-01-01 10:00:00";
        server.file(docs, "a.jpg").modificationDate = "2020-01-01 10:00:00";
    }

    @After
    public void tearDown() throws Exception {
        // Running loads and services finish before the server is shut down.
        settle();
        TestServer.finish();
    }

    /** The launcher start: MainActivity opens NavigationActivity, which syncs and lists the root. */
    static NavigationActivity open() throws Exception {
        // setup() runs the launcher through create, start and resume; the NavigationActivity it
        // starts is only recorded, so next() builds it.
        Robolectric.buildActivity(MainActivity.class).setup();
        NavigationActivity nav = next(NavigationActivity.class);
        // Docs appearing at the root shows that the first sync has reached the list.
        TestServer.await(() -> rows(nav).contains("Docs"));
        settle();
        return nav;
    }

    /** Lets the list loads the screen started run to their end. */
    static void settle() throws Exception {
        // The pool that AsyncTask loads run on; it is idle when no task is active and none is
        // queued.
        ThreadPoolExecutor pool =
                (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Application app = RuntimeEnvironment.getApplication();
        // Five rounds with a 50 ms pause between them: a finished load can start another load or a
        // service, and one idle check could fall in the gap between the two.
        for (int i = 0; i < 5; i++) {
            // A started service is only peeked at, not taken, so the wait lasts until no start is
            // left pending in the shadow application.
            TestServer.await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(app).peekNextStartedService() == null);
            Thread.sleep(50);
        }
    }

    static <T extends Activity> T next(Class<T> type) throws Exception {
        // A one-element array lets the lambda store the intent that it finds.
        Intent[] next = new Intent[1];
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity takes the recorded start off the list, so each call sees the next
        // start in order.
        TestServer.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        // The activity is built with the recorded intent, so it gets the extras its caller set.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    static RecyclerView list(Activity a) {
        RecyclerView list = a.findViewById(R.id.list_recycler_recycler_view);
        // The list is measured and laid out at 480 by 2000 so that its rows are bound before they
        // are read; only rows that fit in that height become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Returns the names in child order, which is the order shown on screen.
     */
    static List<String> rows(Activity a) {
        RecyclerView list = list(a);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_adapter_file_name)).getText().toString());
        }
        return names;
    }

    static View row(Activity a, String name) {
        RecyclerView list = list(a);
        // A name that is not listed gives index -1, and getChildAt then returns null, so callers
        // wait for the row first.
        return list.getChildAt(rows(a).indexOf(name));
    }

    /** Opens a row and waits for the list to change to one holding expected. */
    static void openRow(Activity a, String name, String expected) throws Exception {
        row(a, name).performClick();
        // When expected is listed already, as with Inbox in the import test, the wait passes at
        // once and only settle() waits for the new listing.
        TestServer.await(() -> rows(a).contains(expected));
        settle();
    }

    static BottomSheet sheet() {
        // Assumes the last dialog shown is the sheet; any other dialog fails the cast.
        return (BottomSheet) ShadowDialog.getLatestDialog();
    }

    /** Clicks a sheet item through the sheet's listener, as its grid does. */
    static void pick(BottomSheet sheet, int id) throws Exception {
        // The builder and its listener are private fields of the sheet, so they are read by
        // reflection.
        Field b = BottomSheet.class.getDeclaredField("builder");
        b.setAccessible(true);
        Object builder = b.get(sheet);
        Field l = builder.getClass().getDeclaredField("listener");
        l.setAccessible(true);
        // Fails at once when the item is hidden, so a test cannot pick what the user could not
        // see.
        assertTrue(shown(sheet, id));
        ((DialogInterface.OnClickListener) l.get(builder)).onClick(sheet, id);
        // Closes the sheet as a real tap would, since calling the listener directly leaves it
        // open.
        sheet.dismiss();
    }

    /** Whether the sheet shows an item; it drops hidden ones from its menu when shown. */
    static boolean shown(BottomSheet sheet, int id) {
        // findItem returns null once the sheet has removed the item, so both checks are needed.
        return sheet.getMenu().findItem(id) != null && sheet.getMenu().findItem(id).isVisible();
    }

    static void more(Activity a, String name, int item) throws Exception {
        // The row's more-options button opens the sheet for that file or folder.
        row(a, name).findViewById(R.id.file_adapter_img_more_options).performClick();
        pick(sheet(), item);
    }

    static Dialog dialog(FragmentActivity a, String tag) throws Exception {
        // Dialog fragments are added by a transaction, so the test polls until the tag is found
        // before it reads the dialog.
        TestServer.await(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types into the open EditTextDialog and confirms it when its button is enabled. */
    static boolean type(FragmentActivity a, String text) throws Exception {
        Dialog d = dialog(a, EditTextDialog.TAG);
        ((EditText) d.findViewById(R.id.dialog_edit_edit_et)).setText(text);
        View ok = d.findViewById(R.id.dialog_edit_positive_b);
        // Short-circuits: a disabled button is not clicked, and the call returns false.
        // performClick returns true only when a click listener ran.
        return ok.isEnabled() && ok.performClick();
    }

    static void choose(FragmentActivity a, int index) throws Exception {
        Dialog d = dialog(a, SingleChoiceDialog.TAG);
        RecyclerView choices = d.findViewById(R.id.dialog_single_choice_recyclerview);
        // Measured with unspecified specs and then laid out at 480 by 800 so the choice rows are
        // bound; index is the position among them.
        choices.measure(0, 0);
        choices.layout(0, 0, 480, 800);
        choices.getChildAt(index).performClick();
    }

    private NavigationActivity openDocs() throws Exception {
        NavigationActivity nav = open();
        openRow(nav, "Docs", "notes.txt");
        return nav;
    }

    /** Makes a folder from the button of the folder shown. */
    static void makeFolder(NavigationActivity nav, String name) throws Exception {
        // The floating button opens the sheet for the folder shown, so the new folder is made
        // there.
        nav.findViewById(R.id.fab).performClick();
        pick(sheet(), R.id.bt_sheet_create_folder);
        assertTrue(type(nav, name));
        TestServer.await(() -> rows(nav).contains(name));
    }

    @Test
    public void browseFoldersMadeAtTheRootThenBackToTheRoot() throws Exception {
        NavigationActivity nav = open();
        // At the start only Docs exists at the root.
        assertEquals(List.of("Docs"), rows(nav));
        makeFolder(nav, "Beta");
        makeFolder(nav, "Alpha");
        // The list is sorted by name (A to Z by default), while the server keeps creation order,
        // as the next line shows.
        assertEquals(List.of("Alpha", "Beta", "Docs"), rows(nav));
        assertEquals(List.of("Docs", "Beta", "Alpha"), server.folderNames(root));
        row(nav, "Alpha").performClick();
        ViewFlipper flipper = nav.findViewById(R.id.vf);
        // Alpha is empty, so the test waits for the flipper to switch to child 1 instead of
        // checking rows.
        TestServer.await(() -> flipper.getDisplayedChild() == 1);
        nav.onBackPressed();
        TestServer.await(() -> rows(nav).equals(List.of("Alpha", "Beta", "Docs")));
        openRow(nav, "Docs", "notes.txt");
        assertEquals(List.of("a.jpg", "b.jpg", "notes.txt"), rows(nav));
        nav.onBackPressed();
        TestServer.await(() -> rows(nav).equals(List.of("Alpha", "Beta", "Docs")));
        // Back at the root leaves the browser.
        nav.onBackPressed();
        assertTrue(nav.isFinishing());
    }

    /** Opens a drawer section by its row, as a tap on the open drawer does when it has slid shut. */
    static void drawer(NavigationActivity nav, int position) throws Exception {
        DrawerLayout layout = nav.findViewById(R.id.drawer_layout);
        RecyclerView items = nav.findViewById(R.id.navigation_recycler_view);
        // Opened without animation, so the rows are there at once for measure and layout.
        layout.openDrawer(items, false);
        items.measure(0, 0);
        items.layout(0, 0, 480, 2000);
        items.getChildAt(position).performClick();
        // The closed callback is invoked by reflection because the drawer never slides shut here,
        // and the section switch waits for it.
        Method closed = layout.getClass().getDeclaredMethod("dispatchOnDrawerClosed", View.class);
        closed.setAccessible(true);
        closed.invoke(layout, items);
        settle();
    }

    @Test
    public void drawerSwitchesSectionsAndRefreshSyncs() throws Exception {
        NavigationActivity nav = open();
        // Row 2 opens favorites, 4 settings, 1 files and 3 search, as the checks below show.
        drawer(nav, 2);
        TestServer.await(() -> nav.getSupportFragmentManager().findFragmentById(R.id.navigation_activity_content_frame)
                instanceof FavoritesFragment);
        drawer(nav, 4);
        TestServer.await(() -> nav.getSupportFragmentManager().findFragmentById(R.id.navigation_activity_content_frame)
                instanceof SettingsFragment);
        drawer(nav, 1);
        TestServer.await(() -> rows(nav).contains("Docs"));
        drawer(nav, 3);
        // Search is started as its own activity, not swapped into the content frame.
        assertEquals(SearchActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(nav).clickMenuItem(R.id.action_refresh);
        Intent sync = shadowOf(app).getNextStartedService();
        // The default is true, so the check fails both when the extra is missing and when it is
        // true.
        assertFalse(sync.getBooleanExtra("metadata_only", true));
    }

    @Test
    public void createFolderFromFab() throws Exception {
        NavigationActivity nav = openDocs();
        nav.findViewById(R.id.fab).performClick();
        pick(sheet(), R.id.bt_sheet_create_folder);
        Dialog d = dialog(nav, EditTextDialog.TAG);
        // Before anything is typed, the confirm button is off.
        assertFalse(d.findViewById(R.id.dialog_edit_positive_b).isEnabled());
        // A name made only of spaces keeps the button off, so type() returns false without
        // clicking.
        assertFalse(type(nav, "  "));
        assertTrue(type(nav, "Music"));
        TestServer.await(() -> rows(nav).contains("Music"));
        assertEquals(List.of("Music"), server.folderNames(docs));
        // Only folders made at the root are listed there.
        nav.onBackPressed();
        // Music was made inside Docs, so the root still lists only Docs.
        TestServer.await(() -> rows(nav).equals(List.of("Docs")));
    }

    @Test
    public void uploadFromPickerIntoCurrentFolder() throws Exception {
        Robolectric.setupContentProvider(Picked.class, "picked");
        Picked.files.put("song.mp3", new byte[] {1, 2, 3});
        NavigationActivity nav = openDocs();
        nav.findViewById(R.id.fab).performClick();
        pick(sheet(), R.id.bt_sheet_upload);
        // The third upload choice starts a chooser that wraps the picker intent.
        choose(nav, 2);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        // Hands the picked URI back as the chooser's result, as a chosen file would be.
        shadowOf(nav).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked/song.mp3")));
        TestServer.await(() -> rows(nav).contains("song.mp3"));
        // The three bytes the provider served arrive on the server in the folder shown.
        assertEquals(3, server.fileBytes(docs, "song.mp3").length);
        assertEquals(app.getString(R.string.tst_upload_finished), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameAndDeleteFileAndFolder() throws Exception {
        NavigationActivity nav = openDocs();
        more(nav, "notes.txt", R.id.bt_sheet_file_rename);
        type(nav, "memo.txt");
        TestServer.await(() -> rows(nav).contains("memo.txt"));
        // The rename keeps the file's place in the server's upload order.
        assertEquals(List.of("b.jpg", "a.jpg", "memo.txt"), server.fileNames(docs));
        more(nav, "memo.txt", R.id.bt_sheet_file_delete);
        // Deletion waits for the confirm button of the message dialog.
        dialog(nav, MessageDialog.TAG).findViewById(R.id.dialog_simple_positive_b).performClick();
        TestServer.await(() -> !rows(nav).contains("memo.txt"));
        assertEquals(List.of("b.jpg", "a.jpg"), server.fileNames(docs));

        nav.onBackPressed();
        TestServer.await(() -> rows(nav).equals(List.of("Docs")));
        // Folder items in the sheet have their own ids, distinct from the file items.
        more(nav, "Docs", R.id.bt_sheet_folder_rename);
        type(nav, "Papers");
        TestServer.await(() -> rows(nav).contains("Papers"));
        assertEquals(List.of("Papers"), server.folderNames(root));
        more(nav, "Papers", R.id.bt_sheet_folder_delete);
        dialog(nav, MessageDialog.TAG).findViewById(R.id.dialog_simple_positive_b).performClick();
        // With Docs gone, the root lists nothing, and the server agrees.
        TestServer.await(() -> rows(nav).isEmpty());
        assertEquals(List.of(), server.folderNames(root));
    }

    @Test
    public void sortOrdersAreKept() throws Exception {
        NavigationActivity nav = openDocs();
        shadowOf(nav).clickMenuItem(R.id.action_sort);
        // Choice 1 sorts Z to A: notes.txt, b.jpg, a.jpg.
        choose(nav, 1);
        TestServer.await(() -> rows(nav).equals(List.of("notes.txt", "b.jpg", "a.jpg")));
        // The choice is stored in SessionStore, not only applied to the list.
        assertEquals(BelrarexDao.SortOrder.ORDER_Z_A,
                SessionStore.getOrderBy(app));
        shadowOf(nav).clickMenuItem(R.id.action_sort);
        // Choice 2 sorts by modification date, newest first, giving b.jpg, notes.txt, a.jpg from
        // the dates set in setUp.
        choose(nav, 2);
        TestServer.await(() -> rows(nav).equals(List.of("b.jpg", "notes.txt", "a.jpg")));
        shadowOf(nav).clickMenuItem(R.id.action_sort);
        // Choice 0 returns to A to Z, and the store keeps this last choice.
        choose(nav, 0);
        TestServer.await(() -> rows(nav).equals(List.of("a.jpg", "b.jpg", "notes.txt")));
        assertEquals(BelrarexDao.SortOrder.ORDER_A_Z,
                SessionStore.getOrderBy(app));
    }

    private long id(String name) {
        // The server's id for a Docs file; the app uses it in cache file names and intent extras.
        return server.file(docs, name).id;
    }

    /**
     * Like next(), but returns the raw intent without building an activity, for starts such as a
     * chooser or a view intent.
     */
    private Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        TestServer.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void openImageInGalleryOtherFilesDownloadedAndViewed() throws Exception {
        NavigationActivity nav = openDocs();
        // The first download says it has started, then opens the fetched copy, whose path the view
        // intent carries.
        more(nav, "notes.txt", R.id.bt_sheet_file_download);
        assertEquals(app.getString(R.string.tst_download_started), ShadowToast.getTextOfLatestToast());
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("hello", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));
        // A second download of the same file shows the unnecessary toast.
        more(nav, "notes.txt", R.id.bt_sheet_file_download);
        assertEquals(app.getString(R.string.tst_download_unnecessary), ShadowToast.getTextOfLatestToast());

        // A tap on a text file opens it with a view intent typed text/plain.
        row(nav, "notes.txt").performClick();
        view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        row(nav, "b.jpg").performClick();
        Intent gallery = nextStarted();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(id("b.jpg"), gallery.getLongExtra("file_id", 0));
        // The list holds only the image ids, a.jpg then b.jpg in name order; notes.txt is left
        // out.
        assertEquals(List.of(String.valueOf(id("a.jpg")), String.valueOf(id("b.jpg"))),
                gallery.getStringArrayListExtra("file_list"));
    }

    @Test
    public void shareLinkOffersTheServersLink() throws Exception {
        NavigationActivity nav = openDocs();
        more(nav, "notes.txt", R.id.bt_sheet_file_share);
        // The share item starts a chooser, and the send intent is its EXTRA_INTENT.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(String.format(app.getString(R.string.share_link_subject), "Ann Lee", "notes.txt"),
                send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.indexOf("http://"));
        assertEquals(String.format(app.getString(R.string.share_link_text), "notes.txt", link), text);
        // Fetching the link returns the file's bytes, which shows the link comes from the server.
        try (InputStream in = new URL(link).openStream()) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
    }

    @Test
    public void favouritesAreMarkedListedAndUnmarked() throws Exception {
        NavigationActivity nav = openDocs();
        more(nav, "notes.txt", R.id.bt_sheet_file_mark_favorite);
        // Marking a favorite keeps a copy named by the file id with its extension.
        File kept = new File(TestServer.storage(), "panda/favorites/" + id("notes.txt") + ".txt");
        TestServer.await(kept::exists);
        drawer(nav, 2);
        TestServer.await(() -> rows(nav).equals(List.of("notes.txt")));
        // In the favorites section, the same item takes the mark off, and the row goes away.
        more(nav, "notes.txt", R.id.bt_sheet_file_mark_favorite);
        TestServer.await(() -> rows(nav).isEmpty());
        assertTrue(BelrarexDao.getFavoriteFiles(app,
                BelrarexDao.SortOrder.ORDER_A_Z).isEmpty());
    }

    @Test
    public void searchListsMatchesOrTheEmptyState() throws Exception {
        NavigationActivity nav = open();
        shadowOf(nav).clickMenuItem(R.id.action_search);
        SearchActivity search = next(SearchActivity.class);
        EditText box = search.findViewById(R.id.search_edit_text);
        // Upper-case JPG matches a.jpg and b.jpg inside Docs, so the search starts at the root and
        // ignores case.
        box.setText("JPG");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestServer.await(() -> rows(search).size() == 2);
        assertEquals(List.of("a.jpg", "b.jpg"), rows(search));
        ViewFlipper flipper = search.findViewById(R.id.search_vf);
        // Child 1 of the flipper holds the results; child 2 holds the no-results text.
        assertEquals(1, flipper.getDisplayedChild());
        box.setText("nothing");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestServer.await(() -> flipper.getDisplayedChild() == 2);
        assertEquals(app.getString(R.string.search_no_results), ((TextView) flipper.getCurrentView()).getText().toString());
    }

    @Test
    public void galleryPagesTogglesAndOffersOptions() throws Exception {
        NavigationActivity nav = openDocs();
        row(nav, "a.jpg").performClick();
        GalleryActivity gallery = next(GalleryActivity.class);
        // Opening an image stores a preview named by its id with _prev.
        File preview = new File(TestServer.storage(), "panda/.temp/" + id("a.jpg") + "_prev.jpg");
        TestServer.await(preview::exists);
        ViewPager pager = gallery.findViewById(R.id.viewPager);
        TextView top = gallery.findViewById(R.id.gallery_top_toolbar_title_tv);
        TextView bottom = gallery.findViewById(R.id.gallery_bottom_toolbar_title_tv);
        assertEquals("a.jpg", top.getText().toString());
        // The bottom bar counts only the images in the folder, two here.
        assertEquals("1 of 2", bottom.getText().toString());
        ImageView image = pager.getChildAt(0).findViewById(R.id.imageView_gallery);
        TestServer.await(() -> image.getDrawable() != null);
        // The first tap hides the top bar, and the second shows the bars again.
        tap(image);
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.gallery_top_toolbar).getVisibility());
        tap(image);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_bottom_toolbar).getVisibility());

        pager.setCurrentItem(1, true);
        TestServer.await(() -> "b.jpg".equals(top.getText().toString()));
        shadowOf(gallery).clickMenuItem(R.id.action_options_gallery);
        assertTrue(shown(sheet(), R.id.bt_sheet_file_share));
        // The gallery's sheet offers share but hides open.
        assertFalse(shown(sheet(), R.id.bt_sheet_file_open));
        pick(sheet(), R.id.bt_sheet_file_mark_favorite);
        // The mark is visible through FileCacheManager's record of the file.
        assertTrue(FileCacheManager.getFileById(app, id("b.jpg")).isStarred());
        shadowOf(gallery).clickMenuItem(R.id.action_options_gallery);
        pick(sheet(), R.id.bt_sheet_file_rename);
        assertTrue(type(gallery, "c.jpg"));
        TestServer.await(() -> server.fileNames(docs).contains("c.jpg"));
        shadowOf(gallery).clickMenuItem(R.id.action_options_gallery);
        pick(sheet(), R.id.bt_sheet_file_delete);
        dialog(gallery, MessageDialog.TAG).findViewById(R.id.dialog_simple_positive_b).performClick();
        // Deleting the page shown leaves one image, and the server keeps a.jpg and notes.txt.
        TestServer.await(() -> "1 of 1".equals(bottom.getText().toString()));
        assertEquals(List.of("a.jpg", "notes.txt"), server.fileNames(docs));
    }

    /** A single tap on the photo, confirmed once the double-tap time has passed. */
    static void tap(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        // A press and a release 50 ms apart at the same point make a single tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advancing the main looper by 500 ms runs the delayed messages that are due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void importFromAnotherAppIntoAChosenFolder() throws Exception {
        Robolectric.setupContentProvider(Picked.class, "picked");
        // Four bytes served through Picked, sent with a local file in one SEND_MULTIPLE start.
        Picked.files.put("photo.png", new byte[] {9, 8, 7, 6});
        File big = new File(TestServer.storage(), "big.bin");
        try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
            // setLength gives the file this length without writing its bytes.
            r.setLength(262144000L);
        }
        ArrayList<Uri> streams = new ArrayList<>(List.of(Uri.parse("content://picked/photo.png"), Uri.fromFile(big)));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        // MainActivity, started with the share intent, passes on to ImportActivity instead of the
        // browser.
        Robolectric.buildActivity(MainActivity.class, send).setup();
        ImportActivity imp = next(ImportActivity.class);
        // The import screen lists the same root, which holds only Docs.
        TestServer.await(() -> rows(imp).contains("Docs"));
        settle();
        assertEquals(List.of("Docs"), rows(imp));
        imp.findViewById(R.id.import_fragment_button_new_folder).performClick();
        assertTrue(type(imp, "Inbox"));
        TestServer.await(() -> rows(imp).equals(List.of("Docs", "Inbox")));
        openRow(imp, "Inbox", "Inbox");
        // Its server id is taken only after it is opened, to check what lands there.
        long inbox = server.folderId(login, "Website/Belrarex-Sync/Inbox");
        imp.findViewById(R.id.import_fragment_button_upload).performClick();
        // The large file is refused with this toast, while photo.png still goes up.
        assertEquals(app.getString(R.string.error_cannotuploadfilegreaterthan30mb), ShadowToast.getTextOfLatestToast());
        TestServer.await(() -> server.fileNames(inbox).contains("photo.png"));
        assertEquals(List.of("photo.png"), server.fileNames(inbox));
        assertEquals(4, server.fileBytes(inbox, "photo.png").length);
        // The import screen closes after it uploads.
        assertTrue(imp.isFinishing());
    }

    @Test
    public void thumbnailsAreFetchedAndShownInRows() throws Exception {
        NavigationActivity nav = openDocs();
        long a = id("a.jpg");
        // The row thumbnail is stored as the id with _small.
        File small = new File(TestServer.storage(), "panda/.temp/" + a + "_small.jpg");
        TestServer.await(() -> small.exists() && rowIcon(nav, "a.jpg") != null);
        Bitmap thumb = BitmapFactory.decodeFile(small.getPath());
        // Equal sizes show that the row draws the fetched thumbnail.
        assertEquals(thumb.getWidth(), rowIcon(nav, "a.jpg").getWidth());
        assertEquals(thumb.getHeight(), rowIcon(nav, "a.jpg").getHeight());
    }

    static Bitmap rowIcon(Activity a, String name) {
        Drawable d =
                ((ImageView) row(a, name).findViewById(R.id.img_icon)).getDrawable();
        // Null for any other drawable, so the await keeps polling until the thumbnail is set.
        return d instanceof BitmapDrawable
                ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void printLoadsTheDialogPageAndAnswersItsBridge() throws Exception {
        NavigationActivity nav = openDocs();
        // Print opens PrintDialogActivity for the file.
        more(nav, "notes.txt", R.id.bt_sheet_file_google_print);
        PrintDialogActivity print = next(PrintDialogActivity.class);
        WebView web = print.findViewById(R.id.webview);
        String page = "https://www.google.com/cloudprint/dialog.html";
        TestServer.await(() -> page.equals(shadowOf(web).getLastLoadedUrl()));
        // The page reaches the activity through the JavaScript interface it adds under this name.
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidPrintDialog");
        assertEquals("text/plain", call(bridge, "getType"));
        assertEquals("notes.txt", call(bridge, "getTitle"));
        String content = (String) call(bridge, "getContent");
        // getContent gives a URL ending in &download=no, and fetching it returns the file's bytes.
        assertTrue(content.endsWith("&download=no"));
        try (InputStream in = new URL(content).openStream()) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        // Running the page callbacks makes the client load a script that forwards the page's
        // message events to the bridge.
        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("window.AndroidPrintDialog.onPostMessage(evt.data)"));
        // Other messages leave the activity open; only cp-dialog-on-close finishes it.
        call(bridge, "onPostMessage", "other");
        assertFalse(print.isFinishing());
        call(bridge, "onPostMessage", "cp-dialog-on-close");
        assertTrue(print.isFinishing());
    }

    static Object call(Object target, String name, String... args) throws Exception {
        // Only the bridge class's own methods are searched, and the first with the name is called.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                // The strings are spread as separate arguments; with none given, the method is
                // called with none.
                return m.invoke(target, (Object[]) args);
            }
        }
        // Thrown when no method has the name.
        throw new NoSuchMethodException(name);
    }

    /** Files a picker or another app hands over, served as content URIs. */
    public static class Picked extends ContentProvider {
        /**
         * Keyed by the URI's last path segment; static, so the tests can fill it before the
         * provider is built.
         */
        static final Map<String, byte[]> files = new HashMap<>();
        /** Sizes the provider reports in place of the data's own. */
        static final Map<String, Long> sizes = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            byte[] data = files.get(uri.getLastPathSegment());
            // The default is worked out before the lookup, so a name missing from files fails on
            // data.length even if sizes has it.
            c.addRow(new Object[] {uri.getLastPathSegment(), sizes.getOrDefault(uri.getLastPathSegment(), (long) data.length)});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // The bytes go to a temp file each time, because ParcelFileDescriptor.open needs a
                // real file.
                File f = File.createTempFile("picked", null);
                Files.write(f.toPath(), files.get(uri.getLastPathSegment()));
                // Closing a descriptor under Robolectric needs java.io opened to it; the JVM closes it.
                return new ParcelFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)) {
                    @Override
                    public void close() {
                    }
                };
            } catch (java.io.IOException e) {
                // openFile may only declare FileNotFoundException, so write errors are wrapped.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // No writes are supported: insert returns null, and update and delete report 0 rows.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given for the URIs it serves.
            return null;
        }
    }
}
