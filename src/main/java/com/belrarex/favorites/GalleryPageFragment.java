/*
 * Shows one image page of a gallery for a file id passed in through the fragment arguments. When
 * the view is created, it loads the file's record from FileCacheManager and shows the picture
 * right away if a medium thumbnail is reported present. Otherwise, a local broadcast receiver
 * (registered in onResume, unregistered in onPause) shows it when the download for this id
 * finishes. showImage first tries the host GalleryActivity's bitmap cache and, on a miss, decodes
 * the thumbnail file on a background ThumbnailTask. That task stores the bitmap in the same cache
 * and then displays it with zoom support.
 */
package com.belrarex.favorites;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

import com.belrarex.activity.GalleryActivity;
import com.belrarex.cache.FileCacheManager;
import com.belrarex.model.FileInfo;
import com.belrarex.receiver.DownloadResultReceiver;
import com.belrarex.utils.ToastUtils;
import com.pandasecurity.clouddrive.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class GalleryPageFragment extends Fragment {
    public static final String TAG = GalleryPageFragment.class.getName();

    /**
     * Bundle key shared by newInstance, which writes the id, and onCreate, which reads it back, so
     * the id survives the system recreating the fragment.
     */
    private static String FILE_ID_KEY = "fileId";
    private long fileId;
    private ImageView imageView;
    private GalleryActivity activity;
    private DownloadResultReceiver downloadReceiver;

    public static GalleryPageFragment newInstance(long fileId) {
        GalleryPageFragment galleryPageFragment = new GalleryPageFragment();
        Bundle args = new Bundle();
        args.putLong(FILE_ID_KEY, fileId);
        galleryPageFragment.setArguments(args);

        return galleryPageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Falls back to 0 when the key is absent.
            fileId = getArguments().getLong(FILE_ID_KEY, 0);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a GalleryActivity or this cast throws; the activity serves both as the
        // bitmap cache and as the tap listener for the zoomable image.
        activity = (GalleryActivity) getActivity();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        View v = inflater.inflate(R.layout.slide_page_fragment,container, false);
        imageView = v.findViewById(R.id.imageView_gallery);

        FileInfo fileInfo = FileCacheManager.getFileById(context, fileId);
        // When this is false, the progress bar stays visible and the image waits for the
        // download-finished broadcast handled by the receiver created in onResume.
        if (FileCacheManager.hasMediumThumbnail(context, fileInfo)) {
            showImage(v, fileInfo);
        }

        return v;
    }

    /**
     * Needs downloadReceiver to be assigned first, which onResume does right before calling this.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction ("downloader_failed");
        intentFilter.addAction("downloader_finished");

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh receiver on each resume, paired with the unregister in onPause, so no receiver
        // stays registered while the page is paused.
        downloadReceiver = new DownloadResultReceiver() {

            @Override
            public void onDownloadFinished(long id) {
                // Every resumed page gets each finish broadcast, so ids for other pages are
                // ignored here.
                if (id == fileId) {
                    Context context = getContext();
                    FileInfo fileInfo = FileCacheManager.getFileById(context, id);
                    showImage(getView(), fileInfo);
                }
            }

            @Override
            public void onDownloadFailed(String errorDescription) {
                // The failure callback carries no id, so every resumed page shows the error.
                ToastUtils.showToast(getContext(), errorDescription);
            }
        };

        registerReceiver();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadReceiver);
        super.onPause();
    }

    /**
     * The cache key is the file id as a decimal string, e.g. id 42 gives "42"; ThumbnailTask
     * stores under the same key, so a later call for that id takes this fast path.
     */
    public void showImage(View v, FileInfo fileInfo) {
        String key = String.valueOf(fileInfo.getId());
        Bitmap bitmap = activity.getBitmap(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
            attacher.setOnViewTapListener(activity);
            // v is null when getView() is called after the view has been destroyed, so the
            // progress bar is only hidden while a view exists.
            if (v != null) {
                v.findViewById(R.id.gallery_progess_bar).setVisibility(View.INVISIBLE);
            }
        } else {
            // On a cache miss, the file is decoded off the UI thread and shown from onPostExecute.
            ThumbnailTask thumbnailTask = new ThumbnailTask(imageView);
            thumbnailTask.execute(fileInfo);
        }
    }

    private class ThumbnailTask extends AsyncTask<FileInfo, Void, Bitmap> {
        Bitmap bitmap;
        /**
         * Held weakly so a pending decode does not keep the page's ImageView alive after the view
         * is gone.
         */
        private final WeakReference imageViewRef;
        private File file;

        public ThumbnailTask(ImageView imageView) {
            imageViewRef = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(FileInfo... params) {
            return loadThumbnail(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showThumbnail(result);
        }

        protected Bitmap loadThumbnail(FileInfo... params) {
            // getContext() is null once the fragment is detached; file then stays null and the
            // task returns null.
            Context ctx = getContext();
            if (ctx != null) {
                file = FileCacheManager.getThumbnailFile(ctx, params[0], FileCacheManager.ThumbnailType.MEDIUM_THUMBNAILS);
            }

            if (file != null) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    // Caches the decoded bitmap in the activity so later showImage calls for this
                    // id skip decoding.
                    activity.putBitmap(String.valueOf(params[0].getId()), bitmap);
                }
            }
            return bitmap;
        }

        protected void showThumbnail(Bitmap result) {
            // A null result, from a missing file or a failed decode, leaves the progress bar
            // showing.
            if (imageViewRef != null && result != null) {
                final ImageView imageView = (ImageView) imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(result);
                    PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
                    attacher.setOnViewTapListener(activity);
                    View v = getView();
                    if (v != null) {
                        v.findViewById(R.id.gallery_progess_bar).setVisibility(View.INVISIBLE);
                    }

                }
            }
        }
    }
}
