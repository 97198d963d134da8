/*
 * Base activity for file-browser screens that turns item menus, dialogs and file-picker results
 * into cloud operations and reacts to local broadcasts. A user choice flows from a bottom sheet
 * into a dialog. The dialog callbacks onTextConfirmed, onConfirmed and onChoiceSelected read the
 * shared selectedItem and start AsyncTasks for rename, create, delete and share-link work. The
 * rename, create and delete tasks lock orientation and show loadingDialog first, then dismiss it
 * and unlock when done. Receivers are registered in onResume and unregistered in onPause, so sync,
 * download, upload and permission events are handled only in the foreground. Subclasses supply the
 * rename, delete and sync hooks, and must call initThumbnailCache before the thumbnail getters are
 * used.
 */
package com.belrarex.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.BitmapCompat;
import android.support.v4.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.belrarex.api.ApiClient;
import com.belrarex.api.ApiException;
import com.belrarex.cache.DeviceHelper;
import com.belrarex.cache.FileCacheManager;
import com.belrarex.cache.FolderManager;
import com.belrarex.cache.SessionStore;
import com.belrarex.database.BelrarexDao.SortOrder;
import com.belrarex.dialogs.EditTextDialog;
import com.belrarex.dialogs.MessageDialog;
import com.belrarex.dialogs.SingleChoiceDialog;
import com.belrarex.favorites.FavoritesFragment;
import com.belrarex.favorites.FileBrowserFragment;
import com.belrarex.favorites.CacheRetainFragment;
import com.belrarex.model.CloudFile;
import com.belrarex.model.FileInfo;
import com.belrarex.model.FileItem;
import com.belrarex.model.FolderItem;
import com.belrarex.model.ItemDetails;
import com.belrarex.receiver.DownloadResultReceiver;
import com.belrarex.service.BelrarexSynchronizer;
import com.belrarex.service.BelrarexThumbnailDownloader;
import com.belrarex.ui.BitmapCache;
import com.belrarex.ui.FileAdapter;
import com.belrarex.utils.AppUtils;
import com.belrarex.utils.DismissListener;
import com.belrarex.utils.FileUtils;
import com.belrarex.utils.ImportedFile;
import com.belrarex.utils.OrientationUtils;
import com.belrarex.utils.TaskExecutor;
import com.belrarex.utils.ToastUtils;
import com.pandasecurity.clouddrive.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity implements the dialog, fab, adapter-action and bitmap-cache callbacks itself, so
 * every dialog shown here reports back to this instance. The int type passed when a dialog is
 * created picks the branch its callback runs.
 */
public abstract class BelrarexBrowserActivity extends SecureActivity
		implements EditTextDialog.EditTextDialogListener, MessageDialog.MessageDialogListener,
		SingleChoiceDialog.SingleChoiceDialogListener, FileBrowserFragment.FabListener,
		FileAdapter.OnItemActionListener, BitmapCache {
	/**
	 * Static, so it is shared by every instance. It is reloaded from SessionStore in onCreate and
	 * after each order choice, and showOrderDialog reads it to preselect the current option.
	 */
	public static SortOrder sortOrder = SortOrder.ORDER_A_Z;
	/**
	 * Maps file extension to mime type. loadMimeTypes builds it lazily once per process, so it is
	 * null until a file is first printed or a downloaded file is opened.
	 */
	private static HashMap mimeTypeMap = null;
	/**
	 * Set by subclasses. openFile builds the gallery id list from it only while
	 * SearchActivity.isVisible is true and it is non-null.
	 */
	protected FileAdapter searchAdapter;
	/**
	 * Told to re-sort after a new order is chosen. It must be non-null by the time the order
	 * dialog is confirmed, because onChoiceSelected calls onDismiss on it directly.
	 */
	public DismissListener fileSorter;
	/**
	 * Folder set by onFabClick. getCurrentFolderId uses it only when currentPath is null. It is
	 * saved and restored under the key folder_id.
	 */
	public long folderId;
	/**
	 * When non-null, getCurrentFolderId resolves the folder from this path and ignores folderId.
	 * CreateFolderTask then passes fromRoot as false.
	 */
	public String currentPath;
	/**
	 * Dialog used to show waiting messages.
	 */
	protected ProgressDialog loadingDialog, blockingDialog;
	/**
	 * Created in onCreate and registered with LocalBroadcastManager only between onResume and
	 * onPause.
	 */
	private SyncStateReceiver syncStateReceiver;
	private DownloadResultReceiver downloadReceiver;
	private UploadResultReceiver uploadReceiver;
	private PermissionsReceiver permissionsReceiver;
	/**
	 * Id of the single file that should be opened when its download completes, reset to 0 once
	 * used. A newer request overwrites it, so only the most recent download opens.
	 */
	private long pendingDownloadId;
	/**
	 * The item that the open rename or delete dialog acts on. The callbacks read this field
	 * because the dialogs return only a type. It is saved as a parcelable so a confirmation after
	 * recreation still has its target.
	 */
	private FileItem selectedItem;
	/**
	 * Shared through a retained fragment so cached bitmaps survive configuration changes. It stays
	 * null until initThumbnailCache runs.
	 */
	private LruCache<String, Bitmap> thumbnailCache;
	/**
	 * While this sheet is showing, the item and folder menus build no new one, so repeated taps
	 * don't stack sheets. onPause dismisses it.
	 */
	private BottomSheet bottomSheet = null;

	/**
	 * Shows the dialog to select the type of file to be uploaded. It lauches a {@link SingleChoiceDialog} with the
	 * options: image, video and others.
	 */
	protected void showUploadDialog() {
		// Dialog type 1 sends the chosen index to startFilePicker through onChoiceSelected. The
		// option order images, video, others must match that method's cases 0, 1 and 2.
		FragmentManager fm = getSupportFragmentManager();
		String[] options = new String[]{getString(R.string.dialog_upload_item_images),
				getString(R.string.dialog_upload_item_video), getString(R.string.dialog_upload_item_others)};

		// Show a SingleChoiceDialog to let the user choose the type of file.
		SingleChoiceDialog
				.newInstance(R.string.menu_upload, 1, options)
				.show(fm, SingleChoiceDialog.TAG);
	}

	/**
	 * It displays a {@link SingleChoiceDialog} with the selected order show in the dialog.
	 */
	public void showOrderDialog() {
		// Option order must match applySortOrder: index 0 is A to Z, 1 is Z to A, 2 is by date.
		// Dialog type 0 routes the choice there through onChoiceSelected.
		String[] options = new String[]{
				getString(R.string.order_az),
				getResources().getString(R.string.order_za),
				getResources().getString(R.string.order_date)
		};
		FragmentManager fm = getSupportFragmentManager();

		// Preselect the current order.
		int defaultSelection = 0;

		// Maps the static sortOrder back to a dialog index. Any order other than these three
		// leaves index 0 preselected.
		if(sortOrder == SortOrder.ORDER_A_Z)
			defaultSelection = 0;
		else if(sortOrder == SortOrder.ORDER_Z_A)
			defaultSelection = 1;
		else if(sortOrder == SortOrder.ORDER_DATE)
			defaultSelection = 2;

		// Show a SingleChoiceDialog to let the user choose the order.
		SingleChoiceDialog
				.newInstanceWithSelection(R.string.menu_order_by,
						0, options, defaultSelection).show(fm, SingleChoiceDialog.TAG);
	}

	/**
	 * Stores the item in selectedItem before showing the dialog, because onConfirmed gets only the
	 * type back and casts selectedItem according to it.
	 */
	private void showDeleteDialog(FileItem item) {
		FragmentManager fm = getSupportFragmentManager();
		// The item name fills the placeholder in the localized delete message.
		String message = String.format(getResources().getString(R.string.dialog_delete_item), item.getName());
		int type = 0;

		// Type 1, a folder delete, is used only for a FolderItem that is not also a FileInfo.
		// Everything else is confirmed as a file delete, type 0.
		if (!(item instanceof FileInfo) && item instanceof FolderItem)
			type = 1;

		// Keep a reference to the selected item.
		selectedItem = item;

		MessageDialog.newInstance(null, message, type).show(fm, MessageDialog.TAG);
	}

	/**
	 * Shows the create folder dialog.
	 */
	protected void showCreateFolderDialog() {
		// Edit text dialog type 0 makes onTextConfirmed start a CreateFolderTask in the current
		// folder. The name field starts empty.
		FragmentManager fm = getSupportFragmentManager();

		// Show the edit text dialog to let the user create a new folder.
		EditTextDialog.newInstanceWithIcon(R.string.create_folder_title, 0, "", R.drawable.folder)
				.show(fm, EditTextDialog.TAG);
	}

	/**
	 * Uses edit text dialog type 1, which onTextConfirmed turns into renameInBackground for
	 * selectedItem.
	 */
	private void showRenameDialog(FileItem item) {
		String currentName;

		// Keep a reference to the selected item.
		selectedItem = item;

		if (item instanceof FolderItem) {
			// For folders, the shared folder name stored by FolderManager is preferred. A null or
			// empty result falls back to the item's own name.
			currentName = FolderManager.getSharedFolderName(this, item.getId());

			if (currentName == null || currentName.equalsIgnoreCase("")) {
				currentName = item.getName();
			}
		} else
			currentName = item.getName();

		FragmentManager fm = getSupportFragmentManager();

		// Show the edit text dialog to let the user rename the item.
		EditTextDialog.newInstance(R.string.rename_title, 1, currentName).show(fm, EditTextDialog.TAG);
	}

	public void showAddMenu(final long folderId, final String folder) {
		// The upload entry leads to the file-type dialog and the create-folder entry to the name
		// dialog. Both end up acting on getCurrentFolderId().
		bottomSheet = new BottomSheet.Builder(this, R.style.BottomSheet_StyleDialog).sheet(R.menu.menu_floating_action_button)
				.listener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						if (which == R.id.bt_sheet_upload) {
							showUploadDialog();
						} else if (which == R.id.bt_sheet_create_folder) {
							showCreateFolderDialog();
						}
					}
				}).show();
	}

	@Override
	public void onTextConfirmed(int type, String text) {
		// Whitespace around the name is trimmed, so "  Docs " becomes "Docs". Type 0 comes from
		// the create-folder dialog and type 1 from the rename dialog.
		String newTitle = text.trim();

		if (type == 0) {
			TaskExecutor.executeTask(new CreateFolderTask(newTitle));
		} else if (type == 1) {
			// With no selectedItem the rename is skipped.
			if (selectedItem != null) {
				if (selectedItem instanceof FileInfo) {
					renameInBackground(selectedItem.getId(), newTitle, false, false);
				} else if (selectedItem instanceof FolderItem) {
					// Folders rename with isFolder true and pass their shared flag along. Files
					// rename through their metadata with both flags false.
					if (((FolderItem) selectedItem).isShared())
						renameInBackground(selectedItem.getId(), newTitle, true, true);
					else
						renameInBackground(selectedItem.getId(), newTitle, true, false);
				}
			}
		}
	}

	@Override
	public void onTextCancelled() {
	}

	@Override
	public void onConfirmed(int type) {
		// Type 0 deletes selectedItem as a file and type 1 as a folder, matching the types chosen
		// in showDeleteDialog. Type 2 sends BelrarexSynchronizer the close_session action through
		// the application context.
		if (type == 0 && selectedItem != null) {
			deleteRemoteFile((FileInfo) selectedItem);
		} else if (type == 1 && selectedItem != null) {
			deleteRemoteFolder((FolderItem) selectedItem);
		} else if (type == 2) {
			// Close the session.
			Intent i = new Intent(getApplicationContext(), BelrarexSynchronizer.class);
			i.setAction("close_session");

			getApplicationContext().startService(i);
		}
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onChoiceSelected(int type, int selectedOption) {
		// Type 0 is the order dialog. The choice is stored first, then the static sortOrder is
		// re-read from SessionStore so every screen sees it, then fileSorter re-sorts. Type 1 is
		// the upload type dialog.
		if (type == 0) {
			applySortOrder(selectedOption);
			sortOrder = SessionStore.getOrderBy(this);
			fileSorter.onDismiss();
		} else if (type == 1) {
			startFilePicker(selectedOption);
		}
	}

	/**
	 * Persists the order through the application context. An index outside 0 to 2 leaves the
	 * stored order unchanged.
	 */
	private void applySortOrder(int sortType) {
		switch (sortType) {
			// from a to z
			case 0:
				SessionStore.setOrderBy(this.getApplicationContext(), SortOrder.ORDER_A_Z);
				break;
			// from z to a
			case 1:
				SessionStore.setOrderBy(this.getApplicationContext(), SortOrder.ORDER_Z_A);
				break;
			// from date
			case 2:
				SessionStore.setOrderBy(this.getApplicationContext(), SortOrder.ORDER_DATE);
				break;
		}
	}

	/**
	 * Starts an intent to choose files from other applications.
	 *
	 * @param selectedOption The option with the type of file to be filtered.
	 */
	private void startFilePicker(int selectedOption) {
		// Each case asks for ACTION_GET_CONTENT with a mime filter and request code 78.
		// onActivityResult matches that code and hands the data to handleSelectedUris. An index
		// outside 0 to 2 starts no picker.
		Intent filesIntent = new Intent();

		// Configures a filter based on the type of file.
		switch (selectedOption) {
			// Image files
			case 0:
				filesIntent.setType("image/*");
				filesIntent.setAction(Intent.ACTION_GET_CONTENT);
				// EXTRA_ALLOW_MULTIPLE is added only on API 18 and later. Older devices get at
				// most one uri back.
				if (Build.VERSION.SDK_INT >= 18) {
					filesIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				}

				startActivityForResult(Intent.createChooser(filesIntent, getString(R.string.chooser_upload_images)),
						78);
				break;

			// Video files
			case 1:
				filesIntent.setType("video/*");
				filesIntent.setAction(Intent.ACTION_GET_CONTENT);
				if (Build.VERSION.SDK_INT >= 18) {
					filesIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				}

				startActivityForResult(Intent.createChooser(filesIntent, getString(R.string.chooser_upload_video)),
						78);
				break;

			// Other file types
			case 2:
				// The wildcard type lets the chooser offer content of any kind.
				filesIntent.setType("*/*");
				filesIntent.setAction(Intent.ACTION_GET_CONTENT);
				if (Build.VERSION.SDK_INT >= 18) {
					filesIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				}

				startActivityForResult(Intent.createChooser(filesIntent, getString(R.string.chooser_upload_other)),
						78);
				break;
		}
	}

	/**
	 * Returns an array with the ids of the image files in the file list.
	 */
	private ArrayList collectImageIds(FileAdapter files) {
		// Walks the adapter in display order and keeps, as strings, the ids of items whose name
		// FileUtils.isImageFile accepts. For example, if it accepts a.jpg (id 5) and c.png (id 9)
		// but not b.txt (id 6), the result is ["5", "9"].
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < files.getItemCount(); i++) {
			FileItem currentFile = files.getFile(i);

			if (FileUtils.isImageFile(currentFile.getName())) {
				ids.add(String.valueOf(currentFile.getId()));
			}
		}

		return ids;
	}

	/**
	 * Images open in GalleryActivity with the id list of every image in the current list, so the
	 * gallery can page through them. Other files are queued through FileCacheManager, and the
	 * download receiver opens them when the completion for pendingDownloadId arrives.
	 */
	private void openFile(FileInfo file) {
		if (FileUtils.isImageFile(file.getName())) {
			ArrayList ids;

			// Check whether a search query is active and use the search adapter to build the id list.
			if (SearchActivity.isVisible && searchAdapter != null)
				ids = collectImageIds(searchAdapter);
			else
				ids = collectImageIds(getVisibleFileList());

			// Launch the image gallery and pass the image to open.
			Intent i = new Intent(this, GalleryActivity.class);
			i.putExtra("file_id", file.getId());
			i.putExtra("file_list", ids);

			startActivity(i);
		} else {
			// Download the file and open it when the download receiver reports that the file with the
			// saved id has finished.
			ToastUtils.showToast(this, R.string.tst_download_started);
			pendingDownloadId = file.getId();
			// Passes true where startDownload passes false. Both record pendingDownloadId, so
			// either path ends in openDownloadedFile.
			FileCacheManager.queueMediumThumbnail(this, file, true);
		}
	}

	/**
	 * Unlike unmarkFavorite, this does not call onSyncFinished afterwards.
	 */
	private void markFavorite(FileInfo file) {
		FileCacheManager.setFavorite(getApplicationContext(), file, true);
	}

	/**
	 * Calls onSyncFinished after clearing the star so subclasses can refresh the list.
	 */
	private void unmarkFavorite(FileInfo file) {
		FileCacheManager.setFavorite(getApplicationContext(), file, false);
		onSyncFinished();
	}

	/**
	 * configureItemMenu compares requester with GalleryActivity.TAG, so it must not be null. The
	 * open, download, print and favorite entries cast the item to FileInfo, so this menu is meant
	 * for files.
	 */
	protected void showItemMenu(final FileItem item, String requester) {
		// A new sheet is built only when none exists or the previous one is no longer showing.
		if (bottomSheet == null || (bottomSheet != null && !bottomSheet.isShowing())) {
			bottomSheet = new BottomSheet.Builder(this, R.style.BottomSheet_StyleDialog)
					.sheet(R.menu.menu_bottom_sheet_file)
					.title(item.getName())
					.icon(AppUtils.getFileIconResource(item))
					.listener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							if (which == R.id.bt_sheet_file_open) {
								openFile((FileInfo) item);
							} else if (which == R.id.bt_sheet_file_rename) {
								showRenameDialog(item);
							} else if (which == R.id.bt_sheet_file_delete) {
								showDeleteDialog(item);
							} else if (which == R.id.bt_sheet_file_share) {
								shareItem(item);
							} else if (which == R.id.bt_sheet_file_download) {
								requestDownload((FileInfo) item);
							} else if (which == R.id.bt_sheet_file_google_print) {
								printFile((FileInfo) item);
							} else if (which == R.id.bt_sheet_file_mark_favorite) {
								FileInfo file = (FileInfo) item;

								// One menu entry toggles the star. configureItemMenu changes its
								// title and icon for starred files.
								if (file.isStarred())
									unmarkFavorite(file);
								else
									markFavorite(file);
							}
						}
					}).build();

			// Tailor the menu to the request.
			configureItemMenu(bottomSheet.getMenu(), requester, item);

			bottomSheet.show();
		}
	}

	/**
	 * Hides entries by permission. Without offline cache permission, favorite, download and print
	 * are hidden, and starred files also lose download. Without write permission, rename and
	 * delete go. Share follows its own permission. Requests from the gallery lose open and
	 * download.
	 */
	private void configureItemMenu(Menu menu, String requester, FileItem item) {
		// Show the favorite option depending on the permission.
		boolean haveOfflinePermission = SessionStore.hasOfflineCachePermission(this);

		// setVisible returns the item, so the favorite entry is kept for the starred-file title
		// and icon below. These first calls may make download visible, so they must run before the
		// checks that hide it.
		MenuItem favoriteOption = menu.findItem(R.id.bt_sheet_file_mark_favorite).setVisible(haveOfflinePermission);
		menu.findItem(R.id.bt_sheet_file_download).setVisible(haveOfflinePermission);

		// When offline cache is not used, disable everything related to offline files.
		if (haveOfflinePermission) {
			// Show the print option depending on the permission.
			boolean havePrintPermission = SessionStore.hasPrintPermission(this);
			menu.findItem(R.id.bt_sheet_file_google_print).setVisible(havePrintPermission);

			if (item instanceof FileInfo && ((FileInfo) item).isStarred()) {
				// If the file is starred, then display the option to unmark it as a favorite.
				favoriteOption.setTitle(R.string.menu_favorite_off);
				favoriteOption.setIcon(R.drawable.favorite_marked);

				// Make sure the download option is hidden.
				menu.findItem(R.id.bt_sheet_file_download).setVisible(false);
			}
		} else {
			menu.findItem(R.id.bt_sheet_file_google_print).setVisible(false);
		}

		// Show share option depending on the permission.
		boolean haveSharePermission = SessionStore.hasShareFilePermission(this);
		menu.findItem(R.id.bt_sheet_file_share).setVisible(haveSharePermission);

		boolean writeAccess = SessionStore.hasWritePermission(this);

		// Disable write operations.
		if (!writeAccess) {
			menu.findItem(R.id.bt_sheet_file_rename).setVisible(false);
			menu.findItem(R.id.bt_sheet_file_delete).setVisible(false);
		}

		// When the request comes from gallery, disable the open option and the download option.
		if (requester.equals(GalleryActivity.TAG)) {
			menu.findItem(R.id.bt_sheet_file_open).setVisible(false);
			menu.findItem(R.id.bt_sheet_file_download).setVisible(false);
		}
	}

	/**
	 * Offers only rename and delete, both through the selectedItem dialogs. It uses the same
	 * one-sheet-at-a-time guard as showItemMenu.
	 */
	private void showFolderMenu(final FileItem item) {
		if (bottomSheet == null || (bottomSheet != null && !bottomSheet.isShowing())) {
			bottomSheet = new BottomSheet.Builder(this, R.style.BottomSheet_StyleDialog)
					.sheet(R.menu.menu_bottom_sheeet_folder).icon(R.drawable.folder).title(item.getName())
					.listener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							if (which == R.id.bt_sheet_folder_rename) {
								showRenameDialog(item);
							} else if (which == R.id.bt_sheet_folder_delete) {
								showDeleteDialog(item);
							}
						}
					}).show();
		}
	}

	/**
	 * No-op here, like onFolderClicked. Subclasses may override both.
	 */
	@Override
	public void onDeviceClicked(FileItem file) {
	}

	@Override
	public void onFolderClicked(FileItem folder) {
	}

	@Override
	public void onFileClicked(FileItem file) {
		// Casts to FileInfo, so only file items should reach this callback.
		openFile((FileInfo) file);
	}

	@Override
	public void onFolderMoreOptions(final FileItem item) {
		showFolderMenu(item);
	}

	@Override
	public void onFileMoreOptions(final FileItem item) {
		// An empty requester keeps every entry that permissions allow.
		showItemMenu(item, "");
	}

	@Override
	public void onFabClick(long folderId, String path) {
		// Remembers the folder so uploads and new folders land in it whenever currentPath is null.
		this.folderId = folderId;
		showAddMenu(folderId, path);
	}

	/**
	 * Wraps the file in a one-element array, which doInBackground reads back as the first element.
	 */
	private void startFileDeleteTask(FileInfo file) {
		FileDeleteTask task = new FileDeleteTask();
		trackTask(task);
		TaskExecutor.executeTask(task, new FileInfo[]{file});
	}

	private void startFolderDeleteTask(FolderItem folder) {
		FolderDeleteTask task = new FolderDeleteTask();
		trackTask(task);
		TaskExecutor.executeTask(task, new FolderItem[]{folder});
	}

	private void deleteRemoteFile(FileInfo file) {
		startFileDeleteTask(file);
	}

	private void deleteRemoteFolder(FolderItem folder) {
		startFolderDeleteTask(folder);
	}

	/**
	 * Runs the rename off the UI thread. The flags pick between FolderManager.renameFolder and a
	 * file metadata update.
	 */
	private void renameInBackground(final long id, final String name, final boolean isFolder,
									  final boolean isShared) {
		RenameTask task = new RenameTask(id, name, isFolder, isShared);
		trackTask(task);
		TaskExecutor.executeTask(task);
	}

	/**
	 * Launches an intent to open the Google Cloud Print dialog to print the selected file.
	 *
	 * @param file The file to be printed.
	 */
	private void printFile(FileInfo file) {
		// The mime type comes from the file's extension. An extension missing from mimeTypeMap
		// leaves the type null. The id and title extras identify the file for PrintDialogActivity.
		Intent i = new Intent(this, PrintDialogActivity.class);

		// Must run before the lookup below, since mimeTypeMap is null until it is loaded.
		loadMimeTypes(this);

		// Set the mimetype based on the file extension.
		i.setType((String) mimeTypeMap.get(FileUtils.getFileExtension(file.getName())));
		i.putExtra("title", file.getName());
		i.putExtra("id", file.getId());

		startActivity(i);
	}

	private void requestDownload(FileInfo file) {
		// A file already cached at full size, checked with ThumbnailType.NO_THUMBNAILS, is not
		// fetched again; a toast tells the user instead.
		boolean fullSizeCached = FileCacheManager.hasThumbnail(this, file, FileCacheManager.ThumbnailType.NO_THUMBNAILS);

		if (fullSizeCached) {
			ToastUtils.showToast(this, R.string.tst_download_unnecessary);
		} else {
			startDownload(file);
		}
	}

	/**
	 * Starts downloading the file and keeps its id so the download receiver can open it when finished.
	 *
	 * @param file The file to be downloaded.
	 */
	private void startDownload(FileInfo file) {
		ToastUtils.showToast(this, R.string.tst_download_started);
		pendingDownloadId = file.getId();
		FileCacheManager.queueMediumThumbnail(this, file, false);
	}

	/**
	 * Only files are shared. Folders and other item types do nothing.
	 */
	private void shareItem(final FileItem item) {
		if (item instanceof FileInfo)
			shareFile((FileInfo) item);
	}

	private void shareFile(FileInfo file) {
		ShareLinkTask task = new ShareLinkTask();
		trackTask(task);
		TaskExecutor.executeTask(task, new FileInfo[]{file});
	}

	/**
	 * @return The ID of the current folder.
	 */
	public long getCurrentFolderId() {
		// Also called inside CreateFolderTask's background work and for every upload broadcast.
		// Each call works the folder out again from the current fields.
		long folderId = 0;

		// Priority: a known path wins, then the stored folder id, then the "Belrarex-Sync" child of
		// the default device. When there is no default device, the only effect is a log call to
		// the server, and 0 is returned.
		if (currentPath != null)
			folderId = FolderManager.getRootFolderId(this, currentPath);
		else if (this.folderId != 0)
			folderId = this.folderId;
		else {
			CloudFile device = DeviceHelper.getDefaultDevice(this);

			if (device != null)
				folderId = FolderManager.findChildFolderId(this, device.getName(), "Belrarex-Sync");
			else {
				ItemDetails account = SessionStore.getAccount(this);
				if (account != null) {
					// A failed log call is only printed, and the method still returns 0.
					ApiClient client = new ApiClient(this);
					client.setCredentials(account.getUsername(), account.getPassword());
					try {
						client.printLog("Website device does not exist.");
					} catch (ApiException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return folderId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cache the ordering.
		sortOrder = SessionStore.getOrderBy(this);

		// Initialize the state from a previous instance.
		if (savedInstanceState != null) {
			// Restores the folder and selection so a dialog confirmed after recreation still has a
			// target.
			folderId = savedInstanceState.getLong("folder_id");
			selectedItem = savedInstanceState.getParcelable("current_selected_item");
		}

		// Create the broadcast receivers to handle sync, download and upload broadcasts.
		syncStateReceiver = new SyncStateReceiver();

		// Only the completion for the recorded id opens a file. The id is reset to 0 first, so a
		// repeated broadcast does not open the file twice.
		downloadReceiver = new DownloadResultReceiver() {
			@Override
			public void onDownloadFinished(long fileId) {
				// Verify the id of the downloaded file is the same as the id saved before starting the download.
				if (fileId == pendingDownloadId) {
					pendingDownloadId = 0;
					FileInfo file = FileCacheManager.getFileById(BelrarexBrowserActivity.this, fileId);
					openDownloadedFile(file);
				}
			}

			@Override
			public void onDownloadFailed(String message) {
				// Failures are shown for any download, not only the pending one.
				ToastUtils.showToast(BelrarexBrowserActivity.this, message);
			}
		};

		uploadReceiver = new UploadResultReceiver();
		permissionsReceiver = new PermissionsReceiver();

		// Every creation starts a metadata-only sync and loads the icon map through AppUtils.
		startMetadataSync();
		AppUtils.loadIconMap(this);
	}

	@Override
	protected void onPause() {
		// With receivers unregistered, LocalBroadcastManager drops broadcasts sent while paused,
		// including the pending download's completion. Open sheets and dialogs are dismissed along
		// with the paused window.
		super.onPause();

		// Unregister the receivers.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncStateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionsReceiver);

		if(bottomSheet != null && bottomSheet.isShowing())
			bottomSheet.dismiss();

		if (blockingDialog != null && blockingDialog.isShowing())
			blockingDialog.dismiss();

		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each receiver gets its own filter. The action strings must match those broadcast by the
		// sync, download, upload and permission senders.
		IntentFilter syncFilter = new IntentFilter();
		IntentFilter downloadFilter = new IntentFilter();
		IntentFilter uploadFilter = new IntentFilter();
		IntentFilter permissionsFilter = new IntentFilter();

		// Register the syncStateReceiver with a broadcast manager to get sync events.
		syncFilter.addAction("synchronize_started");
		syncFilter.addAction("synchronize_finished");
		syncFilter.addAction("action_block_ui");
		syncFilter.addAction("action_unblock_ui");

		downloadFilter.addAction("downloader_failed");
		downloadFilter.addAction("downloader_finished");
		downloadFilter.addAction("downloader_failed");

		uploadFilter.addAction("uploader_finished");
		uploadFilter.addAction("uploader_failed");

		permissionsFilter.addAction("permissions_updated");

		LocalBroadcastManager.getInstance(this).registerReceiver(syncStateReceiver, syncFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, downloadFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, uploadFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(permissionsReceiver, permissionsFilter);

		// When offline access is not granted, remove all entries from the database and cache.
		if (SessionStore.isSessionValid(this) && !SessionStore.hasOfflineCachePermission(this)) {
			FileCacheManager.clearAllFolders(this);
		}

		// Display a dialog during the first load after logging in.
		if (SessionStore.isFirstTimeLogged(this)) {
			// adjustOrientation is paired with unlockOrientation in hideProgress, which dismisses
			// this first-login dialog when the sync finishes.
			OrientationUtils.adjustOrientation(this);
			loadingDialog = OrientationUtils.showProgressDialog(this, R.string.heavyLoading);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Keys must match those read back in onCreate. selectedItem is stored only when set.
		savedInstanceState.putLong("folder_id", folderId);

		if (selectedItem != null)
			savedInstanceState.putParcelable("current_selected_item", selectedItem);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 78 from startFilePicker is handled, and a null data intent is ignored.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// Return of the request to select a file using the system file picker.
			case 78: {
				if (data != null) {
					handleSelectedUris(data);
				}

				break;
			}
		}
	}

	/**
	 * Sends metadata_only as true. startFullSync sends false to the same service.
	 */
	public void startMetadataSync() {
		Intent i = new Intent(this, BelrarexSynchronizer.class);
		i.putExtra("metadata_only", true);
		startService(i);
	}

	/**
	 * Shows an indeterminate animation.
	 */
	public void showProgress() {
		// setLoading is a no-op unless a subclass overrides it.
		setLoading(true);
	}

	/**
	 * hides the indeterminate animation.
	 */
	protected void hideProgress() {
		// Always calls onSyncFinished first. If the first-login loadingDialog is up, it is
		// dismissed and orientation unlocked. Otherwise only setLoading(false) runs.
		onSyncFinished();

		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			OrientationUtils.unlockOrientation(this);
		} else
			setLoading(false);
	}

	void startFullSync() {
		Intent i = new Intent(this, BelrarexSynchronizer.class);
		i.putExtra("metadata_only", false);
		startService(i);
	}

	private void openDownloadedFile(FileInfo file) {
		// Open it with the default application when possible.
		File downloadedFile = FileCacheManager.getThumbnailFile(this, file, FileCacheManager.ThumbnailType.NO_THUMBNAILS);
		// The extension is taken from the cached file's name, not from the cloud item's name.
		String fileName = downloadedFile.getName();

		Intent launchIntent = new Intent(Intent.ACTION_VIEW);
		String fileExtension = FileUtils.getFileExtension(fileName);

		loadMimeTypes(this);

		// Assume a well-known mime type, or * for unknown.
		String mimeType = (String) mimeTypeMap.get(fileExtension);
		if (null == mimeType) mimeType = "*/*";

		launchIntent.setDataAndType(Uri.fromFile(downloadedFile), mimeType);
		try {
			startActivity(launchIntent);
		} catch (ActivityNotFoundException ex) {
			// No application can open the file; tell the user with a toast.
			ToastUtils.showToast(this, R.string.tst_open_unknown);
		}
	}

	/**
	 * Loads the extensions and mime types of all file types.
	 */
	private void loadMimeTypes(Context context) {
		// Load mime types for all file types if it is not already loaded.
		if (mimeTypeMap == null) {
			mimeTypeMap = new HashMap();
			String[] extensions = context.getResources().getStringArray(R.array.files_extension);
			String[] types = context.getResources().getStringArray(R.array.file_type);

			for (int index = 0; index < extensions.length; index++) {
				String currentExtension = extensions[index];
				String type = types[index];
				mimeTypeMap.put(currentExtension, type);
			}
		}
	}

	/**
	 * Launches an intent to share the link.
	 *
	 * @param file The file to be shared.
	 * @param link The sharing link for the file.
	 */
	private void sendShareIntent(FileInfo file, String link) {
		// The display name falls back in steps. Both names null gives the email. One null gives
		// the other name. Both set gives first and last joined by a space. No stored account gives
		// an empty string.
		ItemDetails account = SessionStore.getAccount(this);
		String accountName = "";

		if (account != null) {
			if (account.getFirstName() == null && account.getLastName() == null) {
				accountName = account.getEmail();
			} else if (account.getFirstName() == null) {
				accountName = account.getLastName();
			} else if (account.getLastName() == null) {
				accountName = account.getFirstName();
			} else {
				accountName = account.getFirstName() + " " + account.getLastName();
			}

		}

		// Get the subject line of the mail and the body.
		String subject = String.format(getString(R.string.share_link_subject), accountName, file.getName());
		String text = String.format(getString(R.string.share_link_text), file.getName(), link);

		// Launch the intent.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);

		// createChooser lets the user pick the sending app each time.
		startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
	}

	private void onUploadFinished() {
		hideProgress();
		// Reached only for uploads into the currently shown folder, as UploadResultReceiver
		// filters by parent id.
		ToastUtils.showToast(this, R.string.tst_upload_finished);
	}

	private void onUploadFailed(Intent result) {
		hideProgress();

		// The toast appears only when the broadcast carries an exception extra. Progress is hidden
		// either way.
		String exception = result.getStringExtra("exception");
		if (exception != null)
			ToastUtils.showToast(this, exception);
	}

	/**
	 * Process the intent with the selected uri, or uris on API 16.
	 *
	 * @param data It contains the selected uri or uris.
	 */
	public void handleSelectedUris(Intent data) {
		// Upload the file or files.
		if (Build.VERSION.SDK_INT >= 16) {
			// From API 16 a multi-select result arrives as ClipData, and each item is uploaded in
			// order. A single pick may set only getData, which is the fallback.
			ClipData clipData = data.getClipData();

			if (clipData != null) {
				for (int i = 0; i < clipData.getItemCount(); i++) {
					Uri clipUri = clipData.getItemAt(i).getUri();
					uploadUri(clipUri);
				}
			} else {
				// This is used when the intent is filtered and only one file is selected.
				Uri singleUri = data.getData();

				if (singleUri != null) {
					uploadUri(singleUri);
				}
			}
		} else {
			Uri singleUri = data.getData();

			if (singleUri != null) {
				uploadUri(singleUri);
			}
		}
	}

	public void uploadUri(Uri uri) {
		try {
			// An import failure shows a toast and stops only this uri, so other uris in the same
			// selection still upload. A null import result is skipped.
			ImportedFile file = AppUtils.importFile(this, uri);

			if (file != null)
				uploadFile(file);
		} catch (ApiException e) {
            Toast.makeText(this, e.getErrorMessage(this), Toast.LENGTH_SHORT).show();
		}
	}

	protected void uploadFile(ImportedFile file) {
		// The target folder is worked out at upload time. The indicator stays on until an upload
		// broadcast for that folder calls hideProgress.
		FileCacheManager.uploadLocalFile(this, getCurrentFolderId(), file);

		showProgress();
		ToastUtils.showToast(this, R.string.tst_upload_started);
	}

	public void refreshAfterPermissionChange() {
		// Subclasses react first. Then, with offline permission the thumbnail downloader starts;
		// without it, downloaded thumbnails and cached folders are cleared.
		onPermissionsChanged();

		if (SessionStore.hasOfflineCachePermission(this)) {
			startService(new Intent(this, BelrarexThumbnailDownloader.class));
		} else {
			FileCacheManager.clearThumbnailsDownloaded(this);
			FileCacheManager.clearAllFolders(this);
		}
	}

	/**
	 * @return The adapter of the visible file list.
	 */
	private FileAdapter getVisibleFileList() {
		// Prefers the browser fragment's adapter, then the favorites fragment's. Returns null when
		// neither fragment is found by its tag.
		FileBrowserFragment fileBrowser = (FileBrowserFragment) getSupportFragmentManager()
				.findFragmentByTag(FileBrowserFragment.TAG);

		FileAdapter files;

		if (fileBrowser != null) {
			files = fileBrowser.getAdapter();
		} else {
			FavoritesFragment favoritesFragment = (FavoritesFragment) getSupportFragmentManager()
					.findFragmentByTag(FavoritesFragment.TAG);

			files = favoritesFragment != null ? favoritesFragment.getAdapter() : null;
		}

		return files;
	}

	protected void onPermissionsChanged() {
	}

	/**
	 * Called on the UI thread after a successful rename, with the trimmed new name.
	 */
	protected abstract void onItemRenamed(String newName);

	/**
	 * Called from hideProgress and after a favorite is unmarked.
	 */
	protected abstract void onSyncFinished();

	protected abstract void initToolbar();

	/**
	 * Called only after a file delete succeeds. FolderDeleteTask does not call it.
	 */
	protected abstract void onFileDeleted();

	/**
	 * No-op default. showProgress turns it on, and hideProgress turns it off when no loadingDialog
	 * is showing.
	 */
	protected void setLoading(boolean isLoading) {
	}

	protected void initThumbnailCache() {
		// Reuses the cache held by CacheRetainFragment when there is one. Otherwise it builds one
		// with a capacity of one eighth of the max heap in KiB. For example, a 256 MiB heap is
		// 262144 KiB, which gives a 32768 KiB cache. sizeOf reports KiB too, so the units agree.
		CacheRetainFragment retainedFragment = CacheRetainFragment.getOrCreate(getSupportFragmentManager());
		thumbnailCache = retainedFragment.cache;

		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;

		if (thumbnailCache == null) {
			thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return bitmapSize(key, value);
				}

				protected int bitmapSize(String key, Bitmap bitmap) {
					// getByteCount is used from API 12, and BitmapCompat on older devices. Integer
					// division counts a bitmap under 1 KiB as 0.
					if (Build.VERSION.SDK_INT >= 12)
						return bitmap.getByteCount() / 1024;
					else
						return BitmapCompat.getAllocationByteCount(bitmap) / 1024;
				}
			};

			retainedFragment.cache = thumbnailCache;
		}
	}

	public void putThumbnail(String key, Bitmap bitmap) {
		// An existing entry for the key is kept, not replaced, and null bitmaps are dropped.
		if (getThumbnail(key) == null && bitmap != null)
			thumbnailCache.put(key, bitmap);
	}

	public Bitmap getThumbnail(String key) {
		// Requires initThumbnailCache to have run. A hit also marks the key as recently used in
		// the LRU order.
		return thumbnailCache.get(key);
	}

	@Override
	public void putBitmap(String key, Bitmap value) {
		putThumbnail(key, value);
	}

	@Override
	public Bitmap getBitmap(String key) {
		return getThumbnail(key);
	}

	/**
	 * Reacts only to results whose parent_id equals the current folder. A missing extra reads as
	 * 0, which matches only when getCurrentFolderId also returns 0.
	 */
	public class UploadResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			long parentId = intent.getLongExtra("parent_id", 0);

			if (parentId == getCurrentFolderId()) {
				if ("uploader_finished".equals(action)) {
					onUploadFinished();
				} else if ("uploader_failed".equals(action)) {
					onUploadFailed(intent);
				}
			}
		}
	}

	/**
	 * Runs refreshAfterPermissionChange for each permissions_updated broadcast received while the
	 * activity is resumed.
	 */
	public class PermissionsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("permissions_updated".equals(action)) {
				// Apply the permissions change.
				refreshAfterPermissionChange();
			}
		}
	}

	/**
	 * Synchronizes the file data changes with the server.
	 */
	private class RenameTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Inputs are captured by the constructor; doInBackground reads no execute params.
		 */
		private long id;
		private String name;
		private boolean isFolder;
		private boolean isShared;

		/**
		 * Set on the worker thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground finishes.
		 */
		ApiException exception;

		public RenameTask(long id, String name, boolean isFolder, boolean isShared) {
			this.id = id;
			this.name = name;
			this.isFolder = isFolder;
			this.isShared = isShared;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the work. It replaces loadingDialog, so the field
			// points at the most recently started task's dialog.
			OrientationUtils.adjustOrientation(BelrarexBrowserActivity.this);
			loadingDialog = OrientationUtils.showProgressDialog(BelrarexBrowserActivity.this, R.string.loading);
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				if (isFolder)
					FolderManager.renameFolder(BelrarexBrowserActivity.this, id, name, isShared);
				else
					FileCacheManager.updateFileMetadata(BelrarexBrowserActivity.this, id, name);
			} catch (ApiException e) {
				this.exception = e;
			}
			// The return value is not used. Success is signalled by exception staying null.
			return true;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (!isCancelled()) {
				// onItemRenamed runs only on success. The dialog is dismissed and orientation
				// unlocked in both outcomes.
				if (exception != null) {
					showError();
				} else {
					onItemRenamed(name);
				}

				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();

				OrientationUtils.unlockOrientation(BelrarexBrowserActivity.this);
			}
		}

		/**
		 * ApiException turns itself into a localized message for the toast.
		 */
		private void showError() {
			String exceptionMessage = exception.getErrorMessage(BelrarexBrowserActivity.this);
			ToastUtils.showToast(BelrarexBrowserActivity.this, exceptionMessage);
		}
	}

	/**
	 * Creates a folder with the given name inside the current folder.
	 */
	private class CreateFolderTask extends AsyncTask<Object, Object, Object> {
		private String name;

		ApiException exception;

		public CreateFolderTask(String name) {
			// Holds the already trimmed name from onTextConfirmed.
			this.name = name;
		}

		@Override
		protected void onPreExecute() {
			OrientationUtils.adjustOrientation(BelrarexBrowserActivity.this);
			loadingDialog = OrientationUtils.showProgressDialog(BelrarexBrowserActivity.this, R.string.loading);
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Create the folder on the server.
				boolean fromRoot = currentPath == null && folderId == 0;
				FolderManager.createFolder(BelrarexBrowserActivity.this, name, getCurrentFolderId(), fromRoot);
			} catch (ApiException e) {
				this.exception = e;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (!isCancelled()) {
				// Unlike the rename and file delete tasks, success here calls no subclass hook.
				if (exception != null) {
					showError();
				}

				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();

				OrientationUtils.unlockOrientation(BelrarexBrowserActivity.this);
			}
		}

		private void showError() {
			String exceptionMessage = exception.getErrorMessage(BelrarexBrowserActivity.this);
			ToastUtils.showToast(BelrarexBrowserActivity.this, exceptionMessage);
		}
	}

	private class FileDeleteTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Filled from the execute params in doInBackground.
		 */
		FileInfo file;
		ApiException exception;

		@Override
		protected void onPreExecute() {
			OrientationUtils.adjustOrientation(BelrarexBrowserActivity.this);
			loadingDialog = OrientationUtils.showProgressDialog(BelrarexBrowserActivity.this, R.string.loading);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// params must hold one FileInfo, as passed by startFileDeleteTask.
			this.file = ((FileInfo[]) params)[0];
			try {
				FileCacheManager.deleteFile(BelrarexBrowserActivity.this, file);
			} catch (ApiException e) {
				this.exception = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (!isCancelled()) {
				if (exception != null) {
					showError();
				} else {
					// Only a successful file delete notifies the subclass.
					onFileDeleted();
				}

				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				OrientationUtils.unlockOrientation(BelrarexBrowserActivity.this);
			}
		}

		private void showError() {
			String exceptionMessage = exception.getErrorMessage(BelrarexBrowserActivity.this);
			ToastUtils.showToast(BelrarexBrowserActivity.this, exceptionMessage);
		}
	}

	private class FolderDeleteTask extends AsyncTask<Object, Object, Object> {
		ApiException exception;
		/**
		 * Filled from the one-element array passed by startFolderDeleteTask.
		 */
		FolderItem folder;

		@Override
		protected void onPreExecute() {
			OrientationUtils.adjustOrientation(BelrarexBrowserActivity.this);
			loadingDialog = OrientationUtils.showProgressDialog(BelrarexBrowserActivity.this, R.string.loading);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// params must hold one FolderItem, as passed by startFolderDeleteTask.
			this.folder = ((FolderItem[]) params)[0];
			try {
				// Passes the application context, where the file delete passes the activity.
				FolderManager.deleteFolder(getApplicationContext(), folder);
			} catch (ApiException e) {
				this.exception = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (!isCancelled()) {
				if (exception != null) {
					showError();
				}

				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				OrientationUtils.unlockOrientation(BelrarexBrowserActivity.this);
			}
		}

		private void showError() {
			String exceptionMessage = exception.getErrorMessage(BelrarexBrowserActivity.this);
			ToastUtils.showToast(BelrarexBrowserActivity.this, exceptionMessage);
		}
	}

	/**
	 * Start and finish of a sync toggle the progress indicator. Block locks orientation and shows
	 * blockingDialog with the logout message. Unblock dismisses it, unlocks orientation and
	 * finishes the activity.
	 */
	public class SyncStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("synchronize_started".equals(action)) {
				// Show progress when the synchronization starts running.
				showProgress();
			} else if ("synchronize_finished".equals(action)) {
				hideProgress();
			} else if ("action_block_ui".equals(action)) {
				OrientationUtils.adjustOrientation(BelrarexBrowserActivity.this);
				blockingDialog = OrientationUtils.showProgressDialog(BelrarexBrowserActivity.this, R.string.dialog_logout_message);
			} else if ("action_unblock_ui".equals(action)) {
				if (blockingDialog != null)
					blockingDialog.dismiss();

				OrientationUtils.unlockOrientation(BelrarexBrowserActivity.this);

				// The activity closes as soon as the blocking step ends.
				finish();
			}
		}
	}

	/**
	 * Uses the indeterminate indicator instead of loadingDialog, so orientation is not locked
	 * while the link is fetched.
	 */
	private class ShareLinkTask extends AsyncTask<Object, Object, Object> {
		FileInfo file;
		ApiException exception;

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Receives the one-element FileInfo array passed by shareFile.
			return fetchLink((FileInfo[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLinkReady((String) result);
		}

		protected String fetchLink(FileInfo... files) {
			String link = null;
			// Only the first file is used. It is kept so onLinkReady can name it in the share
			// text.
			this.file = files[0];

			try {
				link = FileCacheManager.getPreviewUrl(BelrarexBrowserActivity.this, file);
			} catch (ApiException e) {
				this.exception = e;
			}

			return link;
		}

		private void showError() {
			String exceptionMessage = exception.getErrorMessage(BelrarexBrowserActivity.this);
			ToastUtils.showToast(BelrarexBrowserActivity.this, exceptionMessage);
		}

		protected void onLinkReady(String link) {
			// A null link means the fetch failed. Progress is hidden in both outcomes, before the
			// share chooser opens or the error toast shows.
			if (link != null) {
				hideProgress();
				sendShareIntent(file, link);
			} else {
				hideProgress();
				showError();
			}
		}
	}
}
