/*
 * Runs as a sticky Android background service that keeps the local cloud-drive cache in step with
 * the server, uploads new camera media and backs up the device contacts. onStartCommand reads the
 * preferences and the intent action, then registers or drops content observers and launches one of
 * three AsyncTasks: SyncTask for the metadata sync, WaitTask for the media upload after a sync
 * ends, and ContactsBackupTask for the contacts file. The tasks share state through the static
 * syncRunning flag and the pending flags. The pending flags collapse requests that arrive while a
 * task is busy into one follow-up run, posted on the main-thread handler. Closing the session runs
 * StopTask, which stops the related services, waits for them and logs out.
 */
package com.belrarex.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belrarex.AppConfig;
import com.belrarex.api.ApiClient;
import com.belrarex.api.ApiException;
import com.belrarex.cache.DeviceHelper;
import com.belrarex.cache.FileCacheManager;
import com.belrarex.cache.FolderListener;
import com.belrarex.cache.FolderManager;
import com.belrarex.cache.SessionStore;
import com.belrarex.database.BelrarexDao;
import com.belrarex.model.CloudFile;
import com.belrarex.model.ItemDetails;
import com.belrarex.receiver.BootReceiver;
import com.belrarex.utils.AppUtils;
import com.belrarex.utils.DeviceDataReader;
import com.belrarex.utils.TaskExecutor;
import com.pandasecurity.clouddrive.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Service to launch and check synchronization.<br>
 * @see android.app.Service
 */
@SuppressLint("NewApi")
public class BelrarexSynchronizer extends Service
{
	private static final String TAG 			= BelrarexSynchronizer.class.getName();
	/**
	 * Indicates if the synchronization process is running.
	 */
	public static volatile boolean syncRunning 	= false;
	/**
	 * Set when startWaitTask is asked to run while a WaitTask is still active or the service is
	 * stopping; onWaitFinished reads it to queue one more run.
	 */
	private boolean pendingSync 				= false;
	/**
	 * Once true, startSync and startWaitTask start nothing; only the default intent branch in
	 * onStartCommand clears it.
	 */
	private boolean stopping;
	private StopTask stopTask;
	private SyncTask syncTask;
	private WaitTask waitTask;
	private ContactsBackupTask contactsBackupTask;
	
	/**
	 * Created while the service is constructed on the main thread, so posted runnables (the
	 * retries and the stop call from SyncTask) run on the main looper.
	 */
	private Handler handler 					= new Handler();
	
	/**
	 * Guards against registering the media observers twice across repeated start commands.
	 */
	private boolean observersRegistered 		= false;

	/**
	 * Registered on both the external image and the external video URI; any change there requests
	 * an upload run through startWaitTask, which coalesces bursts of notifications.
	 */
	private ContentObserver externalMediaObserver = new ContentObserver(new Handler()){
		public void onChange(boolean selfChange) {			
			startWaitTask();
			super.onChange(selfChange);
		}
	};
	private ContentObserver internalMediaObserver = new ContentObserver(new Handler()){
		public void onChange(boolean selfChange) {					
			startWaitTask();
			super.onChange(selfChange);
		}
	};
	
	/**
	 * Variable used for contacts backup.
	 */
	private boolean contactsPending				= false;
	/**
	 * Variable used for contacts backup.
	 */
	private boolean contactsObserverRegistered 	= false;



	/**
	 * Fires on contact changes and goes through scheduleContactsBackup, so the retry-window and
	 * weekly-mode rules still decide whether a backup runs.
	 */
	private ContentObserver contactsObserver = new ContentObserver(new Handler()){
			public void onChange(boolean selfChange) {	
				scheduleContactsBackup();
				super.onChange(selfChange);					
			}
		};
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// On an invalid session, stopping is set, which blocks new sync and upload runs; the
		// method carries on with the steps below.
		if (!SessionStore.isSessionValid(getApplicationContext())){
			stopping = true;
			stopSelf();
		}
		
		// The observers are registered once and removed when camera sync is turned off, so
		// toggling the preference between start commands attaches or detaches them.
		if (FileCacheManager.isCameraSyncEnabled(this) && !observersRegistered) {
				observersRegistered = true;
	    		startWaitTask();
	    		// The external and internal observers are each registered on two URIs, so one
	    		// unregister call per observer removes both registrations.
	    		this.getContentResolver().registerContentObserver(		
	    				MediaStore.Images.Media.EXTERNAL_CONTENT_URI , true, 	
	    				externalMediaObserver);
	    		getContentResolver().registerContentObserver(		
	    				MediaStore.Images.Media.INTERNAL_CONTENT_URI , true, 	
	    				internalMediaObserver);
	    		getContentResolver().registerContentObserver(		
	    				MediaStore.Video.Media.EXTERNAL_CONTENT_URI , true, 	
	    				externalMediaObserver);
	    		getContentResolver().registerContentObserver(		
	    				MediaStore.Video.Media.INTERNAL_CONTENT_URI , true, 	
	    				internalMediaObserver);
		} else if (!FileCacheManager.isCameraSyncEnabled(this)) {		
			getContentResolver().unregisterContentObserver(externalMediaObserver);
			getContentResolver().unregisterContentObserver(internalMediaObserver);
			observersRegistered = false;
		}
		
		// Contacts backup is handled only from API 18 upward. With automatic backup on and no
		// recorded backup yet, every start command asks for one; otherwise the observer is
		// registered once and a first check runs at that moment.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){				
			if (SessionStore.isAutomaticBackupContact(this)){
				if (SessionStore.getLastBackupContactsTime(this) ==  null) {
					scheduleContactsBackup();
				}else{
					if (!contactsObserverRegistered){
						contactsObserverRegistered = true;
						scheduleContactsBackup();
						getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contactsObserver);
					}
				}
			}else{
				if(contactsObserverRegistered){
					getContentResolver().unregisterContentObserver(contactsObserver);
					contactsObserverRegistered = false;
				}
			}
		}
		
		// Starts the thumbnail downloader on every start command, including the stop and
		// close_session actions handled below.
		if(FileCacheManager.isThumbnailSyncAllowed(this)){
			if (AppConfig.thumbnailsEnabled) {
				Intent intentThumbnailThread = new Intent(BelrarexSynchronizer.this, BelrarexThumbnailDownloader.class);
				startService(intentThumbnailThread);
			}
		}		
		
		// A null intent arrives when the system restarts the sticky service, so in that case no
		// action is handled and no sync starts.
		if(intent != null){
			String action = intent.getAction();
			if ("stop".equals(action)){
				 stopping=true;
				 stopSelf();
			}else if ("close_session".equals(action)){
				stopSynchronization();
			}else if ("action_contacts_backup".equals(action)){				
				scheduleContactsBackup();
			}else{
				// Any other action, including none, is a sync request and reopens the service
				// after an earlier stop. Metadata-only requests skip the media upload run.
				stopping = false;
				boolean metadataOnly = intent.getBooleanExtra("metadata_only", false);
				boolean forceSync = intent.getBooleanExtra("force_sync", false);
				if (!metadataOnly){
					startWaitTask();
				}
				startSync(metadataOnly, forceSync);
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, passing a null
		// intent.
		return Service.START_STICKY;
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters all three observers whether or not they are currently registered.
		getContentResolver().unregisterContentObserver(externalMediaObserver);
		getContentResolver().unregisterContentObserver(internalMediaObserver);
		getContentResolver().unregisterContentObserver(contactsObserver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}
	
	/**
	 * Runs one metadata sync off the main thread and broadcasts its start and end; syncError keeps
	 * the API error caught by runSync for the finish call.
	 */
	private class SyncTask extends AsyncTask<Object, Object, Boolean> {

		private ApiException syncError;
		boolean metadataOnly;
		boolean forceSync;

		@Override
		protected void onPreExecute() {
			notifySyncStarted();
		}
	
		@Override
		protected Boolean doInBackground(Object... arg0) {
			return runSync(arg0);		
		}
	
		@Override
		protected void onPostExecute(Boolean runResult) {
			onSyncFinished(runResult);
		}
		
		/**
		 * Returns false on any API or state error. With forceSync, or when no device records exist
		 * locally, the server is not asked whether it is out of sync, and a full sync always runs.
		 */
		protected Boolean runSync(Object... arg0){
			boolean result = true;
			Context context = BelrarexSynchronizer.this;
			boolean doFirstSync = true;
			try {
				if (SessionStore.isSessionValid(context)){	
					ItemDetails account = SessionStore.getAccount(context);
					String identityKey = DeviceHelper.getAndroidId(context);
					ApiClient apiClient = new ApiClient(context);
					apiClient.setCredentials(account.getLogin(), identityKey);
					List<CloudFile> devices = DeviceHelper.getDevices(context, BelrarexDao.SortOrder.ORDER_A_Z);
					
					boolean outOfSync = true;
					if (!forceSync && devices != null && devices.size() != 0){
						outOfSync = apiClient.isOutOfSync();
					}
					
					if (outOfSync){
						result = SessionStore.syncAccount(context);
						if (result){
		    				// doFirstSync is cleared before each attempt and set again only after
		    				// a SOAP fault, so the loop repeats every 5 seconds for as long as
		    				// SOAP faults keep occurring, with no attempt limit.
		    				do {
		    					try {	
									doFirstSync = false;
		    						FileCacheManager.synchronizeAll(context, new FolderListener(){ });
		    						doFirstSync = false;
		    					} catch (ApiException error) {	
		    						// SOAP faults are retried after a short pause
		    						if (error.toString().contains("SoapFault")){
		    							try {
											Thread.sleep(5000);
		    							} catch (InterruptedException e) {
											e.printStackTrace();
		    							}
		    							doFirstSync = true;
	    							}else{
		    							// Any other API error leaves the loop and lands in the
		    							// outer catch, which reports failure.
		    							throw error;
	    							}
		    					}
							} while (doFirstSync);
						}
					}
					// Thumbnails are fetched only after a successful sync and only if the session
					// is still valid, since the sync may have changed it.
					if (result && SessionStore.isSessionValid(context)){
						if (SessionStore.hasOfflineCachePermission(context)) {
							FileCacheManager.downloadMissingThumbnails(context);
						}
					}
				}
			}catch (ApiException e) {
				// On an authentication failure, the flag is cleared at once so StopTask's wait
				// loop can finish. The stop is posted to the main-thread handler, where AsyncTasks
				// are meant to be started.
				if(e.toString().contains("Authentication falied")) {
					BelrarexSynchronizer.syncRunning = false;
					handler.post(new Runnable() {
						public void run() {
							stopSynchronization();
						}
					});
				}
				result = false;
				syncError = e;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}
		
	    /**
	     * Runs on the main thread after doInBackground and clears syncRunning, which releases
	     * WaitTask and StopTask from their polling loops.
	     */
	    protected void onSyncFinished(Boolean runResult){
	    	syncRunning = false;
			notifySyncFinished(runResult, syncError);				    	
	    }
	}

	/**
	 * Launches the synchronization task.
	 * @param metadataOnly
	 * @param forceSync
	 */
	private void startSync(boolean metadataOnly, boolean forceSync){	
		// Only one SyncTask runs at a time; a request while one is active is dropped, not queued.
		if (!stopping){
			if(syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED){
				// syncRunning is set on the calling thread before the task is executed, so it
				// stays true from here until onSyncFinished.
				syncRunning = true;
				syncTask = new SyncTask();
				syncTask.metadataOnly = metadataOnly;
				syncTask.forceSync = forceSync;
				TaskExecutor.executeTask(syncTask);
			}
		}
	}

	/**
	 * Sends a broadcast to notify that the synchronization process started.<br>The Intent's action is "synchronize_started".
	 * @see android.support.v4.content.LocalBroadcastManager
	 * @see BelrarexSynchronizer#notifySyncFinished(boolean, ApiException)
	 */
	private void notifySyncStarted(){
		Log.i(this.getClass().getSimpleName(), "started");
		Intent intent = new Intent("synchronize_started");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Sends a broadcast to notify that the synchronization process has finished.<br>The Intent's action is "synchronize_finished".
	 * @param runResult
	 * @param e
	 * @see android.support.v4.content.LocalBroadcastManager
	 * @see BelrarexSynchronizer#notifySyncStarted()
	 */
	private void notifySyncFinished(boolean runResult, ApiException e){		
		Log.i(this.getClass().getSimpleName(), "finished");
		
		// The first-login flag is cleared only after a successful sync; a failed first sync keeps
		// it set.
		if (runResult){
			boolean isFirstTimeLogged = SessionStore.isFirstTimeLogged(this);
			if (isFirstTimeLogged){
				SessionStore.setFirstTimeLogged(this, false);
			}
		}
		
		Intent intent = new Intent("synchronize_finished");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Uploads new camera media once any running sync has finished; it is started through
	 * startWaitTask, which keeps at most one instance active.
	 */
	private class WaitTask extends AsyncTask<Object, Object, Boolean> {

		private ApiException lastWaitError;

		@Override
		protected Boolean doInBackground(Object... arg0) {
			return waitForSyncEnd(arg0);	
		}

		@Override
		protected void onPostExecute(Boolean runResult) {
			onWaitDone(runResult);
		}
		
		/**
		 * Polls syncRunning every 5 seconds, so the upload waits for the metadata sync running at
		 * that time. Files are uploaded only when the account quota is above zero; a quota of 0
		 * skips the upload but still returns true.
		 */
		protected Boolean waitForSyncEnd(Object... arg0){
			boolean result = true;
			Context context = BelrarexSynchronizer.this;
			try {
				if (SessionStore.isSessionValid(context)){
					
					if(FileCacheManager.isThumbnailSyncAllowed(context)){
						if (AppConfig.thumbnailsEnabled) {
							Intent intentThumbnailThread = new Intent(context, BelrarexThumbnailDownloader.class);
							context.startService(intentThumbnailThread);
						}					
					}		
					// Read before the wait, so the quota checked is the one stored when the task
					// began, not the one after the sync.
					long accountQuota = SessionStore.getAccount(context).getQuota();
					 
					/* Upload new media files */
					if (FileCacheManager.isCameraSyncEnabled(context)){
						while (syncRunning){
							try {
								Thread.sleep(5000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (accountQuota > 0) { 
							FileCacheManager.syncPendingFiles(context);
						}
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}
		
		protected void onWaitDone(Boolean runResult){
			onWaitFinished(runResult, lastWaitError);				    	
		}
	}
	
	/**
	 * Coalesces requests: while a WaitTask is active, or while stopping, a request only sets
	 * pendingSync. Example: three media changes during one run start one extra run afterwards, not
	 * three.
	 */
	private void startWaitTask(){	
		if (!stopping && (waitTask == null || waitTask.getStatus() == AsyncTask.Status.FINISHED)){
			pendingSync = false;
			waitTask = new WaitTask();
			TaskExecutor.executeTask(waitTask);
		}else{
			pendingSync = true;
		}
	}
	
	
	/**
	 * Restarts the upload run 100 ms later when a request came in during the run and the service
	 * is not stopping. The delay matters because a task still reports RUNNING inside
	 * onPostExecute, so an immediate startWaitTask would only set pendingSync again.
	 */
	private void onWaitFinished(boolean runResult, ApiException lastError){	
		Log.i(this.getClass().getSimpleName(), "finished");
		if (!stopping){
			if (runResult ||
				lastError == null ||
				lastError.getType() == ApiException.ErrorType.UNREACHABLE){
				if (pendingSync){
					handler.postDelayed(new Runnable() {
						public void run() {
							startWaitTask();					
						}
					}, 100);
				}
			}
		}
	}
	
	/**
	 * Runs the backup at once when shouldBackUpNow allows it. Otherwise it asks AppUtils to
	 * schedule a later attempt, and still backs up if more than a week has passed since the last
	 * backup, recording the validation time first.
	 */
	private void scheduleContactsBackup(){
		
		if (shouldBackUpNow(this)){
			startContactsBackup();
		}else{
			AppUtils.scheduleContactsBackup(this);
			boolean backupDue = isBackupDue();
			if(backupDue){
				SessionStore.setLastContactsBackupValidationTime(BelrarexSynchronizer.this, new Date().getTime());
				startContactsBackup();
			}
		}
	}
	
	/**
	 * Same coalescing as startWaitTask: a request while the backup task runs sets contactsPending,
	 * and notifyBackupFinished replays it once.
	 */
	private void startContactsBackup(){
		if (contactsBackupTask == null || 
				contactsBackupTask.getStatus() == AsyncTask.Status.FINISHED){
			contactsPending = false;
			contactsBackupTask = new ContactsBackupTask();
			TaskExecutor.executeTask(contactsBackupTask);
		}else{
			contactsPending = true;
		}
	}
	
	/**
	 * Writes the contacts to a local file and uploads it into the root folder found by this
	 * device's name; the returned id becomes the stored backup file id.
	 */
	private class ContactsBackupTask extends AsyncTask<Object, Object, Boolean> {

		private ApiException lastError;
		private NullPointerException backupException;
		/**
		 * Holds the value returned by uploadNewFile; it stays 0 when no upload took place.
		 */
		long backupResult = 0;
		boolean deviceMissing = false;

		@Override
		protected Boolean doInBackground(Object... arg0) {
			return runBackup(arg0);
		}
	
		@Override
		protected void onPostExecute(Boolean runResult) {
			onBackupFinished(runResult);
		}
		
		protected Boolean runBackup(Object... arg0){
			boolean result = false;
			boolean upToDate = false;
			// Returns true only after an upload that raised no API error; every skip, including an
			// up-to-date contact book, returns false.
			if (SessionStore.isSessionValid(BelrarexSynchronizer.this)){									
				if (SessionStore.isAutomaticBackupContact(BelrarexSynchronizer.this)){
					String backupFilePath = getContactsBackupFilePath();	
					
					// If we already made an update, then we check if the latest updated
					// contact time is newer than  the last backup time. 
					if (SessionStore.getLastBackupContactsTime(BelrarexSynchronizer.this) != null){
						//if the indexed contacts number in device changes, we assume there was a 
						//change in the phone contact book. Otherwise we'll check the
						//latest update time.
						int indexedContacts = AppUtils.getContactCount(BelrarexSynchronizer.this);
						// A changed contact count stores the new count and leaves upToDate false,
						// so a backup always follows. With an unchanged count the backup is
						// skipped when AppUtils.getContactsUpdatedCount returns zero or less.
						if (indexedContacts != SessionStore.getIndexContactsBackedUp(BelrarexSynchronizer.this)){
							// The new count is stored before the backup runs, so if the upload
							// then fails, the next run sees an equal count and falls back to the
							// update-time check.
							SessionStore.setIndexContactsBackedUp(BelrarexSynchronizer.this, indexedContacts);
						}else{							
							long lastUpdateTime = SessionStore.getLastContactUpdatedTime(BelrarexSynchronizer.this);
							upToDate = noContactsUpdatedSince(lastUpdateTime);
						}
					}else{
						// The first backup records the count the next run compares against.
						SessionStore.setIndexContactsBackedUp(BelrarexSynchronizer.this, AppUtils.getContactCount(BelrarexSynchronizer.this));
					}
										
					//if we still have doubt about a contact book upate, 
					//we perform an actual backup.
					if (!upToDate){
						
						// A NullPointerException from reading the contacts is kept and prevents
						// the upload; the task then returns false and does not itself request a
						// retry.
						try {
							DeviceDataReader.backupContacts(BelrarexSynchronizer.this, backupFilePath);
						} catch (NullPointerException e) {
							backupException = e;
							Log.e(TAG, String.valueOf(e.getMessage()));
						}
						
						// The upload needs a session that is still valid and a contacts file that
						// was read without error.
						if (SessionStore.isSessionValid(BelrarexSynchronizer.this) && (backupException == null) ){		
							
							CloudFile device = DeviceHelper.findThisDevice(BelrarexSynchronizer.this);
							if(device != null){						
								String deviceName = device.getName();
								long rootFolderId = FolderManager.getRootFolderId(BelrarexSynchronizer.this, deviceName);														
							
								try {
									// An ApiException from the upload is caught here and reported
									// only as a false result.
									backupResult = FileCacheManager.uploadNewFile(BelrarexSynchronizer.this, 
																				  backupFilePath, 
																				  rootFolderId);
									// In weekly mode the counter is left alone; outside it, each
									// successful upload counts toward the limit that
									// hasExceededRetries checks.
									if (!SessionStore.isWeeklyContactsBackupMode(BelrarexSynchronizer.this)){
										//register operation completed result only if we are on Retry window.
										incrementBackupCounter(BelrarexSynchronizer.this);
									}
									result = true;
										
								} catch (ApiException e) {
									result = false;
								}
							}else {
								// A missing device record, with no error set, makes
								// notifyBackupFinished set contactsPending, so a new schedule
								// attempt follows 100 ms later.
								deviceMissing=true;
								result = false;
							}
						}
					}
				}
			}
			return result;		
		}
		
	    protected void onBackupFinished(Boolean runResult){
			notifyBackupFinished(runResult, lastError, String.valueOf(backupResult), deviceMissing);
	    }
	    
	    /**
	     * True when AppUtils reports no contacts updated after lastUpdateTime.
	     */
	    private boolean noContactsUpdatedSince(long lastUpdateTime){
	    	return (AppUtils.getContactsUpdatedCount(BelrarexSynchronizer.this, lastUpdateTime) <= 0 );
	    }
	    
	    /**
	     * Creates the temporary folder under the app storage directory if needed, and fills the
	     * file-name resource's format argument with "Android".
	     */
	    private String getContactsBackupFilePath(){
			File direcory = AppUtils.getStorageDirectory(BelrarexSynchronizer.this);
			File backupPath = new File(direcory,"panda/.temp");
			backupPath.mkdirs();
			Resources res = getResources();
			
			return backupPath.getAbsolutePath() + "/" + String.format(res.getString(R.string.backup_contacts_file_name), "Android");
		}
	}	
	
	/**
	 * Returns true if the last contacts backup modification date plus a week is on the past 
	 * relative to current date.
	 * @return
	 */
	private boolean isBackupDue(){
		boolean result = false;		
		// The stored time is the string written by notifyBackupFinished; when parseDate returns
		// null, the backup is not due.
		Date lastBackupDate = AppUtils.parseDate(SessionStore.getLastBackupContactsTime(BelrarexSynchronizer.this));
		if (lastBackupDate != null){
			long lastUpdateTime = lastBackupDate.getTime();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(lastUpdateTime);

			// Example: a backup made seven days and one minute ago gives a next date one minute in
			// the past, so the result is true; at exactly seven days it is still false because
			// after is strict.
			calendar.add(Calendar.WEEK_OF_YEAR, 1);
			Date nextBackupDate = calendar.getTime();
			Date currentDate = new Date();
			result = currentDate.after(nextBackupDate);
		}
		return result;
	}
	
	/**
	 * Checks if less than an hour has passed since the last contacts backup validation time.
	 * @param context
	 * @return
	 */
	private boolean isRetryWindowOpen(Context context){
		//Check last validation time 
		long validationTime = SessionStore.getLastContactsBackupValidationTime(context);
        // Example: a validation time of 10:00 gives a window ending at 11:00, so a check at 10:59
        // returns true and one at 11:00 returns false.
        Calendar timeToCheck = Calendar.getInstance(); 
        timeToCheck.setTimeInMillis(validationTime); 
        timeToCheck.add(Calendar.HOUR, 1);       
        Date retryWindow  = timeToCheck.getTime(); 
        Date now = new Date(); 
                        
        return now.before(retryWindow);
	}
	
	/**
	 * Increments by one on every contacts backup execution.
	 * @param context
	 */
	private void incrementBackupCounter(Context context){
        // Reads the stored counter and writes it back plus one; the count is kept in SessionStore,
        // not in this service.
        int contactsBackupCounter = SessionStore.getContactsBackupCounter(context) + 1;
        SessionStore.setContactsBackupCounter(context, contactsBackupCounter);
	}
	
	/**
	 * Checks if the contacts backup counter is greater than 5.
	 * @param context
	 * @return
	 */
	private boolean hasExceededRetries(Context context){
		//Get the execution counter
        int contactsBackupCounter = SessionStore.getContactsBackupCounter(context);        
        // Example: after six counted uploads the counter is 6 and this returns true; at 5 it still
        // allows one more backup.
        return contactsBackupCounter > 5;
	}
	
	/**
	 * In weekly mode this always returns false, leaving the backup to isBackupDue. Outside it, an
	 * expired window starts a new one with the counter reset to 0 and allows the backup. Inside an
	 * open window, the backup is allowed until the counter exceeds 5, and the next request then
	 * switches to weekly mode. Trace: after a reset to 0, six successful uploads raise the counter
	 * to 6 within the hour, and the seventh request turns weekly mode on.
	 */
	private boolean shouldBackUpNow(Context context){
		boolean result = false;
		//Outside weekly mode the backup runs unless the retry limit has been reached.
		boolean retryWindowOpen = isRetryWindowOpen(context);
		if(!SessionStore.isWeeklyContactsBackupMode(this)){
			if (retryWindowOpen){
				if (hasExceededRetries(context)){
					//too many attempts within the retry window: switch to weekly mode.
					SessionStore.setWeeklyContactsBackupMode(this, true);
				}else{
					result = true;
				}
			}else{
				// Opens a new window: later calls within the next hour count against this start
				// time.
				SessionStore.setLastContactsBackupValidationTime(context, new Date().getTime());
				SessionStore.setContactsBackupCounter(context, 0);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Handles the end of the contacts backup process. On success it stores the backup date and file id,
	 * sends an "action_update_last_backup_date" broadcast and requests a metadata synchronization.
	 * @param runResult
	 * @param e
	 * @param backupFileId
	 * @param deviceMissing
	 * @see android.support.v4.content.LocalBroadcastManager
	 */
	private void notifyBackupFinished(boolean runResult, ApiException e, String backupFileId, boolean deviceMissing){		
		
		Log.i(this.getClass().getSimpleName(), "finished");
		// On success the timestamp is stored in a fixed pattern; isBackupDue later parses this
		// string back through AppUtils.parseDate.
		if (runResult){			
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");        	   	
        	SessionStore.setLastBackupContactsTime(BelrarexSynchronizer.this,sdf.format(cal.getTime()));
        	SessionStore.setBackupContactsFileId(BelrarexSynchronizer.this, backupFileId);
        	
        	Intent intent = new Intent();
        	intent.setAction("action_update_last_backup_date");
        	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        	
        	//send a synchronize action because contacts file is changes
        	Intent i = new Intent(getApplicationContext(), BelrarexSynchronizer.class);
        	// Both extras send onStartCommand into its default branch with no upload run and a
        	// forced sync, which skips the server's out-of-sync check.
        	i.putExtra("metadata_only", true);
        	i.putExtra("force_sync", true);
        	getApplicationContext().startService(i);
		}else{	
			// Only a missing device record, with no API error, turns a failure into a retry; other
			// failures retry only if a request arrived during the task.
			if (e==null){
				if (deviceMissing){
					contactsPending = true;
				}
			}
		}
		
		// Posted 100 ms later because the finished task still reports RUNNING inside
		// onPostExecute, so an immediate call would only set contactsPending again.
		if(contactsPending){
			//there was a pending update while contacts backup task took place.
			handler.postDelayed(new Runnable() {
				public void run() {
					scheduleContactsBackup();					
				}
			}, 100);
		}
	}
	
	/**
	 * Closes the session: it blocks the UI, tells each worker service to stop, waits on their
	 * running flags, logs out, and unblocks the UI unless the task was cancelled.
	 */
	private class StopTask  extends AsyncTask<Void, Void, Void> {

		private Context context;

	    public StopTask(Context context){
	        this.context = context;
	    }

	    @Override
	    protected void onPreExecute(){
	    	Intent intentStart = new Intent("action_block_ui");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intentStart);
	    }

	    @Override
	    protected Void doInBackground(Void... urls){
	       
	    	return stopServicesAndWait(urls);
	    }

	    protected void onPostExecute(Void result) {
	    	onStopCompleted(result);
	    }

	    /**
	     * The stop command to this service reaches onStartCommand, which sets stopping, so no new
	     * sync or upload run begins while this task waits.
	     */
	    protected Void stopServicesAndWait(Void... urls){
	    	
	    	// STOP BelrarexSynchronizer Service
	    	Intent intent = new Intent (context, BelrarexSynchronizer.class);
	    	intent.setAction("stop");
	    	context.startService(intent);
	    	
	    	// STOP BelrarexThumbnailDownloader Service
	    	Intent intentStopThumbDownloader = new Intent(context, BelrarexThumbnailDownloader.class);
	    	intentStopThumbDownloader.setAction("thumbnail_downloader_stop");
	    	context.startService(intentStopThumbDownloader);
	    	
	    	// STOP BelrarexDownloader Service
	    	intent = new Intent (context, BelrarexDownloader.class);
	    	intent.setAction("stop");
	    	context.startService(intent);
	    	
	    	// STOP BelrarexUploader Service
	    	intent = new Intent (context, BelrarexUploader.class);
	    	intent.setAction("stop");
	    	context.startService(intent);
	    	
	    	/* Wait until the sync, the downloader and the uploader end their execution. The
	    	 * thumbnail downloader drops its work once stopped, and this service's own stop command
	    	 * may start it again, so it is not waited for. */
	    	while (BelrarexSynchronizer.syncRunning || 
	    			BelrarexDownloader.isRunning ||
	    			!BelrarexUploader.destroyed){
	    		// Polls once per second with no time limit; logout happens only after all three
	    		// conditions clear.
	    		try {
					Thread.sleep(1000);
	    		} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
	    	SessionStore.logout(context);
	    	
		    return null;
	    }

	    protected void onStopCompleted(Void v){

	    	// A cancelled task skips the unblock broadcast, leaving the UI blocked.
	    	if(!isCancelled()){			    	
		    	Intent intentStop = new Intent("action_unblock_ui");
	        	LocalBroadcastManager.getInstance(context).sendBroadcast(intentStop);
	    	}
	    }
	}

	private void stopSynchronization(){
		
		// The application context outlives this service, which stops itself during the task while
		// the task keeps sending broadcasts and start commands.
		stopTask = new StopTask(this.getApplicationContext());
		TaskExecutor.executeTask(stopTask, new Void[0]);
		
	    // Called right after the task is started, without waiting for the logout in StopTask.
	    BootReceiver.onSessionClosed(this);
	}
}
