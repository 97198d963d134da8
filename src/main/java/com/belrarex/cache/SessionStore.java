/*
 * Keeps the signed-in account in one static cache backed by the default SharedPreferences, and
 * stores other per-user settings, backup counters and upload timestamps under fixed preference
 * keys. login authenticates through ApiClient and writes the credentials with saveCredentials.
 * hasCredentials then reloads the cache from preferences, and syncAccount refreshes it from the
 * server and saves the profile fields back. getAccount and isSessionValid rebuild the cache from
 * preferences when it is empty, while reset and logout drop it. All state is static, so every
 * caller shares one account and one set of flags.
 */
package com.belrarex.cache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.belrarex.AppConfig;
import com.belrarex.api.ApiClient;
import com.belrarex.api.ApiException;
import com.belrarex.database.BelrarexDao;
import com.belrarex.model.CloudFile;
import com.belrarex.model.ItemDetails;
import com.belrarex.service.BelrarexSynchronizer;
import com.belrarex.service.BelrarexThumbnailDownloader;
import com.belrarex.utils.AppUtils;
import com.belrarex.utils.FileUtils;
import com.belrarex.utils.RsaEncryptor;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;

public class SessionStore {
	/**
	 * Cached account shared by all callers; null means it has not been loaded or was dropped by
	 * reset.
	 */
	private static ItemDetails account = null;
	/**
	 * Set to true when syncAccount gets an UNREACHABLE error; reset does not clear it.
	 */
	private static boolean offline = false;
	/**
	 * Set by syncAccount from the remaining days; reset clears it.
	 */
	private static boolean expired = false;


	/**
	 * Gets the currently logged in account or return null if not logged in
	 */
	public static ItemDetails getAccount(Context context) {
		// When the cache is empty, it is rebuilt from preferences. readAccountFromPreferences
		// never returns null, so account.getId() below cannot throw.
		if (account == null) {
			reloadAccount(context);
				// A stored id without a password, or a password without an id, counts as logged
				// out: the cache is dropped and null is returned.
				if (account.getId() == null || account.getPassword() == null) {
					reset();
					return null;
				}
		} 
		return account;
	}	
	
	/**
	 * Reads all the information from preferences to fill the account
	 */
	private static ItemDetails readAccountFromPreferences(Context context) {
		// Missing keys fall back to null for strings and 0 for numbers. A null context returns an
		// empty account, which getAccount then treats as logged out.
		ItemDetails _account = new ItemDetails();
		if (context != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			_account.setId(prefs.getString("id", null));
			_account.setPassword(prefs.getString("password", null));
			// The key is spelled "comapny" here and in saveCredentials; both must match for the
			// company to survive a reload.
			_account.setCompany(prefs.getString("comapny", null));
			_account.setEmail(prefs.getString("email", null));
			_account.setQuota(prefs.getLong("quota", 0));
			_account.setFirstName(prefs.getString("firstname", null));
			_account.setLastName(prefs.getString("lastname", null));
			_account.setCurrentDeviceIdentifier(prefs.getString("current_device_identifier", null));
			_account.setRemainingDays(prefs.getLong("remaining_days", 0));
			_account.setRemainingQuota(prefs.getLong("remaining_quote", 0));
			_account.setPermissions(prefs.getInt("permissions", 0));
		}
		return _account;
	}

	/**
	 * Sync the local account with the preferences
	 */
	public static void reloadAccount(Context context) {
		// Replaces the cached object outright, so values set on the previous instance but never
		// saved to preferences are lost.
		account = readAccountFromPreferences(context);
	}
	
	
	/**
	 * Returns true if the account id and the password are in preferences
	 */
	public static boolean hasCredentials(Context context) throws ApiException {
		boolean retour = false;
		// Always rereads preferences first, so after this call the cache reflects storage and not
		// any in-memory edits.
		reloadAccount(context);
		if (account.getId() != null && account.getPassword() != null) {
			//we update password to android id
			if ( account.getPassword() != DeviceHelper.getAndroidId(context)){
				// Writes the device's Android id as the password, both to preferences and to the
				// cached account through updatePassword.
				updatePassword(context, DeviceHelper.getAndroidId(context));
			}
			retour = true;
		}
		return retour;
	}

	/**
	 * Sync the account with the server. Returns true if the user is still
	 * logged in.
	 */
	public static boolean syncAccount(Context context) throws ApiException {
		ApiClient api = new ApiClient(context);
		try {
			// With no cached account, no request is made and the session is reported as still
			// valid.
			if (account == null)
				return true;

			api.setCredentials(account.getId(), account.getPassword());
			String company = account.getCompany();
			String accountId = account.getId();
			// Kept before the server call so the old permissions can be compared with the
			// refreshed ones.
			int currentPermissions = account.getPermissions();
			//must pass the company name
			account = api.getAccountInfo(accountId, account.getPassword(), company);
			// saveAccount writes only profile fields, so the id, password and company in
			// preferences stay as saveCredentials left them.
			saveAccount(context, account);
			
			
			// A count of 0 or below marks the session expired; for example, 0 remaining days gives
			// expired = true.
			expired = account.getRemainingDays() <= 0;

			if (currentPermissions == account.getPermissions()) {
				return true;
			}
			// Permissions changed: broadcast permissions_updated while install android is allowed
			if (hasInstallAndroidPermission(context)) {
				// Notification to the view
				Intent localIntent = new Intent("permissions_updated");
				// Broadcasts the Intent to receivers in this app.
				LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
				return true;
			}
		} catch (ApiException e) {
			// Only a network failure is tolerated: it marks the store offline and keeps the
			// session. Every other API error propagates to the caller.
			if (e.getType() != ApiException.ErrorType.UNREACHABLE) {
				throw e;
			}
			offline = true;
			return true;
		}

		// Permissions changed otherwise: the session is closed
		Intent syncIntent = new Intent(context,
				BelrarexSynchronizer.class);
		syncIntent.setAction("close_session");
		context.startService(syncIntent);
		return false;
	}
	
	public static boolean hasInstallAndroidPermission(Context context) {
		if (account == null) {
			return false;
		}
		// OR-ing the flag into the permissions changes the value only when that bit is not already
		// set. For example, permissions 5 with flag 2 gives 7, which differs from 5, so the result
		// is true; with flag 4 it gives 5 and the result is false. Each getAccount call returns
		// the same cached object here.
		return getAccount(context).getPermissions() != (getAccount(context).getPermissions() | ItemDetails.CacheFlag.INSTALL_ANDROID.getValue());
	}
	
	public static boolean hasOfflineCachePermission(Context context) {
		if (account == null) {
			return false;
		}
		// Same bit test as hasInstallAndroidPermission, using the OFFLINE_CACHE flag.
		return getAccount(context).getPermissions() != (getAccount(context).getPermissions() | ItemDetails.CacheFlag.OFFLINE_CACHE.getValue());
	}

	public static boolean hasPrintPermission(Context context) {
		if (account == null) {
			return false;
		}
		// Same bit test, using the PRINT flag.
		return getAccount(context).getPermissions() != (getAccount(context).getPermissions() | ItemDetails.CacheFlag.PRINT.getValue());
	}

	public static boolean hasShareFilePermission(Context context) {
		if (account == null) {
			return false;
		}
		// Same bit test, using the SHARE_FILE flag.
		return getAccount(context).getPermissions() != (getAccount(context).getPermissions() | ItemDetails.CacheFlag.SHARE_FILE.getValue());
	}

	public static boolean hasWritePermission(Context context) {
		if (account == null) {
			return false;
		}
		// Same bit test, using the WRITE flag.
		return getAccount(context).getPermissions() != (getAccount(context).getPermissions() | ItemDetails.CacheFlag.WRITE.getValue());
	}

	/**
	 * Login method. The user is logged in if this method returns true.
	 */
	public static boolean login(Context context, String email, String password) throws ApiException {

		ApiClient apiClient = new ApiClient(context);
		// Starts a fresh cached account from the given credentials; the previous account is
		// discarded before the server answers.
		account = new ItemDetails();
		account.setEmail(email);
		account.setPassword(password);

		// The company sent at login depends on the build flags; the last two branches both leave
		// it empty.
		if (AppConfig.brandedEdition) {
			account.setCompany("orange");
		} else if (AppConfig.companyEdition) {
			account.setCompany("ono");
		} else if (!"".equalsIgnoreCase("")){
			account.setCompany("");
		} else {
			account.setCompany("");
		}
		//destroy database 
		context.deleteDatabase("belrarex");
		
		ApiClient.LoginResult loginResult = null;
		
		
		// Describes this device to the server: the model is used as its name and the Android id as
		// its identifier.
		CloudFile cloudFile = new CloudFile();
		cloudFile.setModel(Build.MODEL); 

		cloudFile.setName(cloudFile.getModel());
		String androidID = DeviceHelper.getAndroidId(context);
		cloudFile.setIdentifier(androidID);
		cloudFile.setPlatform("Android");
		cloudFile.setOsVersion("Android " + Build.VERSION.RELEASE);
		
		if (! AppConfig.encryptedLoginBuild) {
		
			loginResult = apiClient
					.loginWithDevice(email, password, 
								account.getCompany(), 
								cloudFile.getModel(), 
								cloudFile.getIdentifier(), 
								cloudFile.getPlatform());
		} else {
			// In encrypted builds the email and password are packed into one UTF-8 string,
			// encrypted with the RSA public key and Base64-encoded without line breaks. That value
			// is sent as the password with an empty email.
			String clearedTxt = "email=" + email+";password=" + password;
			try {
				byte[] encrypted;				
			
				encrypted = RsaEncryptor.encryptWithPublicKey(clearedTxt.getBytes("UTF-8"), context);
				
				// the encrypted credentials replace the password
				password = Base64.encodeToString(encrypted, Base64.NO_WRAP);
				ItemDetails itemDet = new ItemDetails();
				itemDet.setEmail("");
				itemDet.setPassword(password);
				itemDet.setCompany("panda");
				loginResult = apiClient
						.loginWithDevice(itemDet.getEmail(), 
										itemDet.getPassword(),
										itemDet.getCompany(),
										cloudFile.getModel(),
										cloudFile.getIdentifier(),
										cloudFile.getPlatform() );
			} catch (ApiException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				// Any non-API failure during encryption or the call is printed and turned into a
				// null result, so login returns false instead of throwing.
				loginResult = null;
			}
			
		}
		boolean loginStatus = false;
		// A login counts as successful only when the server returns a non-empty username.
		if ( loginResult != null && loginResult.getUsername() != null &&  ! loginResult.getUsername().equalsIgnoreCase("") ){

			//no company, we reset company name
			if ( loginResult.isCompany() == false) {
				account.setCompany("");
			}
			
			// The username from the server is stored as the account id. The company is not written
			// in company-edition builds.
			saveCredentials(context, password, loginResult.getUsername(), loginResult.getCompanyName());
			setDeviceSynched(context, androidID);
			account.setId(loginResult.getUsername());
			account.setCompany(loginResult.getCompanyName());

			// hasCredentials reloads the cache from preferences, so the account built above is
			// replaced by the stored values, including its password. The return value of
			// syncAccount is not used; only its exceptions reach the caller.
			if (hasCredentials(context)) {
				try {
					// Clears the downloader's stop flag so thumbnail downloads can run for the new
					// session.
					BelrarexThumbnailDownloader.stopped = false;
					syncAccount(context);
				} catch (ApiException e) {
					throw e;
				}

				loginStatus = true;
			} else {
				loginStatus = false;
			}
		} else {
			loginStatus = false;
		}
		return loginStatus;
	}

	/**
	 * commit writes synchronously, so the values are on disk before syncAccount returns. The id,
	 * password, company and device identifier are not touched here.
	 */
	private static void saveAccount(Context context, ItemDetails account) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("email", account.getEmail());
		editor.putLong("quota", account.getQuota());
		editor.putLong("remaining_days", account.getRemainingDays());
		editor.putString("firstname", account.getFirstName());
		editor.putString("lastname", account.getLastName());
		editor.putLong("remaining_quote", account.getRemainingQuota());
		editor.putInt("permissions", account.getPermissions());
		editor.commit();
	}
	/**
	 * Stores the Android id that login registered with the server.
	 */
	private static void setDeviceSynched(Context context, String deviceIdentifier) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("current_device_identifier", deviceIdentifier);
		editor.commit();
	}
	public static void setFirstTimeLogged(Context context, boolean isFirstTime) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("first_time_logged", isFirstTime);
		editor.commit();
	}
	/**
	 * Defaults to true when the key has never been written.
	 */
	public static Boolean isFirstTimeLogged(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean("first_time_logged", true);
	}
	private static void saveCredentials(Context context, String password,
			String accountToken, String company) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		// Called with the login username, which later becomes the account id read by
		// readAccountFromPreferences.
		editor.putString("id", accountToken);
		editor.putString("password", password);

		if (!AppConfig.companyEdition) {
			editor.putString("comapny", company);
		}

		editor.commit();
	}
	
	public static void updatePassword(Context context, String password) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString("password", password);
		editor.commit();
		// Updates the cached account only if one is loaded; otherwise the next reload picks up the
		// stored value.
		if ( account != null) {
			account.setPassword(password);
		}

	}
	
	public static void setLastBackupContactsTime(Context context, String lastTime) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("last_backup_contacts_time", lastTime);

		editor.commit();
	}

	public static String getLastBackupContactsTime(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString("last_backup_contacts_time", null);
	}

	public static void setLastContactsBackupValidationTime(Context context, long hour) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putLong("last_contacts_backup_validation_time", hour);

		editor.commit();
	}
	public static void setContactsBackupCounter(Context context, int counter) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("counter_of__contacts_backup", counter);

		editor.commit();
	}

	public static int getContactsBackupCounter(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to 0 when no backup has been counted yet.
		return prefs.getInt("counter_of__contacts_backup", 0);
	}

	public static long getLastContactsBackupValidationTime(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getLong("last_contacts_backup_validation_time", 0);
	}

	public static long getLastContactUpdatedTime(Context context) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    return prefs.getLong("last_contact_updated_time", 0);        
	}
	
	public static void setLastContactUpdatedTime(Context context, long lastHour) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong("last_contact_updated_time", lastHour);
	    editor.commit();
	}

	
    public static int getIndexContactsBackedUp(Context context) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    return prefs.getInt("index_contacts_backed_up", 0);   
	}
	
	public static void setIndexContactsBackedUp(Context context, int index) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putInt("index_contacts_backed_up", index);
	    editor.commit();
	}
	
    public static void setBackupContactsFileId(Context context, String fileId) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("backup_contacts_file_id", fileId);
	    editor.commit();
	}

	public static String getBackupContactsFileId(Context context) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    return prefs.getString("backup_contacts_file_id", null);
	}

	public static boolean isAutomaticBackupContact(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("automatic_backup_contact", false);
	}

	public static void setAutomaticBackupContact(Context context, boolean ischaked) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean("automatic_backup_contact", ischaked);
	    editor.commit();
	}

	/**
	 * Create a new user account
	 */
	public static boolean createAccount(Context context, ItemDetails new_account)
			throws ApiException { 

		ApiClient api = new ApiClient(context);
		// Registers the user with fixed platform arguments; only a true result leads to the
		// automatic login below.
		boolean retour = api.createUser(new_account.getEmail(),
				new_account.getPassword(), true, "", "Android",
				new_account.getFirstName(), new_account.getLastName(),
				new_account.getLanguage());

		if (retour) {
			// The result of login is ignored, so this method can return true even if the follow-up
			// login fails. An ApiException from login still propagates.
			login(context, new_account.getEmail(),
					new_account.getPassword());
		}
		
		return retour;
	}

	/**
	 * Logout the user from the app
	 */
	public static boolean logout(Context context) {

		// The in-memory account and the expired flag are cleared first. Preferences, the database,
		// pending contact backups and the app folders on external and internal storage are then
		// removed.
		reset();
		clearPreferences(context);
		BelrarexDao.deleteDatabase(context);
		
		AppUtils.cancelContactsBackup(context);
		//delete the app directory in External Storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File sdCard = Environment.getExternalStorageDirectory();
			File localPath = new File(sdCard, "panda");
			FileUtils.deleteRecursively(localPath);
		}


		//delete the app directory in internal application storage
		File localPath = new File(context.getFilesDir(), "panda"); 
		FileUtils.deleteRecursively(localPath);
		
		
		// Always reports success; failures inside the helpers are not checked here.
		return true;
	}

	/**
	 * Clears the preferences
	 */
	public static void clearPreferences(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear()
				.commit();
	}

	protected static void reset() {
		account = null;
		expired = false;
	}

	/**
	 * Returns True if the user credentials are present.
	 */
	public static boolean isSessionValid(Context context) {
		boolean retour = true;
		// When an account is already cached, it is trusted without rereading preferences.
		// Otherwise this works like getAccount but returns a flag instead of the account.
		if (account == null) {
			reloadAccount(context);
			if (account.getId() == null || account.getPassword() == null) {
				reset();
				retour = false;
			}
		} 
		
		return retour;
	}

	
	/**
	 * download company logos
	 */
	
	public static void downloadCompanyLogos(Context context)  {
		ItemDetails details = getAccount(context);
		// A missing account, or a null or empty company, skips all network work.
		boolean emptyName = details == null || details.getCompany() == null || details.getCompany().equalsIgnoreCase("");
		try {
			
			if (! emptyName){
				// Old logo files are removed before downloading, so if a download fails its logo
				// stays absent until the next call.
				File localPath = new File(AppUtils.getStorageDirectory(context), "panda/.Company_logo");
				localPath.mkdirs();
				
				//delete current files
				File androidcompanyIcon = new File(localPath,"androidcompanyicon.png");
				if ( androidcompanyIcon.exists() ) {
					androidcompanyIcon.delete();
				}
				
				File androidcompanyWatermark = new File(localPath,"androidcompanywatermark.png");
				if ( androidcompanyWatermark.exists()) {
					androidcompanyWatermark.delete();
				}
				
				File androidcompanyMenu = new File(localPath,"androidcompanymenu.png");
				if ( androidcompanyMenu.exists()) {
					androidcompanyMenu.delete();
				}
					
				// suffix of the logo files for the screen density
				String suffix = new String();
		        DisplayMetrics metrics = new DisplayMetrics();
		        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		        // Picks the file suffix from the screen density. For example, DENSITY_HIGH gives
		        // "_hdpi", so the icon URL becomes logoUrl + company + "/android_icon_hdpi.png".
		        // Densities not listed fall back to "_xxhdpi", and medium density uses no suffix.
		        switch(metrics.densityDpi){
		            case DisplayMetrics.DENSITY_LOW:
		                suffix = "_ldpi";
		                break;
		            case DisplayMetrics.DENSITY_MEDIUM:
		                suffix = "";
		                break;
		            case DisplayMetrics.DENSITY_HIGH:
		                suffix = "_hdpi";
		                break;
		            case DisplayMetrics.DENSITY_XHIGH:
		                suffix = "_xhdpi";
		                break;
		            case DisplayMetrics.DENSITY_XXHIGH:
		                suffix = "_xxhdpi";
		                break;

		            default:
		                suffix = "_xxhdpi";
		            	break;
		        }
				
				
				// The three downloads run in sequence; an exception in one skips the ones after
				// it.
				String url2 =  new String(AppConfig.logoUrl + getAccount(context).getCompany()+"/android_icon"+ suffix+".png"); 
	    		URL thumb2 = new URL(url2);
	            URLConnection ucon2 = thumb2.openConnection();
	            ucon2.connect();
	    			
	            BufferedInputStream bis2 = new BufferedInputStream(ucon2.getInputStream());
	
	            FileUtils.copyStream(bis2,androidcompanyIcon);
	            url2 =  new String(AppConfig.logoUrl + getAccount(context).getCompany()+"/android_logo_watermark"+ suffix+".png"); 
	    		thumb2 = new URL(url2);
	            ucon2 = thumb2.openConnection();
	            ucon2.connect();
	    			
	            bis2 = new BufferedInputStream(ucon2.getInputStream());
	
	            FileUtils.copyStream(bis2,androidcompanyWatermark);
			
	            url2 =  new String(AppConfig.logoUrl + getAccount(context).getCompany()+"/android_menu"+ suffix+".png"); 
	    		thumb2 = new URL(url2);
	            ucon2 = thumb2.openConnection();
	            ucon2.connect();
	    			
	            bis2 = new BufferedInputStream(ucon2.getInputStream());
	
	            FileUtils.copyStream(bis2,androidcompanyMenu);
			}

        } catch (Exception ex) {
        	// The exception is created but not thrown, so callers never learn that a download
        	// failed.
        	new ApiException(ex, ApiException.ErrorType.UNREACHABLE);
        }
	}
	
	/**
	 * Stored as an int, unlike the long photo and video timestamps that read it as a fallback.
	 */
	public static int getLastCameraModifiedTime(Context context) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    return prefs.getInt("last_camera_modified_time", 0);        
	}

	public static int getLastCameraModifiedTimeUploaded(Context context) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    return prefs.getInt("last_camera_modified_time_uploaded", 0);        
	}
	
	public static long getLastPhotoModifiedTime(Context context) {
		long lastModifiedTime = 0;
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    lastModifiedTime = prefs.getLong("last_photo_modified_time", 0);
	    // When the photo key is unset, the camera value is used and copied forward. For example,
	    // photo 0 with camera 1400 returns 1400 and stores 1400 under the photo key.
	    if (lastModifiedTime == 0) {
	    	lastModifiedTime = getLastCameraModifiedTime(context);
	    	if (lastModifiedTime != 0l) {
	    		setLastPhotoModifiedTime(context, lastModifiedTime);
	    	}
	    }
	    
	    return lastModifiedTime;        
	}	
	
	public static void setLastPhotoModifiedTime(Context context, long lastHour) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong("last_photo_modified_time", lastHour);
	    editor.commit();
	}
	
	public static long getLastVideoModifiedTime(Context context) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    return prefs.getLong("last_video_modified_time", 0);        
	}
	
	public static void setLastVideoModifiedTime(Context context, long lastHour) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong("last_video_modified_time", lastHour);
	    editor.commit();
	}
	public static long getLastPhotoModifiedTimeUploaded(Context context) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    long last = prefs.getLong("last_photo_modified_time_uploaded", 0);
	    // Same fallback as getLastPhotoModifiedTime, reading the uploaded camera timestamp.
	    if (last == 0) {
	    	last = getLastCameraModifiedTimeUploaded(context);
	    	if (last != 0l) {
	    		setLastPhotoModifiedTimeUploaded(context, last);
	    	}
	    }	    
	    return last; 
	}
	
	public static void setLastPhotoModifiedTimeUploaded(Context context, long lastHour) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong("last_photo_modified_time_uploaded", lastHour);
	    editor.commit();
	}
	
	public static long getLastVideoModifiedTimeUploaded(Context context) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    return prefs.getLong("last_video_modified_time_uploaded", 0);        
	}
	
	public static void setLastVideoModifiedTimeUploaded(Context context, long lastHour) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong("last_video_modified_time_uploaded", lastHour);
	    editor.commit();
	}

	public static BelrarexDao.SortOrder getOrderBy(Context context) {
		BelrarexDao.SortOrder result = BelrarexDao.SortOrder.ORDER_A_Z;
		// A null context, a stored 0 or any value other than 1 or 2 gives ORDER_A_Z. Stored 1 maps
		// to ORDER_Z_A and 2 to ORDER_DATE.
		if (context != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			int orderby = prefs.getInt("order_by", 0);
			if (orderby == 1) {
				result = BelrarexDao.SortOrder.ORDER_Z_A;
			} else if (orderby == 2) {
				result = BelrarexDao.SortOrder.ORDER_DATE;
			}
		}
		return result;
	}
	
	public static void setOrderBy(Context context, BelrarexDao.SortOrder order) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		// Stores the enum's own value, which getOrderBy reads back through the fixed 1 and 2
		// mapping.
		editor.putInt("order_by", order.getValue());

		editor.commit();
	}

	public static boolean isCameraTipsShown(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to false; setCameraTipsShown can only set it to true.
		return prefs.getBoolean("camera_tips", false);
	}
	
	public static void setCameraTipsShown(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("camera_tips", true);

		editor.commit();
	}

	public static String getApplicationVersion(Context context) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    // Returns an empty string when no version has been recorded.
	    return prefs.getString("application_version", "");        
	}
	
	public static void setApplicationVersion(Context context, String newVersion) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("application_version", newVersion);
	    editor.commit();
	}
	

	public static boolean isWeeklyContactsBackupMode(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to false when the weekly mode has never been chosen.
		return prefs.getBoolean("weekly_contacts_backup_mode", false);
	}
	
	public static void setWeeklyContactsBackupMode(Context context, boolean weeklyMode) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("weekly_contacts_backup_mode", weeklyMode);

		editor.commit();
	}

}
