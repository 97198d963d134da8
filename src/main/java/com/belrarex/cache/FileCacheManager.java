package com.belrarex.cache;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.belrarex.AppConfig;
import com.belrarex.api.ApiClient;
import com.belrarex.api.ApiException;
import com.belrarex.api.ApiException.ErrorType;
import com.belrarex.database.BelrarexDao;
import com.belrarex.model.CloudFile;
import com.belrarex.model.FileInfo;
import com.belrarex.model.FolderItem;
import com.belrarex.model.ItemDetails;
import com.belrarex.model.NamedSize;
import com.belrarex.model.SyncRecord;
import com.belrarex.model.UploadTask;
import com.belrarex.service.BelrarexDownloader;
import com.belrarex.service.BelrarexSynchronizer;
import com.belrarex.service.BelrarexThumbnailDownloader;
import com.belrarex.service.BelrarexUploader;
import com.belrarex.utils.AppUtils;
import com.belrarex.utils.DeviceDataReader;
import com.belrarex.utils.FileUtils;
import com.belrarex.utils.ImportedFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class FileCacheManager {

	/**
	 * The file name suffixes are none for NO_THUMBNAILS, "_small" for SMALL_THUMBNAILS and "_prev"
	 * for MEDIUM_THUMBNAILS.
	 */
	public enum ThumbnailType {
		/** Original file. */
		NO_THUMBNAILS,
		/** Small thumbnail. */
		SMALL_THUMBNAILS,
		/** Medium thumbnail. */
		MEDIUM_THUMBNAILS,
	}		

	public static boolean isCameraSyncEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("synchronize_camera", false); 
	}

	private static boolean isCameraSyncAllowedOnMobile(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String option;
		// Evaluation builds read the camera video option key instead.
		if (AppConfig.cameraVideoEnabled) {
			option = preferences.getString("synchronize_camera_video_option", "wifi");
		} else {
			option = preferences.getString("synchronize_camera_option", "wifi");
		}
		return "synchronize_3G".equals(option);
	}

	private static boolean isFavoritesSyncAllowedOnMobile(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String option = preferences.getString("synchronize_favorites_option", "wifi");
		return "synchronize_3G".equals(option);
	}

	
	/***	Public methods	*/
	/**	
	 * Downloads the file occurred in the database and returns its location.
	 * This is 	synchronous call - should be executed in AsyncTask.
	 * @param context
	 * @param file
	 * @return downloaded file, or null if the download failed
	 * @throws ApiException 
	 */
	public static File downloadFile(Context context, FileInfo file) throws ApiException {

		// Destination file
		File destination = getThumbnailFile(context, file, ThumbnailType.NO_THUMBNAILS);
		// An existing destination is returned without contacting the server. getThumbnailFile has
		// already deleted it if it was outdated.
		if (destination.exists()) {
			return destination;
		}

		// Temp file to download to
		File temp = getDownloadTempFile(context, destination);
		if (temp.exists()) {
			temp.delete();
		}

		// Establish new session
		ItemDetails details = SessionStore.getAccount(context);
		if (details == null) {
			// Without a stored account there are no credentials, so the call fails before any
			// network request.
			throw new ApiException(ErrorType.INVALID_REQUEST);
		}
		ApiClient httpClient = new ApiClient(context);
		httpClient.setCredentials(details.getUserName(), details.getPassword());

		// Link type 2 is the same one getDownloadUrl uses; getPreviewUrl uses 3.
		String downloadUrl = httpClient.getSharedLink(String.valueOf(file.getId()), 2);

		// Download file
		try {
			URL url = new URL(downloadUrl);
			URLConnection connection = url.openConnection();
			connection.connect();
			// The destination is only written after the whole download reached the temp file, so
			// the exists() shortcut at the top does not pick up a half-downloaded stream.
			FileUtils.copyStream(new BufferedInputStream(connection.getInputStream()), temp);

			// Copy file to its destination once downloaded.
			FileUtils.copyFile(temp, destination);				
		}
		catch (Exception exception) {
			// Any failure while downloading or copying makes the method return null instead of a
			// file.
			destination = null;
			new ApiException(exception, ErrorType.UNREACHABLE);
		}
		finally {
			// The temp copy is removed on success and failure alike, leaving only the destination.
			if (temp.exists()) {
				temp.delete();
			}
		}

		return destination;

	}	

	public static boolean hasThumbnail(Context context, FileInfo item, ThumbnailType type) {
		return getThumbnailFile(context, item, type).exists();
	}
	
	public static boolean hasMediumThumbnail(Context context, FileInfo item) {
		return getThumbnailFile(context, item, ThumbnailType.MEDIUM_THUMBNAILS).exists();
	}

	/**
	 * Returns linear list of all file entires in download cache 
	 * sorted according to current sort order preference.
	 * 
	 * Synchronous call.
	 *  
	 * @param context
	 * @return list of all file entires sorted by preference
	 */
	public static List getFileEntries(Context context) {

		BelrarexDao.SortOrder order = SessionStore.getOrderBy(context);
		return BelrarexDao.getFavoriteFiles(context, order);

	}
	
	/**
	 * Returns existing file or just {@link File} object/path for non-existing one.
	 * An outdated cached file is deleted.
	 * 
	 * Synchronous call.
	 * 
	 * @param context
	 * @param fileInfo
	 * @param thumbnailType
	 */
	public static File getThumbnailFile(Context context, FileInfo fileInfo, ThumbnailType thumbnailType) {
		File root = AppUtils.getStorageDirectory(context);
		String folder = "panda/.temp";
		// Only full-size copies of favorites go to panda/favorites. Every thumbnail and every
		// non-favorite copy goes to panda/.temp, which clearTempFolder empties.
		if (fileInfo.isFavorite() && (thumbnailType == ThumbnailType.NO_THUMBNAILS)) {
			folder = "panda/favorites";
		}
		File result = new File(root, folder);
		result.mkdirs();

		String extension = FileUtils.getFileExtension(fileInfo.getName());

		String template = "";

		if (thumbnailType == ThumbnailType.MEDIUM_THUMBNAILS) {
			template = "_prev";
		}
		else if (thumbnailType == ThumbnailType.SMALL_THUMBNAILS) {
			template = "_small";
		}
		
		// Example: for id 42 and a name whose extension is jpg, MEDIUM gives "42_prev.jpg" under
		// panda/.temp, and NO_THUMBNAILS for a favorite gives "42.jpg" under panda/favorites.
		String filePath = fileInfo.getId() + template + "." + extension;		
		result = new File(result, filePath);
		// A stale file is deleted here, so the returned File may no longer exist even if it did
		// before the call. Callers test exists() afterwards, and hasThumbnail and
		// hasMediumThumbnail share this side effect.
		if (result.exists())
		{
			// Check the thumbnail is up-to-date.
			if (!isThumbnailUpToDate(context, fileInfo, result))
			{
				result.delete();
			}
		}
		
		return result;
	}
	
	/**
	 * Compare file's modification time with cached thumbnail.
	 * Both are expected to be in milliseconds according to Date.getTime() call.
	 * 
	 * Synchronous call.
	 * 
	 * @param context
	 * @param fileInfo
	 * @param file existing downloaded file
	 * @return true if last thumbnail is up-to-date
	 */
	private static boolean isThumbnailUpToDate(Context context, FileInfo fileInfo, File file)
	{
		// Starts false, so with no modification date the cached file counts as outdated and
		// getThumbnailFile deletes it on every call, sending an error report each time.
		boolean isUpToDate = false;

		Date modDate = fileInfo.getModifiedDateValue();
		if (modDate != null)
		{
			// Both values are milliseconds, and the cache is current when the server time is not
			// later than the local file's. For example, a file modified at 1000 and written
			// locally at 1500 is current; one modified at 2000 is not.
			isUpToDate = (modDate.getTime() <= file.lastModified());
		}
		else
		{
			// Modification time is missing; report it to the server.
			ItemDetails details = SessionStore.getAccount(context);
			ApiClient client = new ApiClient(context);
			client.setCredentials(details.getUserName(), details.getPassword());
			String accessToken = new String("File modification time cannot be computed in GetFile.");
			try {
				client.printLog(accessToken);
			} catch (ApiException e) {
				e.printStackTrace();
			}				
		}

		return isUpToDate;
	}
	
	/**
	 * Returns name of temporary file as a download destination.
	 * 
	 * Synchronous call.
	 * 
	 * @param context
	 * @param destination file to copy from temp
	 * @return {@link File} object
	 */
	public static File getDownloadTempFile(Context context, File destination) {
		File root = AppUtils.getStorageDirectory(context);
		// The temp name equals the destination's name, inside the "downloading" subfolder that
		// clearTempFolder skips. Two downloads of the same target share one temp file; the
		// thumbnail download methods are synchronized on the class.
		File result = new File(root, "panda/.temp/downloading");
		result.mkdirs();

		// Temp file to download to
		String tempPath = destination.getName();
		result = new File(result, tempPath);

		return result;
	}


	/**
	 * Marks the file deleted on the server and requests metadata only synchronization.
	 * 
	 * Synchronous call.
	 * 
	 * @param context
	 * @param fileInfo to be deleted
	 * @throws ApiException
	 */
	public static void deleteFile (Context context, FileInfo fileInfo) throws ApiException {
		String deviceID = DeviceHelper.getAndroidId(context); 
						
		// Delete the cached file
		File file = getThumbnailFile(context, fileInfo, ThumbnailType.NO_THUMBNAILS);
		// The local copy is removed before any server call, so it is gone even if marking the
		// deletion fails.
		if (file != null) {
			file.delete();
		}	
		
		//add file id to db for deletion
		ItemDetails details = SessionStore.getAccount(context);
		ApiClient httpClient = new ApiClient(context);
		httpClient.setCredentials(details.getUserName(), details.getPassword());

		// Mark device synchronized
		httpClient.setDeviceSynched(deviceID);
		// After the device is marked synchronized, later calls on this client authenticate with
		// the device ID in place of the password.
		httpClient.setCredentials(details.getUserName(), deviceID);
		
		String status = httpClient.markFileDeleted(String.valueOf(fileInfo.getId()));
		// The status returned by the server is stored as-is in the local database.
		BelrarexDao.setFileDeletionTime(context, fileInfo.getId(), status);

		//start synchronization
		Intent intent = new Intent(context, BelrarexSynchronizer.class);
		intent.putExtra("metadata_only", true);
		intent.putExtra("force_sync", true);
		context.startService(intent);		
	}
	
	public static void updateFileMetadata(Context context, long fileId, String newName) throws ApiException {
		ApiClient httpClient = new ApiClient(context);
		String deviceID = DeviceHelper.getAndroidId(context);
		ItemDetails details = SessionStore.getAccount(context);
		httpClient.setCredentials(details.getUserName(), details.getPassword());

		// Mark device synchronized
		httpClient.setDeviceSynched(deviceID);
		httpClient.setCredentials(details.getUserName(), deviceID);
		
		// The server rename comes first. If it throws, the local name is unchanged and no sync
		// starts.
		httpClient.renameFile(fileId, newName);
		BelrarexDao.updateName(context, "File", fileId, newName);
		
		//start synchronization
		Intent intent = new Intent(context, BelrarexSynchronizer.class);
		intent.putExtra("metadata_only", true);
		intent.putExtra("force_sync", true);
		context.startService(intent);
	}
	
	/**	
	 * Downloads the medium thumbnail occurred in the db and returns its location.
	 * This is 	synchronous call - should be executed in AsyncTask.
	 * @param context
	 * @param file
	 * @return file
	 * @throws ApiException 
	 */
	public synchronized static File downloadMediumThumbnail(Context context, FileInfo file) throws ApiException {
		String deviceID = DeviceHelper.getAndroidId(context);

		// Destination file
		File destination = getThumbnailFile(context, file, ThumbnailType.MEDIUM_THUMBNAILS);

		// Temp file to download to
		File temp = getDownloadTempFile(context, destination);

		if (temp.exists()) {
			temp.delete();
		}

		if(!destination.exists()){

			// Establish new session
			ItemDetails details = SessionStore.getAccount(context);
			ApiClient httpClient = new ApiClient(context);
			httpClient.setCredentials(details.getUserName(), details.getPassword());

			// Download the thumbnail
			try {
				FileUtils.copyStream(httpClient.getThumbnail(String.valueOf(file.getId()), "2"), temp);				
				FileInputStream fis = new FileInputStream(temp);
				byte[] bs = new byte[8];
				fis.read(bs);
				String firstEightChar = new String(bs);
				// The server's error body begins with {"error", exactly 8 characters, matching the
				// 8 bytes read. A shorter response leaves the rest of the array zero and cannot
				// match.
				if(firstEightChar.equalsIgnoreCase("{\"error\"")){//Thumbnail could not be retrieved
					fis.close();
					fis = new FileInputStream(temp);
					try {
						// Parses the error body. A JSONException is only logged, and the method
						// then returns null.
						ApiClient.readJson(fis);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return null;
				}
				else{	
					fis.close();
					// Copy file to its destination once downloaded.
					FileUtils.copyFile(temp, destination);				
				}
			}
			catch (ApiException exception) {
				// When the server response is not available,
				// store an empty "downloaded" thumbnail.
				String message = exception.toString();
				if (message.contains("server response not available")) {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(temp);
						// The 16 KB buffer is written with length 0, so the placeholder file is
						// empty. Once it is copied to the destination, later calls find it and
						// skip the network until it is judged outdated.
						byte buffer[] = new byte[1024 * 16]; // 16k
						fos.write(buffer, 0, 0);
						fos.flush();
					} catch(Exception e) {
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} 
							catch (IOException ioe) {
								ioe.printStackTrace();
							}
						}
					}
					
					FileUtils.copyFile(temp, destination);
				}
				else {
					// Any other ApiException reaches the caller.
					throw exception;
				}
			}
			catch (Exception exception) {
				// Failures other than ApiException make the method return null.
				destination = null;
				new ApiException(exception, ErrorType.UNREACHABLE);
			}		
			finally {
				if (temp.exists()) {
					temp.delete();
				}
			}
		}
		
	
		return destination;
	}

	public synchronized static File downloadSmallThumbnail(Context context, FileInfo file) throws ApiException {

		String deviceID = DeviceHelper.getAndroidId(context);

		// Destination file
		File destination = getThumbnailFile(context, file, ThumbnailType.SMALL_THUMBNAILS);

		// Temp file to download to
		File temp = getDownloadTempFile(context, destination);

		if (temp.exists()) {
			temp.delete();
		}

		if(!destination.exists()){

			// Without a valid session this returns null and makes no network request.
			if (SessionStore.isSessionValid(context))
			{
				// Establish new session
				ItemDetails details = SessionStore.getAccount(context);
				ApiClient httpClient = new ApiClient(context);
				httpClient.setCredentials(details.getUserName(), details.getPassword());

				// Download the thumbnail
				try {
					FileUtils.copyStream(httpClient.getThumbnail(String.valueOf(file.getId()), "4"), temp);
					FileInputStream fis = new FileInputStream(temp);
					byte[] bs = new byte[8];
					fis.read(bs);
					String firstEightChar = new String(bs);
					if(firstEightChar.equalsIgnoreCase("{\"error\"")){//Thumbnail could not be retrieved
						fis.close();
						fis = new FileInputStream(temp);
						try {
							ApiClient.readJson(fis);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return null;
					}
					else{			
						fis.close();
						// Copy file to its destination once downloaded.
						FileUtils.copyFile(temp, destination);				
					}
				}
				catch (ApiException exception) {
					// ApiExceptions reach the caller; any other failure is logged and yields null.
					throw exception;
				}
				catch (Exception exception) {
					exception.printStackTrace();
					return null;
				}		
				finally {
					if (temp.exists()) {
						temp.delete();
					}
				}
			}
			else
			{
				return null;
			}
		}

		return destination;
	}

	/**
	 * Returns preview Url of the file.
	 * 
	 * @param context
	 * @param fileInfo
	 * @return preview url
	 * @throws ApiException
	 */
	public static String getPreviewUrl(Context context, FileInfo fileInfo) throws ApiException {
		// Get preview Url
		ItemDetails details = SessionStore.getAccount(context);
		ApiClient httpClient = new ApiClient(context);
		httpClient.setCredentials(details.getUserName(), details.getPassword());
		return httpClient.getSharedLink(String.valueOf(fileInfo.getId()), 3);
	}

	public static String getDownloadUrl(Context context, FileInfo fileInfo) throws ApiException {
		// Get download Url
		ItemDetails details = SessionStore.getAccount(context);
		ApiClient httpClient = new ApiClient(context);
		httpClient.setCredentials(details.getUserName(), details.getPassword());
		return httpClient.getSharedLink(String.valueOf(fileInfo.getId()), 2);
	}

	/**
	 * Sets favorites flag for the specified file.
	 * If the file is cached: on turning OFF favorites a cached image file
	 * is deleted, otherwise the cached file is moved to the folder that
	 * matches the new flag.
	 * If the file is not cached and favorites are turned ON, the file
	 * (and for images the medium thumbnail) is queued for download.
	 * 
	 * Synchronous call.
	 * 
	 * @param context
	 * @param fileInfo
	 * @param favorite state
	 */
	public static void setFavorite(Context context, FileInfo fileInfo, boolean favorite) {
		// Resolved before the flag changes, so this is the path for the old favorite state.
		File original = getThumbnailFile(context, fileInfo, ThumbnailType.NO_THUMBNAILS);
		// set flag in db
		BelrarexDao.setFavorite(context, fileInfo.getId(), favorite);
		fileInfo.setFavorite(favorite);

		if (original.exists()) {
			// Turning favorites off removes cached images entirely instead of moving them.
			if (!favorite && FileUtils.isImageFile(fileInfo.getName())) {
				// If favorites are off and file is image, remove file.
				original.delete();
			}
			else {
				// Resolved after the flag changes. Turning it off moves a non-image from
				// panda/favorites to panda/.temp, and turning it on moves it the other way.
				File path = getThumbnailFile(context, fileInfo, ThumbnailType.NO_THUMBNAILS);
				if (!path.equals(original)) {
					original.renameTo(path);
				}
			}
		}
		else if (favorite) {
			boolean isImageFile = FileUtils.isImageFile(fileInfo.getName());
			if (isImageFile) {
				// The medium thumbnail is queued regardless of network. The full file is only
				// queued when favorites sync is allowed on the current network.
				queueMediumThumbnail(context, fileInfo, true);
			}
			startPriorityDownload(context, fileInfo, 100);
		}
	}

	public static void markThumbnailDownloaded(Context context, long fileId) {
		BelrarexDao.setThumbnailDownloaded(context, fileId);
	}

	/**
	 * Checks whether the file's thumbnail is marked downloaded in the db.
	 * Synchronous call. 
	 * @param context - System {@link Context}
	 * @param fileId - File ID to be checked
	 * @return true if the file with this ID is marked downloaded; false also when it is not in the db
	 */
	public static boolean isThumbnailDownloaded(Context context, long fileId) {

		return BelrarexDao.isThumbnailDownloaded(context, fileId);

	}

	public static void clearThumbnailsDownloaded(Context context) {
		BelrarexDao.setThumbnailsDownloaded(context, false);
	}

	/**
	 * Returns the ids of at most limit media files whose thumbnails are not downloaded yet.
	 * Synchronous call.
	 */
	public static ArrayList getPendingThumbnailIds(Context context, int limit) {
		return BelrarexDao.getPendingThumbnailIds(context, limit);
	}

	public static ArrayList searchEntries(Context context, String searchTerm, boolean exact) {
		// searchTerm must not be null; it is lowercased before matching.
		searchTerm = searchTerm.toLowerCase();
		return BelrarexDao.searchFiles(context, searchTerm, exact, 301);
	}

	/**
	 * Synchronous.
	 * @param context
	 * @throws ApiException 
	 */
	public static void synchronizeAll(Context context, FolderListener listener) throws ApiException {
		
		// Create client
		if (!SessionStore.isSessionValid(context)) {
			// A valid session is required before any request is made.
			throw new ApiException(ErrorType.INVALID_REQUEST);
		}

		ApiClient client = new ApiClient(context);
		ItemDetails details = SessionStore.getAccount(context);
		client.setCredentials(details.getUserName(), details.getPassword());
		
		// Create and send synchronization request
		String device_id = DeviceHelper.getAndroidId(context);
		
		ArrayList<CloudFile> devices = new ArrayList<CloudFile>();
		ArrayList<FolderItem> folders = new ArrayList<FolderItem>();
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();
		ArrayList<SyncRecord> rollups = new ArrayList<SyncRecord>();
		ArrayList<UploadTask> sharedFolders = new ArrayList<UploadTask>();
		ArrayList<Object> items = new ArrayList<Object>();
		boolean done = true;
		boolean addToQueue = false;
		
		BelrarexDao.open(context);
		
		try { 
			do {			
				// Request metadata until the server reports completion
				items.clear();
				devices.clear();
				folders.clear();
				files.clear();
				rollups.clear();
				sharedFolders.clear();
	
				String lastDevice = BelrarexDao.getMaxModificationTime(context, "Device");
				String lastFolder = BelrarexDao.getMaxModificationTime(context, "Directory");
				String lastFile = BelrarexDao.getMaxModificationTime(context, "File");
				String lastSharedFolder = BelrarexDao.getMaxModificationTime(context, "SharedFolder");
				String lastTrash = "0000-01-01";
				// Null or blank last sync times fall back to "0000-01-01", the earliest date sent.
				// The times are read from the database again on every pass.
				if (!isValidDate(lastDevice)) 
					lastDevice = "0000-01-01";
				if (!isValidDate(lastFile)) 
					lastFile = "0000-01-01";
				if (!isValidDate(lastFolder)) 
					lastFolder = "0000-01-01";
				if (!isValidDate(lastSharedFolder)) 
					lastSharedFolder = "0000-01-01";
				if (!isValidDate(lastTrash)) 
					lastTrash = "0000-01-01";
				
				done = client.getAllSyncMetadata(device_id, lastDevice, lastFolder, lastSharedFolder, lastFile, lastTrash, items);
				
				for (Object item: items) {
					if (item instanceof CloudFile) {
						// Items whose timestamp equals the last sync time of their kind are
						// skipped, compared case-insensitively. Shared folders are compared against
						// the SharedFolder time, and rollups are always kept.
						if (!((CloudFile)item).getTimestamp().equalsIgnoreCase(lastDevice))
							devices.add((CloudFile)item);
					} 
					else if (item instanceof FolderItem) {
						if (!((FolderItem)item).getTimestamp().equalsIgnoreCase(lastFolder))
							folders.add((FolderItem)item);
					}
					else if (item instanceof FileInfo) {
						if (!((FileInfo)item).getTimestamp().equalsIgnoreCase(lastFile)) {
							// A single image among the new files is enough to start the thumbnail
							// service after the loop.
							if (!addToQueue && FileUtils.isImageFile(((FileInfo)item).getName()))
								addToQueue = true;
							files.add((FileInfo)item);
						}
					} 
					else if (item instanceof SyncRecord) {
						rollups.add((SyncRecord)item);
					}
					else if (item instanceof UploadTask){
						if (!((UploadTask)item).getTimestamp().equalsIgnoreCase(lastSharedFolder))
							sharedFolders.add((UploadTask)item);
					}
				}	
				
				BelrarexDao.saveDevices(context, devices);
				BelrarexDao.saveDirectoryRollups(context, rollups);
				BelrarexDao.saveDirectories(context, folders);								
				BelrarexDao.saveFiles(context, files);
				BelrarexDao.saveSharedFolders(context, sharedFolders);
			} while (!done);			
		} 
		catch (ApiException exception) {
			throw exception;
		} finally {
			// The database is closed on success and on failure. The device is only marked
			// synchronized after every pass has succeeded.
			BelrarexDao.close();
		}

		client.setDeviceSynched(DeviceHelper.getAndroidId(context));		
		// Start thumbnail download when new image files were received.
		if (addToQueue && AppConfig.thumbnailsEnabled) {
			Intent intent = new Intent(context, BelrarexThumbnailDownloader.class);  
			context.startService(intent);
		}
	}

	/**
	 * The method checks whether file sync is allowed.
	 * It will reply true when user allows sync on mobile
	 * networks or on Wi-Fi. It is expected that sync
	 * is checked at application service or activity,
	 * here is just small helper to get specific feature only.
	 * 
	 * @param context
	 * @return false if file sync is disabled
	 */
	public static boolean isFileSyncAllowed(Context context) {
		boolean allowed = false;

		ConnectivityManager connection = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		if (connection == null)
			return allowed;  

		NetworkInfo info = connection.getActiveNetworkInfo();  
		if (info == null)
			return allowed;

		// Wi-Fi always allows sync. Every other active network type follows the camera option,
		// which defaults to "wifi" and allows mobile only when set to "synchronize_3G".
		int netType = info.getType();  
		switch (netType) {
		case ConnectivityManager.TYPE_WIFI:
			allowed = true;  
			break;
		default:
			allowed = isCameraSyncAllowedOnMobile(context);
			break;
		}

		return allowed;
	}

	/**
	 * The method checks whether favorites sync is allowed.
	 * It will reply true when user allows sync on mobile
	 * networks or on Wi-Fi. It is expected that sync
	 * is checked at application service or activity,
	 * here is just small helper to get specific feature only.
	 * 
	 * @param context
	 * @return false if favorites sync is disabled
	 */
	public static boolean isFavoritesSyncAllowed(Context context) {
		boolean allowed = false;

		ConnectivityManager connection = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		if (connection == null)
			return allowed;  

		NetworkInfo info = connection.getActiveNetworkInfo();  
		if (info == null)
			return allowed;

		int netType = info.getType();  
		switch (netType) {
		case ConnectivityManager.TYPE_WIFI:
			allowed = true;
			break;

		default:
			allowed = isFavoritesSyncAllowedOnMobile(context);
			break;
		}

		return allowed;
	}	

	/**
	 * The method checks whether thumbnail sync is allowed.
	 * It will reply true when user allows sync on mobile
	 * networks or on Wi-Fi. It is expected that sync
	 * is checked at application service or activity,
	 * here is just small helper to get specific feature only.
	 * 
	 * @param context
	 * @return false if thumbnail sync is disabled
	 */
	public static boolean isThumbnailSyncAllowed(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String option = preferences.getString("synchronize_thumbnails_option", "thumbnail_wifi");
		boolean wifiSync = "thumbnail_wifi".equals(option);
		boolean mobileSync = "thumbnail_3g".equals(option);
		
		ConnectivityManager connection = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		if (connection == null)
			return false;  

		NetworkInfo info = connection.getActiveNetworkInfo();  
		if (info == null)
			return false;

		int netType = info.getType();  
		// On Wi-Fi the result is true for "thumbnail_wifi" or "thumbnail_3g"; on other networks it
		// is true only for "thumbnail_3g". "thumbnail_none", any other value or no active network
		// gives false.
		switch (netType) {
		case ConnectivityManager.TYPE_WIFI:
			if (wifiSync || mobileSync) {
				return true;
			}
			break;

		default:
			break;
		}

		return mobileSync;
	}

	/**
	 * @param context
	 * @return false if thumbnail sync is turned off
	 */
	public static boolean isThumbnailSyncEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String option = preferences.getString("synchronize_thumbnails_option", "thumbnail_wifi");
		// Any value except "thumbnail_none", including the "thumbnail_wifi" default, counts as
		// enabled.
		return (!"thumbnail_none".equals(option));
	}

	public static void downloadMissingThumbnails(Context context) {

		List all = FileCacheManager.getFileEntries(context);
		FileInfo file;
		for (Object item : all) {
			// getFileEntries returns a raw list, and only FileInfo items are handled here.
			if (item instanceof FileInfo) {
				file = (FileInfo)item;
				if (FileUtils.isImageFile(file.getName())) {
					// Images get their medium thumbnail queued unconditionally. Full downloads of
					// any file go through the favorites network check in startPriorityDownload,
					// and each getThumbnailFile call may delete an outdated copy.
					File thumb = getThumbnailFile(context, file, ThumbnailType.MEDIUM_THUMBNAILS);
					if (!thumb.exists()) {
						FileCacheManager.queueMediumThumbnail(context, file, true);
					}
					if (!getThumbnailFile(context, file, ThumbnailType.NO_THUMBNAILS).exists()) {
						startPriorityDownload(context, file, 100);
					}
				}
				else if (!getThumbnailFile(context, file, ThumbnailType.NO_THUMBNAILS).exists()) {
					startPriorityDownload(context, file, 100);
				}
			}						
		}

	}

	/**
	 * Synchronous call, download service cycles periodically
	 * to check media store and upload pending files. Time limited method, synchronous is okay.
	 * @param context
	 */
	public static void syncPendingFiles(Context context) {

		if (!isCameraSyncEnabled(context)) {
			return;
		}

		// Find Camera folder or create new one
		long parent_ID = FolderManager.getOrCreateCameraFolder(context, DeviceHelper.getAndroidId(context)); 

		// A parent ID of 0 ends the run without uploading anything.
		if (parent_ID == 0) {
			return;
		}

		// The camera folder lookup comes before this network check, so it runs even when uploads
		// are not allowed on the current network.
		if (!isFileSyncAllowed(context)) {
			return;
		}

		// Check stored pictures and upload potential pending ones
		long lastTimePhotoTaken = SessionStore.getLastPhotoModifiedTime(context);
		long lastTimeUpload = SessionStore.getLastPhotoModifiedTimeUploaded(context);

		long lastTimePhotoModified = 0;
		List<NamedSize> images;
		// There are two modes. When both stored times are set and differ, scanning resumes from
		// the last uploaded time with no duplicate check. Otherwise it scans from the last taken
		// time, and on the first run (time 0) it skips names already in the camera folder.
		if ((lastTimeUpload > 0) && (lastTimePhotoTaken > 0) && (lastTimeUpload != lastTimePhotoTaken))
		{
			images = DeviceDataReader.getCameraImages(context, lastTimeUpload);
			if (images.size() > 0)
			{
				int count = 0;
				for (NamedSize image : images) {

					// The modification time is passed on as modTime, and the largest value becomes
					// the new last-photo time.
					if (image.modifiedTime > lastTimePhotoModified) {
						lastTimePhotoModified = image.modifiedTime;
					}
					startUploadService(context, parent_ID, image.path, image.modifiedTime, 200, false);

					// Pause after every 10 uploads.
					if (++count >= 10) {
						count = 0;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		else
		{
			ArrayList<String> uploadedPictures = new ArrayList<String>();
			if (lastTimePhotoTaken == 0) {
				uploadedPictures = BelrarexDao.getFileNames(context, parent_ID, BelrarexDao.SortOrder.ORDER_A_Z);
			}

			images = DeviceDataReader.getCameraImages(context, lastTimePhotoTaken);

			if (images.size() > 0) {
				int count = 0;
				for (NamedSize image : images) {

					if (image.modifiedTime > lastTimePhotoModified) {
						lastTimePhotoModified = image.modifiedTime;
					}
					boolean uploaded = false;				
					// uploadedPictures is only non-empty when lastTimePhotoTaken is 0, so names
					// are compared only on that first run.
					if ((lastTimePhotoTaken == 0) || (uploadedPictures.size() > 0))
						uploaded = uploadedPictures.contains(new File(image.path).getName());

					if (!uploaded) {
						startUploadService(context, parent_ID, image.path, image.modifiedTime, 200, false);
					}

					// Pause after every 10 uploads.
					if (++count >= 10) {
						count = 0;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// When no images are found the stored time is left unchanged.
		if (lastTimePhotoModified != 0) {
			SessionStore.setLastPhotoModifiedTime(context, lastTimePhotoModified);
		}


		// Check stored videos and upload potential pending ones
		if(AppConfig.cameraVideoEnabled) {
			long lastTimeVideoTaken = SessionStore.getLastVideoModifiedTime(context);
			long lastTimeUploadVideo = SessionStore.getLastVideoModifiedTimeUploaded(context);

			long lastTimeVideoModified = 0;
			List<NamedSize> videos;
			if ((lastTimeUploadVideo > 0) && (lastTimeVideoTaken > 0) && (lastTimeUploadVideo != lastTimeVideoTaken))
			{
				videos = DeviceDataReader.getCameraVideos(context, lastTimeUploadVideo);
				if (videos.size() > 0)
				{
					int count = 0;
					for (NamedSize video : videos) {

						if (video.modifiedTime > lastTimeVideoModified) {
							lastTimeVideoModified = video.modifiedTime;
						}
						startUploadService(context, parent_ID, video.path, video.modifiedTime, 200, false);

						// Pause after every 10 uploads.
						if (++count >= 10) {
							count = 0;
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			else
			{
				ArrayList<String> uploadedVideos = new ArrayList<String>();
				if (lastTimeVideoTaken == 0) {
					uploadedVideos = BelrarexDao.getFileNames(context, parent_ID, BelrarexDao.SortOrder.ORDER_A_Z);
				}

				videos = DeviceDataReader.getCameraVideos(context, lastTimeVideoTaken);

				if (videos.size() > 0) {
					int count = 0;
					for (NamedSize video : videos) {

						if (video.modifiedTime > lastTimeVideoModified) {
							lastTimeVideoModified = video.modifiedTime;
						}
						boolean uploaded = false;				
						if ((lastTimeVideoTaken == 0) || (uploadedVideos.size() > 0))
							uploaded = uploadedVideos.contains(new File(video.path).getName());

						if (!uploaded) {
							startUploadService(context, parent_ID, video.path, video.modifiedTime, 200, false);
						}

						// Pause after every 10 uploads.
						if (++count >= 10) {
							count = 0;
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			if (lastTimeVideoModified != 0) {
				SessionStore.setLastVideoModifiedTime(context, lastTimeVideoModified);
			}
		}
	}

	/***	Private methods	*/
	
	/**
	 * Downloads file with the given priority if favorites sync is allowed.
	 * The method starts the download service at this priority.
	 * 
	 * @param context
	 * @param fileInfo
	 * @param priority
	 */
	private static void startPriorityDownload(Context context, FileInfo fileInfo, int priority) {
		if (!isFavoritesSyncAllowed(context)) {
			// Sync is not allowed on the current network, so do not download anything.
			return;
		}

		startDownloadService(context, fileInfo, priority, false);
	}

	/*
	 * @param context
	 * @param fileInfo
	 * @param priority of the download request
	 * @param isPreviewSized specify TRUE if you want to download preview (medium) size
	 */
	private static void startDownloadService(Context context, FileInfo fileInfo, int priority, boolean isPreviewSized) {
		Intent intent = new Intent(context, BelrarexDownloader.class);

		intent.putExtra("priority", priority);
		intent.putExtra("file_id", fileInfo.getId());
		intent.putExtra("ispreview", isPreviewSized);
		// The time of the request is passed as modTime.
		intent.putExtra("modTime", new Date().getTime());

		// Start the service (or use already started, queue the request)
		context.startService(intent);
	}

	/*
	 * Shortly start download service. Time critical method.
	 * 
	 * @param context
	 * @param fileInfo - cloud file
	 * @param isDelayed - request is timestamped 2 seconds later
	 */
	public static void queuePreviewDownload(Context context, FileInfo fileInfo, boolean isDelayed) {
		Intent intent = new Intent(context, BelrarexDownloader.class);

		intent.putExtra("priority", 300);
		intent.putExtra("file_id", fileInfo.getId());
		intent.putExtra("ispreview", true);
		if (isDelayed) {
			// Delayed requests are stamped 2000 ms ahead of now.
			intent.putExtra("modTime", new Date().getTime()+2000);
		}
		else {
			intent.putExtra("modTime", new Date().getTime());
		}
		context.startService(intent);
	}

	/**
	 * Upload local file. A temporary file is moved to the temp folder first
	 * and deleted after upload.
	 * 
	 * @param context {@link Context}
	 * @param parent_ID destination folder
	 * @param file local file to upload
	 */
	public static void uploadLocalFile(Context context, long parent_ID, ImportedFile file) {
		// Temporary imports are moved into panda/.temp first and then flagged for deletion after
		// upload; other files are uploaded from where they are.
		if (file.isTemporary()) {			
			File importedFile = new File(file.getPath());
			
			File destFile = new File(AppUtils.getStorageDirectory(context) + "/panda/.temp/" + importedFile.getName());
			importedFile.renameTo(destFile);
			file.setPath(destFile.getPath());			
		}
		uploadFile(context, parent_ID, file.getPath(), false, file.isTemporary());
	}

	public static void uploadFile(Context context, long parent_ID, String path, boolean deleteTempFile, boolean deleteAfterUpload) {
		// Uploads started here carry modification time 0 and priority 100; camera uploads use
		// priority 200.
		startUploadService(context, parent_ID, path, 0, 100, deleteAfterUpload);
	}

	/**
	 * Start background file upload service.
	 * 
	 * @param context
	 * @param parent_id
	 * @param filename
	 * @param modificationTime
	 * @param priority
	 * @param deleteFile delete this file if set to true
	 */
	private static void startUploadService(Context context, long parent_id, String filename, long modificationTime, int priority, boolean deleteFile) {

		Intent intent = new Intent(context, BelrarexUploader.class);

		intent.putExtra("priority", priority);
		intent.putExtra("parent_id", parent_id);
		intent.putExtra("path", filename);		
		intent.putExtra("modTime", modificationTime);
		intent.putExtra("deleteAfterUpload", deleteFile);

		context.startService(intent);
	}

	/**
	 * Shortly start download service. Time critical method.
	 * @param context
	 * @param fileInfo
	 * @param isPreviewSized specify TRUE to download preview (medium) size
	 */
	public static void queueMediumThumbnail(Context context, FileInfo fileInfo, boolean isPreviewSized) {
		startDownloadService(context, fileInfo, 300, isPreviewSized);
	}

	/**
	 * Start async service and download list of thumbnails to show.
	 * @param context
	 * @param fileInfo
	 */
	public static void startThumbnailService(Context context, FileInfo fileInfo, int thumbnailPosition, boolean isFavorite, boolean isSearchOn) {

		Intent intent = new Intent(context, BelrarexThumbnailDownloader.class);
		// Put parameters to the intent.
		intent.putExtra("file_id", fileInfo.getId());
		intent.putExtra("parentfolderid",fileInfo.getParentId());
		intent.putExtra("thumbnailposition",thumbnailPosition);
		// The service receives a single flag, true when either favorites or search is active.
		intent.putExtra("favorite_or_search",(isFavorite || isSearchOn));
		// Start the service (or use already started, queue the request).
		context.startService( intent);
	}

	/**
	 * Uploads the file to the server. Throws ApiException on any error or on server request fail.
	 * Synchronous call. Should not be executed in UI.
	 * 
	 * @param context {@link Context}
	 * @param filePath - local path for upload
	 * @param parentId - destination folder
	 * @return file ID
	 * @throws ApiException
	 */
	public static long uploadNewFile(Context context, String filePath, long parentId) throws ApiException {
		// Establish new session
		ItemDetails details = SessionStore.getAccount(context);
		if (details == null) {
			throw new ApiException(ErrorType.INVALID_REQUEST);
		}
		ApiClient client = new ApiClient(context);
		client.setCredentials(details.getUserName(), details.getPassword());

		//upload new file.
		File file = new File(filePath);
		if (!file.exists()) {
			// A missing local file fails before any upload request.
			throw new ApiException(ErrorType.FILE_CANNOTBEUPLOADED);
		}

		String filename = file.getName();
		// Uploads under the local file's name and returns the server's item ID.
		long itemID = client.uploadFile(DeviceHelper.getAndroidId(context), filename, file, parentId);		

		File storageDirectory = AppUtils.getStorageDirectory(context);
		String extension = FileUtils.getFileExtension(filename);
		File tempDir = new File(storageDirectory, "panda/.temp");
		tempDir.mkdirs();

		//cache a copy of files that are not images.
		if (!FileUtils.isImageFile(filename)) {
			// Named itemID.extension in panda/.temp, the same path getThumbnailFile builds for a
			// non-favorite full-size copy, so the uploaded file is found as cached.
			String fname = itemID + "." + extension;
			//if it is a  big file, do not copy.
			File tempFile = new File(tempDir, fname);
			// The limit is 10 * 1024 * 1024 = 10,485,760 bytes. Larger non-image files are
			// uploaded but not cached.
			if (file.length() <= 10 * 1024 * 1024) {	//not more than 10mb
				FileUtils.copyFile(file, tempFile);
			}
		}

		return itemID;
	}

	private static boolean isValidDate(String datestr){
		// Only checks for a non-null, non-blank string; the date format is not checked.
		if(datestr==null)
			return false;
		else if(datestr.trim().length()>0)
			return true;
		else
			return false;		
	}

	
	//Clears content of temp folder.
	public static void clearTempFolder(Context context){
		File root = AppUtils.getStorageDirectory(context);
		File folder = new File(root,"panda/.temp");

		if(folder!=null)
		{	
			String[] files = folder.list();
			if(files!=null){
				for(int index = 0; index<files.length; index++)
				{
					// The "downloading" subfolder is kept so temp files of running downloads are
					// not removed.
					if(!files[index].equalsIgnoreCase("downloading"))
					{
						File tmpFile = new File(folder,files[index]);
						tmpFile.delete();
					}
				}
			}
		}  		
	}


	//Clears content of favorites folder.
	public static void clearFavoritesFolder(Context context){

		File root = AppUtils.getStorageDirectory(context);
		File folder = new File(root,"panda/favorites");

		if(folder!=null){	
			String[] files = folder.list();
			if(files!=null){
				for(int index = 0; index<files.length; index++)
				{
					File tmpFile = new File(folder,files[index]);
					tmpFile.delete();

				}
			}
		}  		
	}

	public static void clearAllFolders(Context context){
		clearTempFolder(context);
		clearFavoritesFolder(context);
	}

	/** 
	 * Returns file according to ID.
	 */
	public static FileInfo getFileById(Context context, long fileId) {
		return BelrarexDao.getFileById(context, fileId);
	}


}
