/*
 * Keeps a RecyclerView of files in step with thumbnail downloads that are announced over local
 * broadcasts. The receiver is created once in onCreate, registered in onResume and unregistered in
 * onPause, so thumbnail updates only arrive while the fragment is resumed; the same two callbacks
 * flip the adapter's stopped flag. On a finished broadcast, updateThumbnail checks the row is on
 * screen and still shows the same file id, reloads the entry from the file cache and asks the
 * adapter to queue its thumbnail. Subclasses must set adapter before onResume runs, and
 * recyclerView and layoutManager before thumbnails can refresh.
 */
package com.belrarex.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.belrarex.cache.FileCacheManager;
import com.belrarex.model.FileInfo;
import com.belrarex.ui.FileAdapter;
import com.belrarex.ui.FileAdapter.FileViewHolder;

public class BaseFragment extends Fragment {

    public static final String TAG = BaseFragment.class.getName();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected FileAdapter adapter;
    private ThumbnailReceiver thumbnailReceiver;
    /**
     * Shared with subclasses; FavoritesFragment assigns the attached context here in onAttach, and
     * the broadcast registration and cache lookup below use it.
     */
    Context context = getContext();

    public class ThumbnailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("thumbnail_downloader_finished".equals(intent
                    .getAction())) {
                // A missing position arrives as -1 and is dropped; layoutManager is checked
                // because it only exists once a subclass has built its view.
                long fileID = intent.getLongExtra("file_id", 0L);
                int position = intent.getIntExtra("thumbnailposition", -1);
                if (position != -1 && layoutManager != null) {
                    updateThumbnail(fileID, position);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thumbnailReceiver = new ThumbnailReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("thumbnail_downloader_finished");
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(thumbnailReceiver, intentFilter);
        adapter.stopped = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(thumbnailReceiver);
        adapter.stopped = true;
    }

    /**
     * Only rows inside the visible range are refreshed: with rows 3 to 9 on screen, position 12 is
     * ignored, while position 5 goes on to the holder check.
     */
    public void updateThumbnail(long fileID, int position) {
        if (position <= layoutManager.findLastVisibleItemPosition()
                && position >= layoutManager.findFirstVisibleItemPosition()) {
            // The item is visible so refresh it
            if (recyclerView == null){
                return;
            }
            FileViewHolder holder = (FileViewHolder) recyclerView
                    .findViewHolderForAdapterPosition(position);
            if (holder != null) {
                // A recycled holder may now show another file, so the thumbnail is queued only
                // when the holder's id still matches the broadcast file id.
                if (holder.itemId == fileID) {
                    FileInfo entry = FileCacheManager.getFileById(context, fileID);
                    if (entry != null) {
                        adapter.queueThumbnail(holder.iconView, entry, position);
                    }
                }
            }
        }
    }

    public FileAdapter getAdapter() {
        return adapter;
    }
}
