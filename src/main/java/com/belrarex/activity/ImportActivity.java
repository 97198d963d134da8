/*
 * Lets the user choose a destination folder for files handed over as a list of ImportedFile
 * entries, then uploads them there. The list comes from the intent on first start and from saved
 * state after recreation. An ImportFragment is added once; its browsing child reports itself
 * through onChildFragmentReady, which supplies the current folder, the back handling and the sort
 * dismissal. Leaving the activity in any way finishes it, and onDestroy then deletes temporary
 * copies unless an upload was started.
 */
package com.belrarex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.belrarex.favorites.FileBrowserFragment;
import com.belrarex.favorites.ImportFragment;
import com.belrarex.cache.FileCacheManager;
import com.belrarex.cache.SessionStore;
import com.belrarex.utils.CompletionCallback;
import com.belrarex.utils.DismissListener;
import com.belrarex.utils.ImportedFile;
import com.belrarex.utils.MyTextView;
import com.belrarex.utils.ToastUtils;
import com.pandasecurity.clouddrive.R;

import java.io.File;
import java.util.ArrayList;

public class ImportActivity extends BelrarexBrowserActivity implements ImportFragment.ChildFragmentListener, ImportFragment.ImportActionListener {
    private Toolbar toolbar;
    private MyTextView titleView;
    /**
     * Raw list of ImportedFile entries; onDestroy and onUploadClicked cast each element.
     */
    private ArrayList pathList;
    // selection callback
    private CompletionCallback selectionCallback;
    // current browser fragment
    private FileBrowserFragment browserFragment;
    // delete the imported temporary files on destroy
    private boolean deleteTempFiles = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_activity);
        if(savedInstanceState != null) {
            pathList = savedInstanceState.getParcelableArrayList("path_list");
        } else {
            Intent intent = getIntent();
            pathList = intent.getParcelableArrayListExtra("path_list");
        }
        toolbar = findViewById(R.id.import_activity_toolbar);
        initToolbar();
        // The fragment manager restores an added ImportFragment after recreation, so the tag check
        // prevents a second copy.
        if(getSupportFragmentManager().findFragmentByTag(ImportFragment.TAG) == null) {
            ImportFragment fragment = new ImportFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.import_activity_frame_layout, fragment, ImportFragment.TAG);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelableArrayList("path_list", pathList);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onSyncFinished() {
        // fileSorter stays null until a child fragment implementing both interfaces has
        // registered.
        if(this.fileSorter != null) {
            this.fileSorter.onDismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!SessionStore.isSessionValid(getApplicationContext())) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause ends the import; onDestroy then decides whether the temporary files are
        // deleted.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(deleteTempFiles) {
            for(Object entryObject: pathList) {
                ImportedFile entry = (ImportedFile) entryObject;
                // Only entries marked temporary are removed; other paths are left on disk, and the
                // result of delete is ignored.
                if (entry != null && entry.isTemporary()) {
                    new File(entry.getPath()).delete();
                }
            }
        }
    }

    @Override
    protected void initToolbar() {
        if (toolbar != null) {// empty layout check
            this.titleView = findViewById(R.id.import_activity__toolbar_title_tv);
            setSupportActionBar(toolbar);
            ActionBar actionBar = this.getSupportActionBar();
            // The custom title view replaces the action bar title.
            actionBar.setDisplayShowTitleEnabled(false);
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The close icon is shown in place of the default up arrow.
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white);
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Both setTitle overrides write into the custom view found in initToolbar, so they need
        // the toolbar layout to be present.
        this.titleView.setText(title);
    }

    @Override
    public void setTitle(int resId) {
        this.titleView.setText(getText(resId));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Home closes the activity but still falls through to the superclass, whose result
                // is returned.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onFileDeleted() {

    }

    @Override
    protected void onItemRenamed(String newName) {

    }

    @Override
    public void onNewFolderClicked() {
        // browserFragment is set in onChildFragmentReady, so a fragment must be attached before this
        // runs.
        folderId = this.browserFragment.getCurrentFolderId();
        // folderId is set first, so it holds the browsed folder when showCreateFolderDialog runs.
        showCreateFolderDialog();
    }

    @Override
    public void onUploadClicked() {
        // do not delete the temporary files
        this.deleteTempFiles = false;
        // get current location
        folderId = this.browserFragment.getCurrentFolderId();
        // upload the files into the current folder, up to 250MB each
        for(Object entryObject: pathList) {
            ImportedFile entry = (ImportedFile) entryObject;
            if (entry != null) {
                // The limit is 250 × 1024 × 1024 = 262,144,000 bytes; a file of exactly that size
                // is refused.
                if (new File(entry.getPath()).length() < 262144000L) {
                    FileCacheManager.uploadLocalFile(this, getCurrentFolderId(), entry);
                } else {
                    ToastUtils.showToast(this, R.string.error_cannotuploadfilegreaterthan30mb);
                    if (entry.isTemporary())
                        new File(entry.getPath()).delete();
                }
            }
        }
        // deleteTempFiles is already false, so onDestroy keeps the files queued for upload;
        // a temporary copy that was refused is deleted above.
        finish();
    }

    /**
     * The cast means only a FileBrowserFragment may report here. The callbacks are replaced only
     * when the fragment implements both interfaces.
     */
    public void onChildFragmentReady(Fragment fragment) {
        this.browserFragment = (FileBrowserFragment) fragment;
        if(fragment instanceof CompletionCallback && fragment instanceof DismissListener) {
            selectionCallback = (CompletionCallback) fragment;
            fileSorter = (DismissListener) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is forwarded to the child fragment rather than closing the activity;
        // selectionCallback must already be set by onChildFragmentReady.
        selectionCallback.onComplete();
    }
}
