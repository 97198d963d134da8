/*
 * Shows the cached favorite files in a list, swapping to an empty view through a ViewFlipper when
 * there are none. The host activity supplies click handling and the bitmap cache; file and
 * more-options clicks are forwarded to it, while device and folder callbacks do nothing. Favorites
 * are reloaded by a background task from the file cache in onCreateView, on every resume and when
 * a dialog reports dismissal, and each load replaces the shared items list and pushes it into the
 * adapter. Creating the view also starts the synchronizer service in metadata-only mode.
 */
package com.belrarex.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.belrarex.activity.NavigationActivity;
import com.belrarex.cache.FileCacheManager;
import com.belrarex.model.FileItem;
import com.belrarex.service.BelrarexSynchronizer;
import com.belrarex.ui.BitmapCache;
import com.belrarex.ui.FileAdapter;
import com.belrarex.ui.FileAdapter.BottomSpacingDecoration;
import com.belrarex.ui.FileAdapter.OnItemActionListener;
import com.belrarex.utils.DismissListener;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.pandasecurity.clouddrive.R;

import java.util.ArrayList;

public class FavoritesFragment extends BaseFragment implements OnItemActionListener, DismissListener {

    public static final String TAG = FavoritesFragment.class.getName();

    private BitmapCache bitmapCache;
    private static ArrayList items;
    private OnItemActionListener listener;
    private ViewFlipper flipper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fills BaseFragment's context field, which its broadcast registration and thumbnail
        // lookup rely on.
        this.context = context;
        // The host activity must implement both OnItemActionListener and BitmapCache; otherwise
        // attaching fails with a ClassCastException naming the missing interface.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (OnItemActionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement onFileListener");
            }
            try {
                bitmapCache = (BitmapCache) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnBitmapCacheListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The load task is started before the views below exist; its result is applied in
        // onPostExecute on the main thread.
        loadFavorites();
        FragmentActivity activity = getActivity();
        // The host is cast to NavigationActivity to set the title, so it must be one.
        if (activity != null) {
            ((NavigationActivity) activity).setTitle(getString(R.string.avt_favorites));
        }
        View result = inflater.inflate(R.layout.favorite_fragment, container, false);
        flipper = result.findViewById(R.id.vf);
        recyclerView = result
                .findViewById(R.id.list_recycler_recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The saved list only fills the first frame; the load task replaces items with fresh cache
        // contents.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList("dataset");
        } else {
            items = new ArrayList();
        }
        adapter = new FileAdapter(getContext(), items);
        // Favorites mode plus this fragment as listener routes row clicks to the handlers below,
        // which forward only file clicks and file options to the activity.
        adapter.favoritesMode = true;
        adapter.setListener(this);
        adapter.setThumbnailProvider(bitmapCache);
        recyclerView.setAdapter(adapter);
        // Fast scroller
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            FastScroller fastScroller = result
                    .findViewById(R.id.list_recycler__fast_scroller);
            fastScroller.setRecyclerView(recyclerView);
        }
        // getDimension returns pixels as a float and the cast truncates, so 56.7 becomes 56 pixels
        // of bottom spacing.
        float scale = getResources().getDimension(R.dimen.bottom_offset_dp);
        BottomSpacingDecoration decoration = new BottomSpacingDecoration((int) scale);
        recyclerView.addItemDecoration(decoration);
        startMetadataSync();
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume so favorites changed elsewhere show up on return.
        loadFavorites();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("dataset", items);
    }

    @Override
    public void onDeviceClicked(FileItem fileEntry) {
    }

    @Override
    public void onFolderClicked(FileItem fileEntry) {
    }

    @Override
    public void onFileClicked(FileItem fileEntry) {
        listener.onFileClicked(fileEntry);
    }

    @Override
    public void onFolderMoreOptions(FileItem folderEntry) {
    }

    @Override
    public void onFileMoreOptions(FileItem fileEntry) {
        listener.onFileMoreOptions(fileEntry);
    }

    /**
     * Dialogs may finish after the fragment has left its activity, so reloading is skipped unless
     * it is still added.
     */
    @Override
    public void onDismiss() {
        if (isAdded()) {
            loadFavorites();
        }
    }

    private void loadFavorites() {
        new LoadFavoritesTask().execute();
    }

    /**
     * Runs the cache read off the main thread and toggles the activity's loading indicator around
     * it.
     */
    public class LoadFavoritesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            NavigationActivity activity = (NavigationActivity) getActivity();
            if (activity != null) {
                activity.setLoading(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Replaces the static items list wholesale with the cache's current entries.
            items = (ArrayList) FileCacheManager.getFileEntries(getContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Both branches push the list into the adapter; child 1 of the flipper is the empty
            // view and child 0 the list.
            if (items.isEmpty()) {
                adapter.updateFiles(items);
                flipper.setDisplayedChild(1);
            } else {
                adapter.updateFiles(items);
                flipper.setDisplayedChild(0);
            }
            NavigationActivity activity = (NavigationActivity) getActivity();
            if (activity != null) {
                activity.setLoading(false);
            }
        }
    }

    /**
     * The metadata_only extra asks the synchronizer service to refresh metadata rather than run a
     * full sync.
     */
    private void startMetadataSync() {
        Intent syncIntent = new Intent(getContext(), BelrarexSynchronizer.class);
        syncIntent.putExtra("metadata_only", true);
        getContext().startService(syncIntent);
    }
}
