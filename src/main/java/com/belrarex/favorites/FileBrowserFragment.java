/*
 * Browses cloud content on two levels: a root list of devices, and below it folders kept on
 * pathStack as FolderEntry values, with the top entry being the folder shown. Clicks and back
 * navigation go through pushFolder, navigateUp or loadContent, which set currentFolderId and
 * isRoot and start a FolderLoadTask or RootLoadTask. Each task fills the shared items list from
 * FolderManager on a background thread, then updates the adapter, scroll position, empty view and
 * activity title on the main thread. Folder scroll positions live in their FolderEntry, the root's
 * in scrollState, and path, mode, dataset and title survive through the saved-instance bundle.
 */
package com.belrarex.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.belrarex.AppConfig;
import com.belrarex.activity.BelrarexBrowserActivity;
import com.belrarex.activity.NavigationActivity;
import com.belrarex.cache.FolderManager;
import com.belrarex.cache.SessionStore;
import com.belrarex.model.FileItem;
import com.belrarex.model.FolderEntry;
import com.belrarex.model.ItemDetails;
import com.belrarex.service.BelrarexSynchronizer;
import com.belrarex.ui.BitmapCache;
import com.belrarex.ui.FileAdapter;
import com.belrarex.utils.CompletionCallback;
import com.belrarex.utils.DismissListener;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.pandasecurity.clouddrive.R;

import java.util.ArrayList;
import java.util.Stack;

public class FileBrowserFragment extends BaseFragment implements
        FileAdapter.OnItemActionListener, CompletionCallback, DismissListener {

    public static final String TAG = FileBrowserFragment.class.getName();
    /**
     * File clicks and more-options menus are forwarded to the host through this.
     */
    private FileAdapter.OnItemActionListener fileListener;

    private FabListener fabListener;
    private BitmapCache bitmapCacheListener;
    /**
     * FolderEntry values from the first opened folder down to the current one; empty while the
     * root list is shown.
     */
    private Stack pathStack;
    /**
     * 0 stands for the root; the FAB passes this id to the host.
     */
    private long currentFolderId = 0L;
    /**
     * Scroll position of the root list only; folder positions are stored in their FolderEntry.
     */
    private Parcelable scrollState;
    /**
     * Last title shown, reapplied in onResume; null until a load task or a restored bundle sets
     * it.
     */
    private String title;
    private boolean isRoot = true;
    /**
     * When true, both load tasks exclude files and updateFabVisibility never shows the button.
     */
    private boolean showFolders = false;

    /**
     * Last FolderLoadTask started; onFolderClicked checks it so that clicks are ignored while a
     * folder is still loading.
     */
    private FolderLoadTask currentTask;

    private FloatingActionButton fab;

    private ViewFlipper flipper;

    /**
     * Shared with the adapter; each load task replaces it with a new list and passes that list to
     * updateFiles.
     */
    private ArrayList items; // dataset para fileAdapter

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // The host must implement all three interfaces, and each failed cast is rethrown naming
        // the missing one. A context that is not an Activity leaves all three listeners null.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            try {
                // interfaces con la actividad que contiene el fragmento
                fileListener = (FileAdapter.OnItemActionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement onFileListener");
            }

            try {
                fabListener = (FabListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement onFloatingActionButtonListener");
            }

            try {
                bitmapCacheListener = (BitmapCache) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnBitmapCacheListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        // A new stack every time the view is built, refilled from the bundle or from the arguments
        // below.
        pathStack = new Stack<>();

        // se restaura el estado del fragmento
        if (savedInstanceState != null) {
            scrollState = savedInstanceState.getParcelable("root_scroll_state");
            // A bundle without is_root is treated as a folder view, so loadContent then reads the
            // top of the restored path.
            isRoot = savedInstanceState.getBoolean("is_root", false);
            ArrayList<FolderEntry> path = savedInstanceState.getParcelableArrayList("path_info");
            if (path != null) {
                pathStack.addAll(path);
            }
            showFolders = savedInstanceState.getBoolean("mode_show_folders", false);
            // The saved dataset is handed to the adapter below and shown until the new load
            // replaces it.
            items = savedInstanceState.getParcelableArrayList("dataset");
            title = savedInstanceState.getString("title");
        } else {
            items = new ArrayList();

            Bundle args = getArguments();
            if (args != null) {
                showFolders = args.getBoolean("mode_show_folders", false);
                long rootFolderId = args.getLong("device_root_folder_id", 0L);
                String deviceName = args.getString("device_alias");
                // A folder id of 0, which is also the default when the argument is missing, starts
                // at the root. Any other id pushes and opens that device folder directly.
                if (rootFolderId != 0)
                    pushFolder(new FolderEntry(rootFolderId, deviceName, null));
            }
        }
        // update "items" list
        loadContent();

        // The load above has already started, but its onPostExecute runs on the main thread after
        // this method returns, so the adapter, layout manager and flipper set up below exist by
        // then.
        View view = inflater.inflate(R.layout.browser_fragment, parent, false);

        flipper = view.findViewById(R.id.vf); // flipper de "lista vacia"

        recyclerView = view.findViewById(R.id.list_recycler_recycler_view); // lista

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // adapter de la clase superior BaseFragment
        adapter = new FileAdapter(getContext(), items);
        adapter.setListener(this); // este fragmento recibe los eventos del adapter

        // Thumbnails for list rows are requested from the host's BitmapCache.
        adapter.setThumbnailProvider(bitmapCacheListener);
        recyclerView.setAdapter(adapter);

        // desactivar el reparto de eventos táctiles entre hijos
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            recyclerView.setMotionEventSplittingEnabled(false);

        // getDimension returns pixels as a float; the value is truncated to int for the bottom
        // spacing.
        final float bottomOffset = getResources().getDimension(R.dimen.bottom_offset_dp);
        FileAdapter.BottomSpacingDecoration bottomSpacingDecoration =
                new FileAdapter.BottomSpacingDecoration((int) bottomOffset);
        recyclerView.addItemDecoration(bottomSpacingDecoration);

        // slider scroll
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The fast scroller is attached only on the same API levels that disable event
            // splitting above.
            FastScroller fastScroller = view.findViewById(R.id.list_recycler__fast_scroller);
            fastScroller.setRecyclerView(recyclerView);
        }
        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the root the stack is empty, so the app name is passed as the folder name
                // together with id 0.
                String currFolderName = pathStack.empty() ? getString(R.string.app_name) : ((FolderEntry) pathStack.peek()).getName();
                fabListener.onFabClick(currentFolderId, currFolderName); // pasa el ID y el nombre de la carpeta actual
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        getActivity().setTitle(title);
        // Reloads on every resume so that changes made while the fragment was hidden are shown.
        loadContent();
        updateFabVisibility();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Root scroll state and path are saved only while a folder is open; at the root neither
        // key is written, so a restore there starts with a null scrollState.
        if (!pathStack.empty()) {
            outState.putParcelable("root_scroll_state", scrollState);
            ArrayList<FolderEntry> path = new ArrayList<>(pathStack);
            outState.putParcelableArrayList("path_info", path);
        }
        outState.putBoolean("is_root", isRoot);
        outState.putBoolean("mode_show_folders", showFolders);
        outState.putParcelableArrayList("dataset", items);
        outState.putString("title", title);
    }

    /**
     * FileAdapter callbacks (click events received from adapter)
     */
    @Override
    public void onDeviceClicked(FileItem device) {
        // At the root the stack is empty and nothing is saved here; pushFolder below stores the
        // root's position in scrollState instead, because isRoot is still true.
        saveScrollState(layoutManager.onSaveInstanceState()); // guarda el scroll de la carpeta actual
        // Each device or folder click asks the sync service, through the context saved in
        // onAttach, for a metadata-only sync.
        startSync();
        // The id pushed is the device's Belrarex-Root folder, not the device id, and that folder is
        // what loadFolder lists.
        long id = FolderManager.getRootDirectoryId(getContext(), device.getId(), BelrarexBrowserActivity.sortOrder);
        String name = device.getName();
        pushFolder(new FolderEntry(id, name, null));
    }

    @Override
    public void onFolderClicked(FileItem folder) {
        startSync();
        saveScrollState(layoutManager.onSaveInstanceState());

        // A click is ignored while the last folder load is pending or running; a running
        // RootLoadTask is not tracked and does not block it.
        if ((currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED))
            pushFolder(new FolderEntry(folder.getId(), folder.getName(), null));
    }

    @Override
    public void onFileClicked(FileItem file) {
        fileListener.onFileClicked(file);
    }

    @Override
    public void onFolderMoreOptions(FileItem folder) {
        // actividad principal
        fileListener.onFolderMoreOptions(folder);
    }

    @Override
    public void onFileMoreOptions(FileItem file) {
        fileListener.onFileMoreOptions(file);
    }

    /**
     * Callback events de la actividad principal
     */
    @Override
    public void onComplete() {
        // Back from a folder pops one level; back at the root closes the activity.
        if (!pathStack.empty()) {
            navigateUp();
        } else {
            getActivity().finish(); // navegación ATRAS
        }
    }

    @Override
    public void onDismiss() {
        // The dismissal can arrive after the fragment has been detached, when there is no context
        // to load with.
        if(isAdded()){
            loadContent();
            updateFabVisibility();
        }
    }

    public long getCurrentFolderId(){
        return this.currentFolderId;
    }


    /**
     * Carga raíz si estamos "at top" o subcarpeta si no.
     */
    private void loadContent() {
        if (isRoot) {
            // Before a root reload, the current list position is taken as the root's scroll, so
            // the reload keeps it.
            if (layoutManager != null)
                scrollState = layoutManager.onSaveInstanceState();
            loadRoot();
        } else {
            FolderEntry folderEntry = (FolderEntry) pathStack.peek();
            // A folder with no stored position reuses the current list position; otherwise its own
            // saved position is restored.
            if (layoutManager != null && folderEntry.getScrollState() == null)
                loadFolder(folderEntry.getId(), folderEntry.getName(),
                        layoutManager.onSaveInstanceState());
            else
                loadFolder(folderEntry.getId(), folderEntry.getName(),
                        folderEntry.getScrollState());
        }
    }

    private void loadFolder(long folderId, String folderName, Parcelable scrollState) {
        currentFolderId = folderId;
        // Set before the task runs, so loadContent and the FAB already see the new folder while it
        // loads.
        isRoot = false;
        // load content at a child (folder)
        currentTask = new FolderLoadTask(showFolders, currentFolderId, folderName,
                scrollState);
        currentTask.execute();
    }

    private void loadRoot() {
        // The root is id 0, which the FAB reports to the host.
        currentFolderId = 0;
        isRoot = true;
        // RootLoadTask takes an include-files flag, hence the negation here. FolderLoadTask takes
        // showFolders and negates it itself.
        new RootLoadTask(!showFolders).execute();
    }

    private void navigateUp() {
        // pop throws EmptyStackException on an empty stack; onComplete calls this only when the
        // stack holds an entry.
        pathStack.pop();
        if (!pathStack.empty()) {
            FolderEntry folderEntry = (FolderEntry) pathStack.peek();
            // Restores the position that the click handlers saved into the parent entry before the
            // child was opened.
            loadFolder(folderEntry.getId(), folderEntry.getName(),
                    folderEntry.getScrollState());
        } else {
            // The root list gets back the position kept in scrollState by RootLoadTask.
            loadRoot();
        }
    }

    private void pushFolder(FolderEntry newFolder) {
        // Save scroll state
        if (isRoot && layoutManager != null)
            scrollState = layoutManager.onSaveInstanceState();
        // Push new entry
        pathStack.push(newFolder);
        // A newly created entry has no scroll state yet, so the task scrolls the list to the top.
        loadFolder(newFolder.getId(), newFolder.getName(), newFolder.getScrollState());
    }

    private void saveScrollState(Parcelable scrollState) { // guarda el scroll en la carpeta superior de la pila
        if (!pathStack.empty())
            ((FolderEntry) pathStack.peek()).setScrollState(scrollState);
    }

    /**
     * Muestra u oculta el botón flotante según SessionStore y el modo de carpetas
     */
    private void updateFabVisibility() {
        // Hides the button whenever write permission is missing; shows it only with permission
        // outside folder mode. With permission in folder mode, a button already visible is left as
        // it is.
        boolean hasPermission = SessionStore.hasWritePermission(getContext());
        if (!hasPermission && fab != null && fab.isShown()) {
            fab.hide();
        } else if ((hasPermission && fab != null && !fab.isShown()) && !showFolders) {
            fab.show();
        }
    }

    private void startSync() {
        Intent syncServiceIntent = new Intent(context, BelrarexSynchronizer.class);
        syncServiceIntent.putExtra("metadata_only", true);
        context.startService(syncServiceIntent);
    }


    /**
     * AsyncTask para subfolders
     */
    public class FolderLoadTask extends AsyncTask<Void, Void, Void> {

        boolean includeFiles = true;
        long folderId;
        String folderName;
        Parcelable scrollState;

        /**
         * The flag is stored negated because FolderManager takes an include-files flag.
         */
        FolderLoadTask(boolean showFolders, long id, String name, Parcelable scrollState) {
            // Folder mode shows folders only: showFolders true gives includeFiles false.
            this.includeFiles = !showFolders;
            this.folderId = id;
            this.folderName = name;
            this.scrollState = scrollState;
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            // Runs off the main thread and replaces items with the listing for the single folder
            // id, which is then passed to markSharedFolders.
            items = (ArrayList) FolderManager.getFolders(getContext(),
                    new long[]{folderId},
                    BelrarexBrowserActivity.sortOrder,
                    includeFiles);
            FolderManager.markSharedFolders(getContext(), items);
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Each view step is guarded because the adapter and layout manager may not exist when
            // the task finishes.
            if (adapter != null)
                adapter.updateFiles(items);
            if (layoutManager != null) {
                // A saved position is restored; a folder opened for the first time starts at the
                // top.
                if (scrollState != null)
                    layoutManager.onRestoreInstanceState(scrollState);
                else
                    layoutManager.scrollToPosition(0);
            }
            // Child 1 of the flipper is shown when the folder has no items, child 0 otherwise.
            if (flipper != null && adapter != null && adapter.getItemCount() == 0)
                flipper.setDisplayedChild(1);
            else if (flipper != null)
                flipper.setDisplayedChild(0);

            Activity activity = getActivity();
            if (activity != null) { // cambiar barra de titulo superior (información que hay en ella)
                activity.setTitle(folderName);

                // The title field changes only while attached, so onResume reapplies the last
                // title actually shown.
                title = folderName;
            }
        }
    }

    /**
     * AsyncTask for root loading
     */
    public class RootLoadTask extends AsyncTask<Void, Void, Void> { // "at the top of the folders"

        boolean includeFiles = true;

        RootLoadTask(boolean includeFiles) {
            this.includeFiles = includeFiles;
        }

        @Override
        protected void onPreExecute() {
            Activity activity = getActivity();
            // The loading state is cleared in onPostExecute only if the activity is still attached
            // then.
            if (activity != null && activity instanceof NavigationActivity)
                ((NavigationActivity) activity).setLoading(true);
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            // Lists the device folders, with files only when includeFiles is true, and passes the
            // list to markSharedFolders.
            items = (ArrayList) FolderManager.getDeviceFolders(getContext(), includeFiles, BelrarexBrowserActivity.sortOrder);
            FolderManager.markSharedFolders(getContext(), items);
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            if (adapter != null)
                adapter.updateFiles(items);
            // The root always shows child 0, even when no devices come back.
            if (flipper != null)
                flipper.setDisplayedChild(0);

            // With no kept root position, the list stays where the adapter update left it.
            if (layoutManager != null && scrollState != null) {
                layoutManager.onRestoreInstanceState(scrollState);
            }

            Activity activity = getActivity(); // Cambiar el título
            if (activity != null) {
                String subdomain = "";
                ItemDetails account = SessionStore.getAccount(getContext());
                if (account != null)
                    subdomain = account.getSubdomain();

                // A non-empty subdomain on a non-generic build gives a title from formatRootTitle;
                // a null or empty one, or a generic build, uses the txt_root resource.
                if (subdomain != null && !subdomain.equalsIgnoreCase("") && !AppConfig.isGenericBuild) {
                    title = formatRootTitle(subdomain);
                    activity.setTitle(title);
                } else {
                    activity.setTitle(R.string.txt_root);
                    title = getString(R.string.txt_root);
                }
                if(activity instanceof NavigationActivity){
                    ((NavigationActivity) activity).setLoading(false);
                }
            }
        }
    }

    /* Método auxiliar que da formato al título */
    private String formatRootTitle(String subdomain){
        String rootTitle = new String();
        // One particular subdomain maps to a fixed title instead of its own name.
        if(subdomain.equalsIgnoreCase("applus")){
            rootTitle = "Tenantdrive";
        } else {
            // Capitalizes only the first character: acme gives Acme. substring(0,1) needs a
            // non-empty string, which the caller checks before calling.
            rootTitle = subdomain.substring(0,1).toUpperCase() + subdomain.substring(1);
        }
        return rootTitle;
    }

    /**
     * Interfaz entre la actividad contenedora y el fragmento
     */
    public interface FabListener {
        /**
         * Implemented by the host; receives the shown folder's id, 0 at the root, and its name.
         */
        void onFabClick(long folderId, String folderName);
    }
}
