/*
 * Searches the locally cached file entries and lists the matches. A search starts when the input
 * field reports the IME done action: search trims the text and runs a SearchTask, which queries
 * FileCacheManager in the background into the static results list and then hands it to the
 * adapter. The ViewFlipper shows child 0 as the prompt for an empty query, child 1 for results and
 * child 2 when nothing matched. Query and results go into the saved instance state and come back
 * in onCreate, and onResume reruns the current query. A local broadcast receiver, registered only
 * between onResume and onPause, passes finished thumbnail downloads to showThumbnail.
 */
package com.belrarex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrarex.cache.FileCacheManager;
import com.belrarex.model.FileInfo;
import com.belrarex.ui.FileAdapter;
import com.belrarex.utils.AppUtils;
import com.belrarex.utils.FontLoader;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.pandasecurity.clouddrive.R;

import java.util.ArrayList;

public class SearchActivity extends BelrarexBrowserActivity implements FileAdapter
        .OnItemActionListener {

    /**
     * Static and protected, so it is shared by every instance; it is true from onCreate or
     * onResume until onPause.
     */
    protected static boolean isVisible = false;

    private Toolbar toolbar;

    private EditText searchEditText;

    /**
     * The last submitted text; onResume searches it again, and the clear button resets it to
     * empty.
     */
    private String query = "";

    private ImageButton clearButton;

    private ViewFlipper viewFlipper;

    private SearchActivity.ThumbnailReceiver thumbnailReceiver;

    /**
     * Static, so every instance shares one list; SearchTask replaces it wholesale on a background
     * thread before the adapter receives it.
     */
    private static ArrayList<FileInfo> results;

    private LinearLayoutManager layoutManager;

    private RecyclerView resultsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        isVisible = true;
        toolbar = findViewById(R.id.search_tool_bar);
        initToolbar();

        viewFlipper = findViewById(R.id.search_vf);
        // Reassign dataset if app has been killed
        if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState.
            query = savedInstanceState.getString("query");
            results = savedInstanceState.getParcelableArrayList("dataset");
        } else {
            results = new ArrayList<>();
        }

        // searchAdapter is inherited from BelrarexBrowserActivity.
        searchAdapter = new FileAdapter(this, results);
        searchAdapter.setThumbnailProvider(this);
        searchAdapter.searchMode = true;

        // A restored non-empty list is shown at once, before onResume reruns the search.
        if (searchAdapter.getItemCount() > 0) {
            viewFlipper.setDisplayedChild(1);
        }

        resultsView = findViewById(R.id.list_recycler_recycler_view);

        layoutManager = new LinearLayoutManager(SearchActivity.this);

        resultsView.setLayoutManager(layoutManager);

        searchAdapter.setListener(this);
        resultsView.setAdapter(searchAdapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            FastScroller fastScroller = findViewById(R.id
                    .list_recycler__fast_scroller);
            fastScroller.setRecyclerView(resultsView);
        }
        // Created here but registered only in onResume and unregistered in onPause.
        thumbnailReceiver = new SearchActivity.ThumbnailReceiver();

        initThumbnailCache();
    }

    private void search(String query) {
        // Whitespace-only input trims to "", so "  " shows the prompt and refocuses the field
        // instead of searching.
        String finalQuery = query.trim();
        searchEditText.clearFocus();
        if (finalQuery.length() > 0) {
            // Each call starts a fresh task; these tasks are not passed to any tracking.
            new SearchTask().execute(finalQuery);
        } else {
            searchEditText.requestFocus();
            viewFlipper.setDisplayedChild(0);
        }
    }

    public class SearchTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            return loadResults(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onResultsLoaded(result);
        }

        protected Void loadResults(String... args) {

            // The false third argument is passed through unchanged to
            // FileCacheManager.searchEntries.
            results = FileCacheManager.searchEntries(getApplicationContext(), args[0], false);
            return null;
        }

        /**
         * The parameter shadows the static field, which is why the field is qualified with the
         * class name below.
         */
        protected void onResultsLoaded(Void results) {
            // onDestroy nulls the adapter, so a task finishing after destruction skips the update.
            if (searchAdapter != null) {
                searchAdapter.updateFiles(SearchActivity.results);
            }

            // Both branches hide the soft keyboard; they differ only in which child is shown,
            // results or the no-match view.
            if (SearchActivity.results.size() > 0) {
                viewFlipper.setDisplayedChild(1);
                getWindow().setSoftInputMode(WindowManager.LayoutParams
                        .SOFT_INPUT_STATE_HIDDEN);
            } else {
                viewFlipper.setDisplayedChild(2);
                getWindow().setSoftInputMode(WindowManager.LayoutParams
                        .SOFT_INPUT_STATE_HIDDEN);
            }
        }
    }

    @Override
    public void initToolbar() {
        // setSupportActionBar must run before getSupportActionBar, or the latter returns no
        // toolbar-backed action bar.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        searchEditText = findViewById(R.id.search_edit_text);
        FontLoader.applyDefaultFont(searchEditText, getApplicationContext());

        clearButton = findViewById(R.id.search_image_button);
        // The clear button starts hidden; onTextChanged shows it once the field has text.
        if (clearButton != null) {
            clearButton.setVisibility(View.GONE);
        }

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    AppUtils.showSoftKeyboard(SearchActivity.this);
                } else {
                    AppUtils.hideSoftKeyboard(SearchActivity.this);
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Other actions return false so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppUtils.hideSoftKeyboard(SearchActivity.this);
                    searchEditText.clearFocus();
                    query = searchEditText.getText().toString();
                    search(query);
                    handled = true;
                }
                return handled;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Visibility follows the whole text: typing "a" shows the button, and deleting
                // back to "" hides it.
                if (s.toString().equals("")) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting query means the search that onResume reruns shows the prompt; the
                // results list itself is left as it was.
                query = "";
                searchEditText.setText(query);
                searchEditText.requestFocus();
                viewFlipper.setDisplayedChild(0);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Call the super to save the activity state
        super.onSaveInstanceState(outState);

        outState.putString("query", query);
        // The static list is saved so a killed process can restore results without searching
        // again.
        outState.putParcelableArrayList("dataset", results);
    }

    @Override
    protected void onItemRenamed(String newName) {
    }

    @Override
    protected void onSyncFinished() {
    }

    @Override
    protected void onResume() {
        // The receiver is registered here and unregistered in onPause, so thumbnail broadcasts are
        // handled only while the screen is in the foreground; the query is searched again each
        // time the screen resumes.
        isVisible = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("thumbnail_downloader_finished");
        LocalBroadcastManager.getInstance(this).registerReceiver(thumbnailReceiver, filter);
        search(query);
        super.onResume();
    }

    @Override
    public void onPause() {
        AppUtils.hideSoftKeyboard(this);

        // Unregister for broadcast of thumbnail download finished
        LocalBroadcastManager.getInstance(this).unregisterReceiver(thumbnailReceiver);

        isVisible = false;
        super.onPause();
    }

    @Override
    protected void onFileDeleted() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null adapter tells a SearchTask that finishes late to skip its update.
        searchAdapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The up button just closes the search screen.
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    public void showThumbnail(long fileId, int position) {
        // Rows outside the visible range are skipped: with rows 3 to 9 visible, position 12
        // returns at once; with no rows laid out, both bounds are -1, so every position is
        // rejected.
        if ((position > layoutManager.findLastVisibleItemPosition()) || (position < layoutManager
                .findFirstVisibleItemPosition())) {
            return;
        }

        if (resultsView != null) {

            // if file list view is still visible
            FileAdapter.FileViewHolder viewHolder = (FileAdapter.FileViewHolder) resultsView
                    .findViewHolderForAdapterPosition(position);

            // A recycled holder may now show another file, so the thumbnail is queued only if the
            // holder still carries the same file id.
            if ((viewHolder != null) && (viewHolder.itemId == fileId)) {

                // The entry is reloaded from the cache by id; if the file is gone, nothing is
                // queued.
                FileInfo fileInfo = FileCacheManager.getFileById(this, fileId);
                if (fileInfo != null) {
                    searchAdapter.queueThumbnail(viewHolder.iconView, fileInfo, position);
                }
            }
        } else {
            return;
        }
    }

    // Receives notification of thumbnail being downloaded, and
    // thumbnail is diplayed
    public class ThumbnailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("thumbnail_downloader_finished".equals(intent.getAction())) {
                // Missing extras default to 0 for the id and -1 for the position, and a -1
                // position is ignored.
                long fileId = intent.getLongExtra("file_id", 0);
                int position = intent.getIntExtra("thumbnailposition", -1);

                if ((position != -1) && (layoutManager != null)) {
                    showThumbnail(fileId, position);
                }
            }

        }
    }
}
