/*
 * Runs the main screen: a toolbar, a navigation drawer listing sections, and a content frame that
 * shows a file browser, favorites or settings fragment. Choosing a drawer item works in two steps:
 * onDrawerItemSelected adjusts the toolbar, records pendingSection and closes the drawer, and the
 * toggle's onDrawerClosed then swaps the fragment, so the swap waits until the drawer has fully
 * closed. The inherited fileSorter follows whichever browser or favorites fragment is showing and
 * is cleared for settings, so sync notifications reach only a list fragment. Menu visibility,
 * toolbar progress visibility and the current section are saved in the instance state and restored
 * in onCreate.
 */
package com.belrarex.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.belrarex.cache.DeviceHelper;
import com.belrarex.cache.FolderManager;
import com.belrarex.cache.SessionStore;
import com.belrarex.favorites.FavoritesFragment;
import com.belrarex.favorites.FileBrowserFragment;
import com.belrarex.favorites.SettingsFragment;
import com.belrarex.model.CloudFile;
import com.belrarex.ui.NavigationDrawerAdapter;
import com.belrarex.utils.CompletionCallback;
import com.belrarex.utils.ItemInfo;
import com.belrarex.utils.MyTextView;
import com.belrarex.utils.StyledTypefaceSpan;
import com.pandasecurity.clouddrive.R;

import java.util.ArrayList;

public class NavigationActivity extends BelrarexBrowserActivity implements NavigationDrawerAdapter.OnDrawerItemSelectedListener {

    private DrawerLayout drawerLayout;

    private Toolbar toolbar;

    private MyTextView titleView;

    private ProgressBar progressBar;

    private Menu menu;

    /**
     * Read in onCreateOptionsMenu; false hides the whole main menu group. Restored from
     * "menu_visible", which is only saved when the menu had no visible items.
     */
    boolean menuVisible = true;

    /**
     * Gates setLoading: while false, the toolbar progress bar cannot be shown. Cleared for
     * settings and set again for files and favorites.
     */
    boolean toolbarLoadingVisible = true;

    /**
     * Set false only when a favorites fragment is found on recreation, so the search item stays
     * hidden for it.
     */
    boolean showingFiles = true;

    /**
     * Section highlighted in the drawer and saved across recreation. SEARCH is never stored here
     * because it opens a separate activity instead of a fragment.
     */
    NavigationDrawerAdapter.DrawerSection currentSection = NavigationDrawerAdapter.DrawerSection.FILES;

    /**
     * Rebuilt in place by loadMenuItems and handed to the adapter. Its first entry is always null,
     * followed by the section items.
     */
    ArrayList menuItems;

    NavigationDrawerAdapter adapter;

    RecyclerView recyclerView;

    /**
     * pendingSection is written by onDrawerItemSelected and read once by onDrawerClosed;
     * drawerItemPending marks that a selection is waiting, so closing the drawer by a swipe or the
     * back key does nothing.
     */
    NavigationDrawerAdapter.DrawerSection pendingSection;
    private boolean drawerItemPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.navigation_activity);

        toolbar = findViewById(R.id.navigation_toolbar);

        initToolbar();

        drawerLayout = findViewById(R.id.drawer_layout);

        // The anonymous toggle both drives the hamburger icon and carries out the deferred drawer
        // selection once the drawer has settled closed.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, 0, 0) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if (drawerItemPending) {
                    drawerItemPending = false;
                    switch (pendingSection) {
                        case FILES:
                            showFilesFragment(null);
                            currentSection = pendingSection;
                            adapter.setSelectedSection(pendingSection);
                            break;

                        // Search starts another activity, so the highlight goes back to the
                        // section that is still showing rather than to SEARCH.
                        case SEARCH:
                            startSearch();
                            adapter.setSelectedSection(currentSection);
                            break;

                        case FAVORITES:
                            NavigationActivity.this.showFavoritesFragment();
                            currentSection = pendingSection;
                            adapter.setSelectedSection(pendingSection);
                            break;

                        // currentSection is updated before the fragment swap here, while the files
                        // and favorites cases update it after; the order makes no difference to
                        // the result within this method.
                        case SETTINGS:
                            currentSection = pendingSection;
                            adapter.setSelectedSection(pendingSection);
                            NavigationActivity.this.showSettingsFragment();
                            break;

                        default:
                            break;
                    }
                }
            }
        };

        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(drawerToggle);
        }
        // Draws the toggle icon in the state that matches the drawer's current open or closed
        // position.
        drawerToggle.syncState();

        // Must run before the restore branch below, which calls adapter.setSelectedSection.
        initDrawerList();

        progressBar = findViewById(R.id.navigation_progress_bar);
        // On a fresh start the browser is shown. On recreation the fragment manager restores the
        // fragments itself, so the code only points fileSorter at whichever fragment was found by
        // its tag.
        if(savedInstanceState == null) {
            showFilesFragment(null);
        }
        else {
            FileBrowserFragment browserFragment = null;
            browserFragment = (FileBrowserFragment)getSupportFragmentManager().findFragmentByTag(FileBrowserFragment.TAG);
            if(browserFragment != null) {
                fileSorter = browserFragment;
            }
            else {
                FavoritesFragment favoritesFragment = null;
                favoritesFragment = (FavoritesFragment)getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG);
                if (favoritesFragment != null) {
                    fileSorter = favoritesFragment;
                    showingFiles = false;
                }
            }
            menuVisible = savedInstanceState.getBoolean("menu_visible", true);
            toolbarLoadingVisible = savedInstanceState.getBoolean("toolbar_loading_visible", true);
            currentSection = NavigationDrawerAdapter.DrawerSection.FILES;
            // Maps the int saved from currentSection.getValue() back to a section, overriding the
            // FILES default set on the line above.
            currentSection = NavigationDrawerAdapter.sectionForPosition(savedInstanceState.getInt("previous_selected_menu_item_id"));
            adapter.setSelectedSection(currentSection);
        }

        initThumbnailCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the screen closes whenever the session is no longer valid,
        // including after returning from another activity.
        if (!SessionStore.isSessionValid(getApplicationContext())) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, this.menu);
        applyFontToMenu(this.menu);
        // A hidden group takes precedence; the search item is only hidden on its own when the
        // group is visible but favorites rather than files are showing.
        if(!menuVisible) {
            setMenuGroupVisible(false);
        }
        else if(!showingFiles) {
            setSearchItemVisible(false);
        }
        return true;
    }

    /**
     * Restyles only the top-level items returned by menu.size(); the titles of submenu items are
     * left as they are.
     */
    private void applyFontToMenu(Menu menu) {
        for (int i=0;i<menu.size();i++) {
            applyFontToMenuItem(menu.getItem(i));
        }
    }

    private void applyFontToMenuItem(MenuItem item) {
        // The font asset is loaded again for every item this method is called with.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/gotham-book.ttf");
        SpannableString mNewTitle = new SpannableString(item.getTitle());
        // The span covers the whole title, from 0 to its length, so the entire title is drawn in
        // the loaded font.
        mNewTitle.setSpan(new StyledTypefaceSpan("", font), 0 , mNewTitle.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(mNewTitle);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search, sort and refresh are handled here and report true; any other item is left to the
        // superclass.
        boolean result = true;

        int itemId = item.getItemId();
        if (itemId == R.id.action_search) {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.action_sort) {
            showOrderDialog();
        } else if (itemId == R.id.action_refresh) {
            startFullSync();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a menu with no visible items, such as after settings hid the group, is recorded;
        // restore defaults to visible when the key is absent.
        if(menu != null && !menu.hasVisibleItems()) {
            outState.putBoolean("menu_visible", false);
        }
        outState.putBoolean("toolbar_loading_visible", toolbarLoadingVisible);
        outState.putInt("previous_selected_menu_item_id", currentSection.getValue());
    }

    @Override
    public void initToolbar() {
        // The toolbar's built-in title is disabled because titles are written to a separate text
        // view, which the setTitle overrides also use.
        if(toolbar != null) {
            titleView = findViewById(R.id.navigation_toolbar_title_tv);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
            }
        }
    }

    private void initDrawerList() {
        loadMenuItems();

        // Passes this activity as the context and listener along with menuItems; taps arrive in
        // onDrawerItemSelected.
        adapter = new NavigationDrawerAdapter(this, menuItems);
        recyclerView = findViewById(R.id.navigation_recycler_view);
        if(recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Looks the view up on demand in case a title is set before initToolbar has stored it.
        if (titleView == null) {
            titleView = findViewById(R.id.navigation_toolbar_title_tv);
        }
        titleView.setText(title);

    }

    @Override
    public void setTitle(int titleId) {
        if (titleView == null) {
            titleView = findViewById(R.id.navigation_toolbar_title_tv);
        }
        titleView.setText(getText(titleId));
    }

    /**
     * Replaces whatever is in the content frame with a new browser under its tag, which onCreate
     * relies on to find it after recreation. With null args the browser uses its own defaults.
     */
    private void showFilesFragment(Bundle args) {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();

        FileBrowserFragment fileBrowser = new FileBrowserFragment();
        if (args != null) {
            fileBrowser.setArguments(args);
        }
        fm.replace(R.id.navigation_activity_content_frame, fileBrowser, FileBrowserFragment.TAG);
        fm.commit();
        fileSorter = fileBrowser;
    }

    /**
     * Does nothing when this device is not found. Otherwise the device's name is used as the key
     * for its root folder id, and the browser opens there with the device alias.
     */
    public void showThisDeviceFolder() {
        // Show the root folder of this device
        CloudFile device = DeviceHelper.findThisDevice(getApplicationContext());
        if (device != null) {
            String deviceUUID = device.getName();
            long rootFolderId = FolderManager.getRootFolderId(getApplicationContext(), deviceUUID);
            Bundle args = new Bundle();
            args.putLong("device_root_folder_id", rootFolderId);
            args.putString("device_alias", device.getAlias());
            showFilesFragment(args);
            adapter.setSelectedSection(NavigationDrawerAdapter.DrawerSection.FILES);
            setMenuGroupVisible(true);
        }
    }

    private void showFavoritesFragment() {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();

        FavoritesFragment favoritesFragment = new FavoritesFragment();

        fm.replace(R.id.navigation_activity_content_frame, favoritesFragment, FavoritesFragment.TAG);
        fm.commit();
        fileSorter = favoritesFragment;
    }

    private void startSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Clearing fileSorter first means onSyncFinished no longer notifies any fragment while
     * settings is showing.
     */
    private void showSettingsFragment() {
        fileSorter = null;
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();

        SettingsFragment settingsFragment = new SettingsFragment();

        fm.replace(R.id.navigation_activity_content_frame, settingsFragment, SettingsFragment.TAG);
        fm.commit();
    }

    /**
     * Both visibility helpers depend on menu, which is only set in onCreateOptionsMenu.
     */
    private void setMenuGroupVisible(boolean visible) {
        menu.setGroupVisible(R.id.main_menu_group, visible);
    }

    private void setSearchItemVisible(boolean visible) {
        menu.findItem(R.id.action_search).setVisible(visible);
    }

    @Override
    public void onBackPressed() {

        // An open drawer is closed first. Favorites and settings return to the file browser; any
        // other fragment that implements CompletionCallback is told to complete. The superclass is
        // never called, so back never finishes the activity here.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.navigation_activity_content_frame);
            if (frag instanceof FavoritesFragment || frag instanceof SettingsFragment) {
                setMenuGroupVisible(true);
                currentSection = NavigationDrawerAdapter.DrawerSection.FILES;
                adapter.setSelectedSection(currentSection);
                showFilesFragment(null);
            } else if (frag instanceof CompletionCallback) {
                CompletionCallback callbackFragment = (CompletionCallback) frag;
                callbackFragment.onComplete();
            }
        }
    }

    @Override
    protected void onSyncFinished() {
        // Skipped while settings is showing, since fileSorter is null then.
        if(fileSorter != null) {
            fileSorter.onDismiss();
        }
    }

    @Override
    protected void onFileDeleted() {
        //Nothing to do
    }

    @Override
    protected void onItemRenamed(String newName) {

    }

    @Override
    protected void onPermissionsChanged() {
        // The favorites entry depends on the offline cache permission, so the list is rebuilt. If
        // favorites is showing it is replaced by files, since the permission may have been taken
        // away.
        loadMenuItems();
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.navigation_activity_content_frame);
        if( (frag instanceof FavoritesFragment)) {
            currentSection = NavigationDrawerAdapter.DrawerSection.FILES;
            adapter.setSelectedSection(currentSection);
            showFilesFragment(null);
        }
        else if(adapter != null) {
            adapter.setSelectedSection(currentSection);
        }
    }

    private void loadMenuItems() {
        if(menuItems == null) {
            menuItems =  new ArrayList<ItemInfo>();
        }
        else {
            menuItems.clear();
        }
        // Example: with a valid session but no offline cache permission the list is null, Files,
        // Search, Settings, four entries; with the permission it is five entries.
        boolean showFavorites = SessionStore.isSessionValid(this) && SessionStore.hasOfflineCachePermission(this);
        menuItems.add(null);
        menuItems.add(new ItemInfo(R.string.menu_files, R.drawable.folder, NavigationDrawerAdapter.DrawerSection.FILES));
        if(showFavorites) {
            menuItems.add(new ItemInfo(R.string.menu_favorites, R.drawable.favorite_unmarked, NavigationDrawerAdapter.DrawerSection.FAVORITES));
        }
        menuItems.add(new ItemInfo(R.string.menu_search, R.drawable.search, NavigationDrawerAdapter.DrawerSection.SEARCH));
        menuItems.add(new ItemInfo(R.string.menu_settings, R.drawable.settings, NavigationDrawerAdapter.DrawerSection.SETTINGS));
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Shows the bar only when it is currently INVISIBLE and the toolbar allows loading; hiding
        // is always applied. For example, after settings is chosen, setLoading(true) leaves the
        // bar hidden.
        if(isLoading && progressBar.getVisibility() == View.INVISIBLE && toolbarLoadingVisible) {
            progressBar.setVisibility(View.VISIBLE);
        }
        else if(!isLoading) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDrawerItemSelected(View view) {

        // Each drawer row's view carries its section as its tag.
        NavigationDrawerAdapter.DrawerSection drawerSection = (NavigationDrawerAdapter.DrawerSection)view.getTag();

        switch( drawerSection ) {
            case FILES:
                // Files restores the whole menu group and the search item before the drawer
                // closes, so the toolbar is already updated when the fragment swap happens.
                drawerItemPending = true;
                setMenuGroupVisible(true);
                setSearchItemVisible(true);
                toolbarLoadingVisible = true;
                drawerLayout.closeDrawers();
                pendingSection = drawerSection;
                break;
            case FAVORITES:
                drawerItemPending = true;
                setMenuGroupVisible(true);
                // Favorites keeps the menu group but hides search.
                setSearchItemVisible(false);
                toolbarLoadingVisible = true;
                drawerLayout.closeDrawers();
                pendingSection = drawerSection;
                break;
            case SEARCH:
                // Search leaves the toolbar as it is; the activity is started once the drawer has
                // closed.
                drawerItemPending = true;
                drawerLayout.closeDrawers();
                pendingSection = drawerSection;
                break;
            case SETTINGS:
                drawerItemPending = true;
                // Settings hides the menu group and the progress bar, and blocks later loading
                // indicators until another section is chosen.
                setMenuGroupVisible(false);
                toolbarLoadingVisible = false;
                setLoading(false);
                drawerLayout.closeDrawers();
                pendingSection = drawerSection;
                break;
            default:
                break;
        }
    }
}
