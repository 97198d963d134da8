/*
 * Folder operations that combine the local database with calls to the server. Read paths only
 * query the data access layer: listing folders and files, finding the root, camera and named child
 * folders, parent lookups and shared-folder aliases. Write paths (create, rename, delete) build an
 * ApiClient from the signed-in account and this device's id, call the server, and then write the
 * result to the local database. They then start the synchronizer service with metadata_only and
 * force_sync set. Lookups by name depend on the Belrarex-Root folder under the account folder, and
 * 0 means "not found" throughout.
 */
package com.belrarex.cache;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrarex.api.ApiClient;
import com.belrarex.api.ApiException;
import com.belrarex.database.BelrarexDao;
import com.belrarex.model.CloudFile;
import com.belrarex.model.FileItem;
import com.belrarex.model.FolderItem;
import com.belrarex.model.ItemDetails;
import com.belrarex.model.SyncRecord;
import com.belrarex.model.UploadTask;
import com.belrarex.service.BelrarexSynchronizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FolderManager {
	/**
	 * Returns the folders for folderIds, then the files of each id in array order. When
	 * includeFiles is true, folderIds is iterated and must not be null.
	 */
	public static List getFolders(Context context, long[] folderIds, BelrarexDao.SortOrder sortOrder, boolean includeFiles) {
		// Child folders of all ids come from one query, while files are fetched per id, so the
		// files follow folderIds order.
		List<FolderItem> directories = BelrarexDao.getChildDirectories(context, folderIds, sortOrder);
		List<FileItem> files = new ArrayList<FileItem>();

		if (includeFiles) {
			for (int i = 0; i < folderIds.length; i ++) {
				files.addAll(BelrarexDao.getFilesByParent(context, folderIds[i], sortOrder));
			}
		}

		// The list is sized for both parts, and folders always come before files.
		List totalList = new ArrayList(directories.size() + files.size());
		totalList.addAll(directories);
		
		if (includeFiles) {
			totalList.addAll(files);
		}
		
		return totalList;
	}
	
	public static long getRootDirectoryId(Context context, long folderId, BelrarexDao.SortOrder sortOrder) {
		return BelrarexDao.getRootDirectoryId(context, folderId, sortOrder);
	}

	/**
	 * Marks the folder deleted on the server, stores the returned time as its local deletion
	 * time, then starts a forced metadata-only sync. If the server call throws, nothing is stored
	 * locally.
	 */
	public static void deleteFolder(Context context, FolderItem folder) throws ApiException {
		// The client is set up in three steps: username and password, this device's id as the
		// synched device, then username with the device id. The last setCredentials call is the
		// one in force for the server call.
		String deviceId = DeviceHelper.getAndroidId(context);
		// A signed-in account is required here, since details is used without a check;
		// getDeviceFolders shows that getAccount can return null.
		ItemDetails details = SessionStore.getAccount(context);
		ApiClient apiClient = new ApiClient(context);
		apiClient.setCredentials(details.getUsername(), details.getPassword());
		apiClient.setDeviceSynched(deviceId);
		apiClient.setCredentials(details.getUsername(), deviceId);

		String deletionTime = apiClient.markFolderDeleted(String.valueOf(folder.getId()));
		// The deletion time string from the server is stored unchanged on the local directory row.
		BelrarexDao.setDirectoryDeletionTime(context, folder.getId(), deletionTime);
		//then sync
		Intent syncService = new Intent(context, BelrarexSynchronizer.class);
		syncService.putExtra("metadata_only", true);
		syncService.putExtra("force_sync", true);
		// startService returns at once, so the sync runs after this method has returned.
		context.startService(syncService);
	}

	public static String getSharedFolderName(Context context, long folderId) {
		// Shared-folder rows are keyed by directory id and device id, so this device's entry is
		// needed. Without it, an empty string is returned.
		CloudFile mDevice = DeviceHelper.findThisDevice(context);

		if(mDevice == null) {
			return new String("");
		}

		List<UploadTask> sharedFolders =  BelrarexDao.queryUploadTasks(context, "SharedFolder", "DirectoryId = ? AND DeviceId = ?", new String[]{String.valueOf(folderId), String.valueOf(mDevice.getId())}, null);
		if(sharedFolders.size() > 0) {
			// Only the first matching row is used, and a null alias is returned as an empty
			// string.
			String returnValue = (sharedFolders.get(0)).getAlias();
			return returnValue != null ? returnValue : new String("");
		}

		return new String("");

	}

	public static void setSharedFolderName(Context context, long folderId, String folderName) {
		CloudFile mDevice = DeviceHelper.findThisDevice(context);

		if(mDevice == null) {
			return;
		}

		// The alias is changed on the in-memory rows, but the stored value is written by
		// updateSharedFolderAlias. That call takes only folderId and name, and it runs once for
		// each matching row.
		List<UploadTask> sharedFolders =  BelrarexDao.queryUploadTasks(context, "SharedFolder", "DirectoryId = ? AND DeviceId = ?", new String[]{String.valueOf(folderId), String.valueOf(mDevice.getId())}, BelrarexDao.SortOrder.ORDER_A_Z);
		if(sharedFolders.size() > 0) {
			Iterator<UploadTask> rows = sharedFolders.iterator();
			while(rows.hasNext()) {
				rows.next().setAlias(folderName);
				BelrarexDao.updateSharedFolderAlias(context, folderId, folderName);
			}
		}
	}
 

	/**
	 * The server rename comes first. If it throws ApiException, neither the database nor the alias
	 * is changed and no sync starts.
	 */
	public static void renameFolder(Context context, long folderId, String newName, boolean onlyLocal) throws ApiException {
		ApiClient apiClient = new ApiClient(context);
		String deviceId = DeviceHelper.getAndroidId(context);
		ItemDetails details = SessionStore.getAccount(context);
		apiClient.setCredentials(details.getUsername(), details.getPassword());
		apiClient.setDeviceSynched(deviceId);
		apiClient.setCredentials(details.getUsername(), deviceId);
		//Update the cloud
		apiClient.renameFolder(folderId, newName);
		//Then update the database
		if(!onlyLocal) {
			// This runs only when onlyLocal is false; the alias update and the sync below run in
			// both cases.
			BelrarexDao.updateName(context, "Directory", folderId, newName);
		}
		// This does nothing if this device has no registered entry.
		setSharedFolderName(context, folderId, newName);
		//sync
		Intent syncService = new Intent(context, BelrarexSynchronizer.class);
		syncService.putExtra("metadata_only", true);
		syncService.putExtra("force_sync", true);
		context.startService(syncService);
	}

	public static long getRootFolderId(Context context, String accountName) {
		// The root is the "Belrarex-Root" child of the account's root folder. A result of 0 means it
		// was not found.
		return findChildFolderId(context, accountName, "Belrarex-Root");
	}

	public static long findChildFolderId(Context context, String accountName, String folderName) {
		// The account folder is looked up by the account name. Its direct children are then
		// scanned A-Z for an exact, case-sensitive title match, and the first match wins. The
		// result is 0 when the account folder or the child is missing.
		FolderItem root = BelrarexDao.getDirectoryByName(context, accountName);
		if (root != null) {
			List<FolderItem> sortedFolders = BelrarexDao.getChildDirectories(context, new long [] { root.getId() }, BelrarexDao.SortOrder.ORDER_A_Z);
			for (FolderItem folder : sortedFolders) {
				if (folderName.equals(folder.getTitle())) {
					return folder.getId();
				}
			} 
		}

		return 0L;
	}

	private static long getCameraFolderId(Context context, String accountName) {
		// Same scan one level deeper: a child titled Camera under Belrarex-Root. If either folder
		// is missing, the result is 0.
		long rootFolderId = FolderManager.getRootFolderId(context, accountName);

		if (rootFolderId != 0L) {
			List<FolderItem> sortedFolders = BelrarexDao.getChildDirectories(context, new long [] { rootFolderId }, BelrarexDao.SortOrder.ORDER_A_Z);
			for (FolderItem folder : sortedFolders) {
				if ("Camera".equals(folder.getTitle())) {
					return folder.getId();
				}
			}
		}
		
		return 0L;
	}

	/**
	 * Creates the camera folder under the account's root folder and starts
	 * a metadata sync.
	 */
	private static boolean createCameraFolder(Context context, String accountName) {
		long rootFolderId = FolderManager.getRootFolderId(context, accountName);
		boolean folderCreated = false;

		// Without a Belrarex-Root folder, nothing is created and false is returned. An ApiException
		// is logged and also returns false.
		if (rootFolderId != 0) {
			// forcefully create the folders by not checking if they already exist.
			ApiClient apiClient = new ApiClient(context);
			ItemDetails details = SessionStore.getAccount(context);
			try {
				apiClient.setCredentials(details.getUsername(), details.getPassword());
				// Unlike the other write paths, the account name is passed here as the synched
				// device and as the second credential, not the Android id.
				apiClient.setDeviceSynched(accountName);
				apiClient.setCredentials(details.getUsername(), accountName);
				FolderItem newFolder = apiClient.addDirectory(rootFolderId, "Camera", false);
				newFolder.setModifiedDate("0000-01-01");

				ArrayList<FolderItem> folders = new ArrayList<FolderItem>();
				folders.add(newFolder);

				BelrarexDao.saveDirectories(context, folders);
				// The sync record links the new folder id to its parent, with the version the
				// server returned and an empty string. It is saved after the folder row and before
				// the sync starts.
				SyncRecord newRecord = new SyncRecord(newFolder.getId(), rootFolderId, newFolder.getVersion(), "");
				ArrayList<SyncRecord> records = new ArrayList<SyncRecord>();
				records.add(newRecord);
				BelrarexDao.saveDirectoryRollups(context, records);

				Intent i = new Intent(context, BelrarexSynchronizer.class);
				i.putExtra("metadata_only", true);
				i.putExtra("force_sync", true);
				context.startService(i);

				folderCreated = true;
			} catch (ApiException ae) {
				Log.w(DeviceHelper.class.getName(), "Couldn't create camera folder", ae);
			}
		}

		return folderCreated;
	}


	public static long getOrCreateCameraFolder(Context context, String accountName) {		
		// When the folder is missing, it is created and then looked up again in the database. That
		// second lookup decides the result, and the boolean from createCameraFolder is not used.
		// The result stays 0 when Belrarex-Root is missing or the server call failed.
		long cameraFolderId = getCameraFolderId(context, accountName);

		if (cameraFolderId == 0L) {
			createCameraFolder(context, accountName);
			cameraFolderId = getCameraFolderId(context, accountName);
		}

		return cameraFolderId;
	}

	public static ArrayList<FileItem> getParentFolders(Context context, long id) {
		// The DAO result is cast to ArrayList, so any other runtime list type throws
		// ClassCastException.
		return (ArrayList) BelrarexDao.getAncestorDirectories(context, new long[] {id});

	}

	public static void createFolder(Context context, String newName, long currentDir, boolean syncFolder) throws ApiException {

			ApiClient apiClient = new ApiClient(context);			
			String deviceId = DeviceHelper.getAndroidId(context);
			ItemDetails details = SessionStore.getAccount(context);
			apiClient.setCredentials(details.getUsername(), details.getPassword());
			apiClient.setDeviceSynched(deviceId);
			apiClient.setCredentials(details.getUsername(), deviceId);
		
			// syncFolder is passed on to the server call. If the server throws ApiException,
			// nothing is saved locally and no sync starts.
			FolderItem newFolder = apiClient.addDirectory(currentDir, newName, syncFolder);
			newFolder.setModifiedDate("0000-01-01");

			ArrayList<FolderItem> folders = new ArrayList<FolderItem>();
			ArrayList<SyncRecord> allRollups = new ArrayList<SyncRecord>();
			
			// The parent link uses currentDir, so the local tree places the new folder under the
			// directory it was created from.
			SyncRecord newRecord = new SyncRecord(newFolder.getId(), currentDir, newFolder.getVersion(), "");
			folders.add(newFolder);
			allRollups.add(newRecord);
			
			BelrarexDao.saveDirectories(context, folders);
			BelrarexDao.saveDirectoryRollups(context, allRollups);
			// sync the directory records immediately
			Intent synchIntent = new Intent(context, BelrarexSynchronizer.class);
			synchIntent.putExtra("metadata_only", true);
			synchIntent.putExtra("force_sync", true);
			context.startService(synchIntent);			
	}
	
	/**
	 * Retrieves the folders of the signed-in account, or an empty list if
	 * there is no account.
	 */
	public static List getDeviceFolders(Context context, boolean includeFiles, BelrarexDao.SortOrder sortOrder) {
		// A new list is returned each time, so callers may change it.
		List rv = new ArrayList();
		ItemDetails details = SessionStore.getAccount(context);
		if(details != null) {
			rv.addAll(BelrarexDao.getSharedItems(context, details.getUsername(), includeFiles, sortOrder));
		}
		return rv;
	}

	/**
	 * A folder is flagged shared when any current parent is titled "Belrarex-Share", ignoring case.
	 * The flag is never cleared, non-folders are skipped, and each folder costs one query. A parent
	 * with a null title throws.
	 */
	public static void markSharedFolders(Context context, List list) {
		
        // The unchecked cast means any element that is not a FileItem throws ClassCastException
        // when the loop reaches it.
        for (FileItem item : (List<FileItem>) list) {
            if (item instanceof FolderItem) {
            	List<FileItem> parents = getParentFolders(context, item.getId());
            	Iterator<FileItem> parentIterator = parents.iterator();
            	while(parentIterator.hasNext()) {
            		// The scan goes on after a match; more matches only set the same flag again.
            		if(parentIterator.next().getTitle().equalsIgnoreCase("Belrarex-Share")) {
            			((FolderItem) item).setShared(true);
            		}
            	}
            }
        }
        
	}

}
