/*
 * Shows files, folders and devices in a RecyclerView, each row with a name, an optional
 * description and an icon taken from an extension or platform map, a cached bitmap or a fixed
 * drawable. Taps on a row or its more-options button go to an OnItemActionListener. Thumbnails
 * pass through two queues, each served by a background thread: ThumbnailGeneratorThread walks
 * snapshots of the rows in pendingFiles and asks FileCacheManager to generate missing thumbnails,
 * while BitmapLoaderThread decodes thumbnails for the requests that bindItem adds to
 * pendingThumbnails and posts them to the UI thread. Each thread exits once its queue is empty and
 * is started again by updateFiles or queueThumbnail. The public stopped flag ends both threads
 * early and blocks display, and a scroll listener trims pendingThumbnails to the number of visible
 * rows.
 */
package com.belrarex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belrarex.AppConfig;
import com.belrarex.cache.FileCacheManager;
import com.belrarex.cache.SessionStore;
import com.belrarex.model.CloudFile;
import com.belrarex.model.FileInfo;
import com.belrarex.model.FileItem;
import com.belrarex.model.FolderItem;
import com.belrarex.model.ItemDetails;
import com.belrarex.utils.FileUtils;
import com.belrarex.utils.MyTextView;
import com.pandasecurity.clouddrive.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

    private Context context;

    /**
     * Taken from the RecyclerView in onAttachedToRecyclerView. updateVisibleCount and
     * ThumbnailDisplayTask both read it, so those paths need the adapter to be attached first.
     */
    LinearLayoutManager layoutManager;
    /**
     * A Java Thread cannot be started twice, so queueThumbnail puts a new loader here once the
     * previous one has finished.
     */
    Thread loaderThread = null;
    Thread generatorThread = null;
    /**
     * Static, so loadIconMap builds it once and every adapter instance shares it. Keys are the
     * entries of the extension and platform string arrays plus "jpg_thumb", and values are
     * drawable resource ids.
     */
    private static HashMap iconResources= null;
    /**
     * Queue of ThumbnailRequest objects that BitmapLoaderThread takes from the front. It is
     * copy-on-write so the UI thread can add to it, clear it and trim it while the loader reads
     * it.
     */
    public CopyOnWriteArrayList pendingThumbnails = new CopyOnWriteArrayList();
    /**
     * Each entry is a CopyOnWriteArrayList copy of the rows taken when it was queued;
     * ThumbnailGeneratorThread processes the head entry, then removes it.
     */
    public CopyOnWriteArrayList pendingFiles = new CopyOnWriteArrayList(); // lists of files whose thumbnails are to be requested
    /**
     * favoritesMode and searchMode are passed on to the thumbnail service. searchMode also turns
     * rows at position 300 and beyond into a "more items" label.
     */
    public boolean favoritesMode = false;
    public boolean searchMode = false;
    /**
     * Number of rows from the first to the last visible position inclusive; for example, first 3
     * and last 10 give 8.
     */
    private int visibleCount = 0;
    /**
     * Once true, both worker loops stop at their next check and ThumbnailDisplayTask no longer
     * sets images; nothing in this class sets it.
     */
    public boolean stopped = false;

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
    bindFileViewHolder(holder, position);
  }

  @Override
  public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemViewHolder(parent, viewType);
  }

    /**
     * Listener that will do onclick actions.
     */
    public interface OnItemActionListener {

        void onFolderClicked(FileItem folder);
        void onDeviceClicked(FileItem folder);
        void onFileClicked(FileItem file);

        void onFolderMoreOptions(FileItem folder);
        void onFileMoreOptions(FileItem file);
    }

    /**
     * Files to be displayed in this list.
     */
    private List files;

    private OnItemActionListener listener;

    /**
     * Keeps a reference to the given list, so updateFiles later changes the caller's list in
     * place. Both workers start at once. The loader exits right away because pendingThumbnails is
     * still empty, and the generator exits unless a snapshot was queued.
     */
    public FileAdapter(Context context, List files) {
        this.files = files;
        this.context = context;

        // fill queue to retrieve thumbnails
        if (FileCacheManager.isThumbnailSyncAllowed(context) && AppConfig.thumbnailsEnabled)
            this.pendingFiles.add(new CopyOnWriteArrayList(files));
        this.generatorThread = new ThumbnailGeneratorThread();
        this.generatorThread.start();
        loaderThread = new BitmapLoaderThread();
        loaderThread.start(); // initialize thumbnail loader thread
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The cast requires a LinearLayoutManager or a subclass, because the visible-position
        // lookups come from it.
        this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                FileAdapter.this.updateVisibleCount();
                // Keeps only the newest requests, since the rows bound last are the ones on
                // screen. With 8 rows visible and 12 requests queued, the 4 oldest at the front
                // are dropped. Trimming happens only when visibleCount is positive.
                if (pendingThumbnails.size() > visibleCount && visibleCount > 0) {
                    while (pendingThumbnails.size() > visibleCount) {
                        pendingThumbnails.remove(0);
                    }
                }
            }
        });
    }

    /**
     * Called externally to update objects list.
     */
    public void updateFiles(List files) {
        // Old requests and snapshots are dropped before the rows change, so the workers stop
        // serving the previous list.
        if (AppConfig.thumbnailsEnabled) {
            pendingThumbnails.clear();
            pendingFiles.clear();
        }
        // Replaces the contents of the list held since construction rather than swapping the
        // reference.
        this.files.clear();
        this.files.addAll(files);
        updateVisibleCount();
        // now update layout
        this.notifyDataSetChanged();
        // With thumbnails enabled the queue was just cleared, so a snapshot of the new rows is
        // queued when sync is allowed.
        if (AppConfig.thumbnailsEnabled && pendingFiles.size() == 0) {
            if (FileCacheManager.isThumbnailSyncAllowed(context)) // won't create task if user doesn't have permission
                pendingFiles.add(new CopyOnWriteArrayList(files));
        }
        // The generator is restarted only if its previous run has ended.
        if (AppConfig.thumbnailsEnabled && !this.generatorThread.isAlive()) {
            this.generatorThread = new ThumbnailGeneratorThread();
            this.generatorThread.start();
        }
    }

    /**
     * Called externally to set the listener.
     */
    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Creates a view holder, required by the recycler view.
     */
    public FileViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View fileView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.file_adapter_item_file, parent, false);

        FileViewHolder viewHolder = new FileViewHolder(fileView, this.listener);
        // The icon map is filled here so it exists before any bindItem call reads it; after the
        // first call this is only a null check.
        loadIconMap(context);
        return viewHolder;
    }

    public void bindFileViewHolder(FileViewHolder holder, int position) {
        // Every list element must be a FileItem for this cast to succeed.
        FileItem fileObject = (FileItem) this.files.get(position);
        bindItem(holder, fileObject, position);
    }

    @Override
    public int getItemCount() {
      return this.files.size();
    }

    public FileItem getFile(int position) {
        // Returns null for a position at or past the end of the list.
        return position < files.size() ? (FileItem) files.get(position) : null;
    }

    /**
     * Class that holds references to views inside the recycler view ensuring view recycling.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Id of the item bound to this holder, set again on each bind.
         */
        public long itemId;
        private ImageView moreOptionsButton;
        public ImageView iconView;
        private OnItemActionListener listener;
        private MyTextView nameView;
        private MyTextView descriptionView;

        /**
         * The listener is captured when the holder is created, so setListener has to run before
         * the RecyclerView creates holders; holders made earlier keep the older value.
         */
        public FileViewHolder(View itemView,OnItemActionListener listener ) {
            super(itemView);

            this.listener = listener;

            this.nameView = itemView.findViewById(R.id.file_adapter_file_name);
            this.descriptionView = itemView.findViewById(R.id.file_adapter_description);
            this.moreOptionsButton = itemView.findViewById(R.id.file_adapter_img_more_options);
            this.iconView = itemView.findViewById(R.id.img_icon);
            // One handler serves both the row and the more-options button, and onClick tells them
            // apart by view id.
            moreOptionsButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The view was clicked so first we find the position of the object selected within
            // the files list.
            int position = this.getAdapterPosition();
            // getAdapterPosition returns NO_POSITION (-1) while an adapter change is pending, and
            // the list may have shrunk, so such clicks are ignored.
            if(position < 0 || position >= files.size()) {
                return;
            }
            final FileItem fileObject = (FileItem) files.get(position);
            // A CloudFile has no more-options branch, and bindItem hides its button.
            if (v.getId() == R.id.file_adapter_img_more_options) {
                // More options button was clicked. Depending on the type of object the
                // app must call the corresponding method.
                if(fileObject instanceof FileInfo) {
                    this.listener.onFileMoreOptions(fileObject);
                } else if(fileObject instanceof FolderItem) {
                    this.listener.onFolderMoreOptions(fileObject);
                }
            } else {
                // Any other part of the view was clicked. Depending on the type of the
                // object the app calls the corresponding method.
                // Rows that bindItem shows as "more items" open nothing.
                if(searchMode && this.getAdapterPosition() >= 300) {
                    return;
                }
                if(fileObject instanceof FileInfo) {
                    this.listener.onFileClicked(fileObject);
                } else if(fileObject instanceof FolderItem) {
                    this.listener.onFolderClicked(fileObject);
                } else if(fileObject instanceof CloudFile) {
                    this.listener.onDeviceClicked(fileObject);
                }
            }

        }
    }

    /**
     * First resets every view that a recycled holder may have changed before: description, button
     * and icon visibility. It then stores the position as the icon's tag, which
     * ThumbnailDisplayTask checks before setting a bitmap. At most one branch then picks the
     * content: the search "more items" row, a file, a folder or a device.
     */
    private void bindItem(FileViewHolder holder, FileItem fileObject, int position) {
        holder.itemId = fileObject.getId();
        holder.nameView.setText( fileObject.getName());
        holder.descriptionView.setVisibility(View.GONE);
        holder.moreOptionsButton.setVisibility(View.VISIBLE);
        holder.iconView.setTag(position);
        holder.iconView.setVisibility(View.VISIBLE);
        // In search mode, rows from position 300 on show the "more items" text instead of the
        // item, with icon and button hidden, and onClick ignores taps on them.
        if (searchMode && position >= 300) {
            holder.iconView.setVisibility(View.GONE);
            holder.moreOptionsButton.setVisibility(View.GONE);
            holder.nameView.setSingleLine(false);
            holder.nameView.setText(R.string.search_more_items);
        } else if(fileObject instanceof FileInfo) {
            FileInfo fileInfo = (FileInfo) fileObject;
            holder.descriptionView.setText(fileInfo.describe( context.getResources() ));
            holder.descriptionView.setVisibility(View.VISIBLE);

            // A name without an extension gives an empty string here and gets the default icon.
            String extension = FileUtils.getFileExtension( fileInfo.getName() );
            if(extension.length() > 0) {
                extension = extension.toLowerCase();
                int imageResource;
                boolean accessToGetThumbnails = SessionStore.hasOfflineCachePermission(this.context);
                // Images and videos get a thumbnail only when sync is enabled and the session
                // allows offline caching. Otherwise they fall through to the extension map like
                // any other file.
                if (  ( FileUtils.isImageFile(fileInfo.getName()) || FileUtils.isVideoFile(fileInfo.getName()) )
                        && FileCacheManager.isThumbnailSyncEnabled(this.context) && accessToGetThumbnails) {
                    // show a cached thumbnail if there is one, else a placeholder until it is loaded
                    if (AppConfig.thumbnailsEnabled && this.thumbnailProvider != null) {
                        // The cache key is the file id as a string, the same key
                        // BitmapLoaderThread stores under.
                        Bitmap bmpThumbnail = this.thumbnailProvider.getBitmap(String.valueOf(fileInfo.getId()));
                        if (bmpThumbnail != null) {
                            holder.iconView.setImageBitmap(bmpThumbnail);
                        } else {
                            imageResource = (Integer) iconResources.get("jpg_thumb");
                            holder.iconView.setImageResource(imageResource);
                        }
                    } else {
                        imageResource = (Integer) iconResources.get("jpg_thumb");
                        holder.iconView.setImageResource(imageResource);
                    }
                    // The request is queued whether or not a cached bitmap was found.
                    if (AppConfig.thumbnailsEnabled)
                        queueThumbnail(holder.iconView, fileInfo, position);
                } else if (iconResources.containsKey(extension)) {
                    imageResource = (Integer) iconResources.get(extension);
                    holder.iconView.setImageResource(imageResource);
                } else {
                    holder.iconView.setImageResource(R.drawable.file_icon_default);
                }
            }
            else {
                holder.iconView.setImageResource(R.drawable.file_icon_default);
            }


        } else if(fileObject instanceof FolderItem) {
            FolderItem folderObject = (FolderItem) fileObject;

            // Without write permission the more-options button is INVISIBLE, so it is hidden but
            // still takes up space.
            if(!SessionStore.hasWritePermission(this.context)) {
                holder.moreOptionsButton.setVisibility(View.INVISIBLE);
            }

            String subject = folderObject.getSubject();
            // A non-empty subject replaces the name set at the start of bindItem.
            if (subject != null && !subject.equalsIgnoreCase("")) {
                holder.nameView.setText(subject );
            }
            if (folderObject.isShared()) {
                String strIDOwner =
                    String.valueOf( folderObject.getOwnerUserId() );
                ItemDetails itemDetails =
                        SessionStore.getAccount(this.context);
                // When no account is stored, the owner id is compared with an empty string.
                String strIDAdmin = itemDetails != null ? itemDetails.getUserId() : "";
                if ( strIDOwner.equalsIgnoreCase(strIDAdmin) ) {
                    holder.iconView.setImageResource( R.drawable.ic_shared_folder_owner );
                } else {
                    holder.iconView.setImageResource( R.drawable.ic_shared_folder_member );
                }
            } else {
                holder.iconView.setImageResource(R.drawable.folder);
            }

        } else if(fileObject instanceof CloudFile) {
            CloudFile device = (CloudFile) fileObject;
            holder.moreOptionsButton.setVisibility(View.INVISIBLE);
            // The platform string is looked up in the same map as the extensions; platforms not in
            // the map get the default device icon.
            String deviceIcon = device.getPlatform();
            if (iconResources.containsKey(deviceIcon)) {
                int imageResource = (Integer) iconResources.get(deviceIcon);
                holder.iconView.setImageResource(imageResource);
            } else {
                holder.iconView.setImageResource(R.drawable.device_default);
            }
        }
    }

    /**
     * Builds once the map from file extensions and device platforms to drawable resources.
     */
    private void loadIconMap(Context context) {
        String extension;
        String resourceName;
        int imageResource;

        // Extension and resource arrays are paired by index, and so are platforms and their
        // resources. getIdentifier returns 0 for a drawable name that does not exist, and that 0
        // is stored as it is.
        if(iconResources == null) {
            iconResources = new HashMap();

            // Fill the file extensions and add them to the map.
            String[] fileExtensions = context.getResources().getStringArray(R.array.files_extension);
            String[] fileResources = context.getResources().getStringArray(R.array.files_resource);
            for (int index = 0; index < fileExtensions.length; index++) {
                extension = fileExtensions[index];
                resourceName = fileResources[index];

                imageResource = context.getResources().getIdentifier(resourceName ,"drawable",
                        context.getPackageName());
                iconResources.put(extension, imageResource);
            }

            // Fill the devices and add them to the map.
            String[] devicePlatforms = context.getResources().getStringArray(R.array.device_platform);
            String[] deviceResources = context.getResources().getStringArray(R.array.device_resource);

            for (int index = 0; index < devicePlatforms.length; index++) {
                extension = devicePlatforms[index];
                resourceName = deviceResources[index];

                imageResource = context.getResources().getIdentifier(resourceName, "drawable",
                        context.getPackageName());
                iconResources.put(extension, imageResource);
            }
        }
    }

    /**
     * Adds a single horizontal separator as a footer to guarantee space at the end of the list.
     */
    public static class BottomSpacingDecoration extends RecyclerView.ItemDecoration {

        /**
         * Bottom offset in pixels given to the last item.
         */
        private int spacing;

        public BottomSpacingDecoration(int spacing) {
            super();
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // only the last item gets a bottom offset of "spacing"
            super.getItemOffsets(outRect, view, parent, state);
            int itemCount = state.getItemCount();
            int childNumber = parent.getChildAdapterPosition(view);

            // With 5 items, only the view at adapter position 4 gets the spacing. A view with no
            // adapter position (-1) gets none.
            if(itemCount > 0 && (childNumber == itemCount - 1)) {
                outRect.set(0,0,0,this.spacing);
            } else {
                outRect.set(0,0,0,0);
            }
        }
    }

    //<editor-fold desc="Bitmap Loader">
    /**
     * Bitmap cache used by this adapter
     */
    private BitmapCache thumbnailProvider;
    /** Handler to display bitmaps in UI thread */
    private final Handler mainHandler = new Handler();

    /**
     * Called from bindItem on the UI thread. The request keeps the ImageView and the row position
     * so the result can be matched to its row later.
     */
    public void queueThumbnail(ImageView img, FileInfo file, int position) {
        ThumbnailRequest req = new ThumbnailRequest(img, file, position);
        pendingThumbnails.add(req);
        // isAlive is false both after the loader has run out of requests and after it has exited
        // because stopped was set.
        if (!this.loaderThread.isAlive()) { // restart the loader if it has finished
            this.loaderThread = new BitmapLoaderThread();
            this.loaderThread.start();
        }
    }

    /**
     * Cache read in bindItem and filled by BitmapLoaderThread. Until it is set, bindItem shows the
     * placeholder and decoded bitmaps are not kept.
     */
    public void setThumbnailProvider(BitmapCache thumbnailProvider) {
        this.thumbnailProvider = thumbnailProvider;
    }

    /**
     * Reads layoutManager, so it works only after onAttachedToRecyclerView.
     */
    private void updateVisibleCount() {
        int firstVisible = this.layoutManager.findFirstVisibleItemPosition();
        this.visibleCount = this.layoutManager.findLastVisibleItemPosition() - firstVisible + 1;
    }

    /**
     * Class to load thumbnail images
     */
    public class BitmapLoaderThread extends Thread {
        public void run() {
            int position;
            boolean entryAvailable;
            while (pendingThumbnails.size() > 0) {
                if (stopped == true) // adapter stopped, don't call anything else
                    break;
                // Reads the head without removing it and removes it only after processing.
                ThumbnailRequest req = (ThumbnailRequest)pendingThumbnails.get(0);
                position = req.position;
                // A thumbnail counts as available when the cache entry says so or when the small
                // thumbnail file is already on disk. In the second case the entry is recorded, so
                // later checks skip the disk test.
                entryAvailable = FileCacheManager.isThumbnailDownloaded(context, req.file.getId());
                if (!entryAvailable) {
                    File thumbFile = FileCacheManager.getThumbnailFile(context, req.file, FileCacheManager.ThumbnailType.SMALL_THUMBNAILS);
                    if (thumbFile.exists()) {
                        // the thumbnail file exists without a cache entry
                        FileCacheManager.markThumbnailDownloaded(context, req.file.getId());
                        entryAvailable = true;
                    }
                }
                if (entryAvailable) {
                    File thumbFile = FileCacheManager.getThumbnailFile(context, req.file, FileCacheManager.ThumbnailType.SMALL_THUMBNAILS);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoded at full size with default options on this background thread; a null
                    // result is only logged.
                    Bitmap thumbnail = BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), options);
                    if (thumbnail != null ) {
                        ThumbnailDisplayTask task = new ThumbnailDisplayTask(req.target, thumbnail, position);
                        // Views may only be changed on the UI thread, so the bitmap is posted
                        // through mainHandler.
                        mainHandler.post(task);
                        if (thumbnailProvider != null)
                            thumbnailProvider.putBitmap( String.valueOf( req.file.getId() ), thumbnail);
                    } else {
                        Log.e("FileAdapter","Bitmap is null");
                    }
                }
                // updateFiles or the scroll trimming may change the queue meanwhile, so the request
                // is removed by identity.
                pendingThumbnails.remove(req); // remove item from the queue as being processed
            }
        }
    }

    /**
     * Class to request thumbnail images
     */
    public class ThumbnailGeneratorThread extends Thread {
        public void run() {
            Context applicationContext = context;
            int position;
            while (pendingFiles.size() > 0) {
                if (stopped == true)
                    break;
                // position counts every row of the snapshot, not just media files, so it matches
                // the row index passed to the thumbnail service.
                position = 0;
                CopyOnWriteArrayList list = (CopyOnWriteArrayList)pendingFiles.get(0);
                for(Object f : list) {
                    if (f instanceof FileInfo && (FileUtils.isImageFile(((FileItem) f).getName()) || FileUtils.isVideoFile(((FileItem) f).getName()))) {
                        // Generation is requested when there is no cache entry, or when the entry
                        // exists but the file is missing from disk.
                        if (!FileCacheManager.isThumbnailDownloaded(applicationContext, ((FileInfo) f).getId())) {
                            // request thumbnail generation
                            FileCacheManager.startThumbnailService(applicationContext, (FileInfo) f, position, favoritesMode, searchMode);
                        } else {
                            File thumbnailGeneratedFile = FileCacheManager.getThumbnailFile(applicationContext, (FileInfo) f, FileCacheManager.ThumbnailType.SMALL_THUMBNAILS);
                            if (!thumbnailGeneratedFile.exists()) {
                                // request thumbnail generation
                                FileCacheManager.startThumbnailService(applicationContext, (FileInfo) f, position, favoritesMode, searchMode);
                            }
                        }
                    }
                    position++;
                }
                // updateFiles may have emptied the queue in the meantime, hence the emptiness
                // check.
                if (!pendingFiles.isEmpty())
                    pendingFiles.remove(0);
            }
        }
    }

    /**
     * Class to display thumbnails in UI
     */
    public class ThumbnailDisplayTask implements Runnable {

        private ImageView target;
        private Bitmap bitmap;
        private int position;

        public ThumbnailDisplayTask(ImageView target, Bitmap bitmap, int position) {
            super();
            this.target = target;
            this.bitmap = bitmap;
            this.position = position;
        }

        public void run() {
            // Sets the bitmap only if the row is still on screen and the ImageView's tag still
            // holds the request's position. A holder recycled for another row has a different tag,
            // so its image is left as it is.
            if ((stopped == false) && (position >= layoutManager.findFirstVisibleItemPosition()) && (position <= layoutManager.findLastVisibleItemPosition())
                    && bitmap != null && target.getTag().equals(position))
                target.setImageBitmap(bitmap);
        }
    }

    /**
     * Class with image parameters
     */
    class ThumbnailRequest {
        private FileInfo file;
        private int position = 0;
        private ImageView target; // assign original target control so it can be checked later

        public ThumbnailRequest(ImageView target, FileInfo file, int position) {
            super();
            this.file = file;
            this.position = position;
            this.target = target;
        }
    }

    //</editor-fold>
}
