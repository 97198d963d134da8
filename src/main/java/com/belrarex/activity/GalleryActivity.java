/*
 * Shows a full-screen pager of files, one fragment page per file id string, with a top and a
 * bottom toolbar over it. The id list comes from the launching intent or from saved state, and the
 * same list object feeds the adapter, page deletion and onSaveInstanceState. File details are
 * looked up through FileCacheManager each time a title or menu needs them. Previews are queued for
 * the opened file and for the pages next to the selected one. A tap on the photo fades both
 * toolbars in or out together. initToolbar must run before any title or visibility call, because
 * it looks up the title views those calls use.
 */
package com.belrarex.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belrarex.cache.FileCacheManager;
import com.belrarex.cache.SessionStore;
import com.belrarex.favorites.GalleryPageFragment;
import com.belrarex.model.FileInfo;
import com.belrarex.ui.HackyViewPager;
import com.belrarex.utils.MyTextView;
import com.pandasecurity.clouddrive.R;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.util.ArrayList;

/**
 * Receives PhotoView taps through onViewTap, which toggles the toolbars.
 */
public class GalleryActivity extends BelrarexBrowserActivity implements PhotoViewAttacher.OnViewTapListener {
    public static String TAG = GalleryActivity.class.getName();
    /**
     * Holds the activity itself, passed to FileCacheManager lookups.
     */
    private Context context = this;
    private ActionBar actionBar;
    private Toolbar topToolbar, bottomToolbar;
    private GalleryPagerAdapter pagerAdapter;
    private HackyViewPager viewPager;
    /**
     * Last page whose titles were written; onPageScrollStateChanged compares against it so titles
     * are rewritten only when the page really changed.
     */
    private int currentPage = 0;
    private MyTextView topTitle, bottomTitle;
    /**
     * Set only from the launch extras, with 0 meaning no file to open. After recreation it stays
     * 0, so the jump and the preview queueing in onCreate are skipped.
     */
    private long fileId;

    /**
     * Each entry is a file id string. Pages parse it with Long.valueOf, so non-numeric entries
     * throw NumberFormatException.
     */
    public static class GalleryPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Raw list of String ids. It is shared with the activity, so removeAt changes what
         * onSaveInstanceState stores.
         */
        private ArrayList fileIds;

        public GalleryPagerAdapter(FragmentManager manager, ArrayList fileIds) {
            super(manager);
            this.fileIds = fileIds;
        }

        // page count
        @Override
        public int getCount() {
            return fileIds.size();
        }

        // fragment shown for a page
        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment from the parsed id; the state adapter keeps and
            // restores fragments itself.
            return GalleryPageFragment.newInstance(Long.valueOf(getFileId(position)));
        }

        public String getFileId(int position) {
            return (String) fileIds.get(position);
        }

        // pages are recreated whenever the list changes
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop every existing page, so pages after a
            // removed one are rebuilt for their new ids.
            return POSITION_NONE;
        }

        /**
         * Removes from the same list the activity saves through getFileIds(), so the removal also
         * survives recreation.
         */
        public void removeAt(int position) {
            fileIds.remove(position);
            notifyDataSetChanged();
        }

        public ArrayList getFileIds() {
            return fileIds;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);
        // Hides the status bar so the photo uses the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ArrayList fileIds = null;
        // Both toolbars are found before initToolbar and setToolbarVisibility, which dereference
        // them.
        topToolbar = findViewById(R.id.gallery_top_toolbar);
        bottomToolbar = findViewById(R.id.gallery_bottom_toolbar);
        initToolbar();
        // check for outstate
        if (savedInstanceState != null) {
            // Restores the state written by onSaveInstanceState; a missing key falls back to
            // showing the toolbars.
            setToolbarVisibility(savedInstanceState.getInt("toolbar_visibility", Toolbar.VISIBLE));
            fileIds = savedInstanceState.getStringArrayList("file_list");
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                fileIds = extras.getStringArrayList("file_list");
                fileId = extras.getLong("file_id", 0);
            }
        }
        pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager(), fileIds);
        viewPager = findViewById(R.id.viewPager);
        if(viewPager != null) {
            viewPager.setAdapter(pagerAdapter);

            // The opened file's preview is queued with true, while neighbour previews pass false.
            if (fileId != 0) {
                FileInfo finfo = FileCacheManager.getFileById(context, fileId);
                if(!FileCacheManager.hasMediumThumbnail(getApplicationContext(), finfo)) {
                    FileCacheManager.queuePreviewDownload(getApplicationContext(), finfo, true);
                }

                // indexOfFile matches the id's decimal string, so id 42 finds the entry "42"; an
                // id that is not in the list gives -1.
                int fileIndex = indexOfFile(fileId, fileIds);
                queueNeighbourPreviews(fileIndex);
                viewPager.setCurrentItem(fileIndex, true);
            }
            // Previews follow the selected page, while titles are rewritten from scroll-state
            // changes once the current item differs from currentPage.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int index, float position, int offset) {

                }

                @Override
                public void onPageSelected(int index) {
                    int page = viewPager.getCurrentItem();
                    queueNeighbourPreviews(page);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if(viewPager.getCurrentItem() != currentPage) {
                        currentPage = viewPager.getCurrentItem();
                        updateTitles();
                    }
                }
            });
        }
        // Runs after the adapter and listener are in place.
        initThumbnailCache();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu appears only when at least one of the four permissions checked by
        // hasSharingOptions is granted.
        if(hasSharingOptions())
            getMenuInflater().inflate(R.menu.menu_gallery_activity, menu);
        return true;
    }

    @Override
    protected void onSyncFinished() {

    }

    @Override
    protected void onFileDeleted() {
        // With one page left the activity closes instead of showing an empty pager; otherwise the
        // current page is removed and the titles are rewritten for the page that takes its place.
        if(pagerAdapter.getCount() > 1) {
            int pageIndex = viewPager.getCurrentItem();
            pagerAdapter.removeAt(pageIndex);
            updateTitles();
        } else {
            finish();
        }
    }

    @Override
    protected void onItemRenamed(String newName) {
        if(topTitle != null)
            topTitle.setText(newName);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not end this method, so updateTitles still runs.
        if(!SessionStore.isSessionValid(getApplicationContext())) {
            finish();
        }

        updateTitles();
    }

    /**
     * Reads the current page's file for the top title and formats a 1-based position with the
     * total count; page index 0 of 5 passes 1 and 5 to the format string.
     */
    private void updateTitles() {
        FileInfo finfo = getFileAt(viewPager.getCurrentItem());
        topTitle.setText(finfo.getName());

        String amountInfo = String.format(getString(R.string.gallery_amount_info),
                viewPager.getCurrentItem() + 1, pagerAdapter.getCount());
        bottomTitle.setText(amountInfo);
    }

    /**
     * Any value other than VISIBLE, GONE included, maps to INVISIBLE, keeping the toolbars' layout
     * space.
     */
    private void setToolbarVisibility(int visibility) {
        if(visibility == Toolbar.VISIBLE) {
            topToolbar.setVisibility(Toolbar.VISIBLE);
            bottomToolbar.setVisibility(Toolbar.VISIBLE);
        } else {
            topToolbar.setVisibility(Toolbar.INVISIBLE);
            bottomToolbar.setVisibility(Toolbar.INVISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        // Only the top toolbar's state is saved, because both toolbars are always set together.
        savedInstance.putInt("toolbar_visibility", topToolbar.getVisibility());
        savedInstance.putStringArrayList("file_list", pagerAdapter.getFileIds());
    }

    public int indexOfFile(long fileId, ArrayList fileIds) {
        // Compares String forms, since the list holds ids as strings.
        return fileIds.indexOf(String.valueOf(fileId));
    }

    /**
     * Queues at most one page on each side of startIndex, because each loop is also bounded by
     * startIndex ± 1. With 5 pages, index 3 queues 2 and 4, index 0 queues only 1, and index 4
     * queues only 3. Only files without a medium thumbnail are queued.
     */
    private void queueNeighbourPreviews(int startIndex) {
        int previousIndex = startIndex - 1;
        for (int index = previousIndex; index >= 0 && index >= startIndex - 1; index--) {
            String id = pagerAdapter.getFileId(index);
            FileInfo finfo = FileCacheManager.getFileById(context, Long.valueOf(id));
            if(!FileCacheManager.hasMediumThumbnail(getApplicationContext(), finfo))
                FileCacheManager.queuePreviewDownload(getApplicationContext(), finfo, false);
        }

        int nextIndex = startIndex + 1;
        for (int index = nextIndex; index < pagerAdapter.getCount() && index <= startIndex + 1; index++) {
            String id = pagerAdapter.getFileId(index);
            FileInfo finfo = FileCacheManager.getFileById(context, Long.valueOf(id));
            if(!FileCacheManager.hasMediumThumbnail(getApplicationContext(), finfo))
                FileCacheManager.queuePreviewDownload(getApplicationContext(), finfo, false);
        }
    }

    @Override
    protected void initToolbar() {
        // The title views are looked up only when the top toolbar exists; updateTitles relies on
        // them being set.
        if (topToolbar != null) {// empty layout check
            topTitle = findViewById(R.id.gallery_top_toolbar_title_tv);
            bottomTitle = findViewById(R.id.gallery_bottom_toolbar_title_tv);
            setSupportActionBar(topToolbar);
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Opens the item menu for the file on the current page, with TAG identifying this screen.
        if (itemId == R.id.action_options_gallery) {
            FileInfo finfo = getFileAt(viewPager.getCurrentItem());
            showItemMenu(finfo, TAG);
        } else if (itemId == android.R.id.home) {
            finish();
        } else {
            // Unhandled items go to the superclass; handled ones return true below.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Parses the page's id string and fetches that file's details from the cache.
     */
    private FileInfo getFileAt(int position) {
        String id = pagerAdapter.getFileId(position);
        return FileCacheManager.getFileById(context, Long.valueOf(id));
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        toggleToolbars();
    }

    public void toggleToolbars() {
        if(topToolbar.getVisibility() == Toolbar.VISIBLE) {
            // A single animation instance drives both toolbars, and visibility is set right after
            // it starts, so the fade runs on views already marked with their final state.
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            topToolbar.startAnimation(anim);
            bottomToolbar.startAnimation(anim);
            topToolbar.setVisibility(Toolbar.INVISIBLE);
            bottomToolbar.setVisibility(Toolbar.INVISIBLE);
        } else {
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            topToolbar.startAnimation(anim);
            bottomToolbar.startAnimation(anim);
            topToolbar.setVisibility(Toolbar.VISIBLE);
            bottomToolbar.setVisibility(Toolbar.VISIBLE);
        }
    }

    private boolean hasSharingOptions() {
        boolean canPrint = SessionStore.hasPrintPermission(this);
        boolean canDelete = SessionStore.hasWritePermission(this);
        boolean canCache = SessionStore.hasOfflineCachePermission(this);
        boolean canShare = SessionStore.hasShareFilePermission(this);
        // True when any one of the four permissions is granted.
        return canPrint || canDelete || canCache || canShare;
    }
}
