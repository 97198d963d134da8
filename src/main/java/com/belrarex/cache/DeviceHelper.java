/*
 * Finds which stored device entry is the phone running the app by comparing each entry's name with
 * this device's Android id, and reads the default device and the synced device list from the data
 * access layer. When the platform gives no Android id, the build model is used in its place, so
 * the id is never null.
 */
package com.belrarex.cache;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.belrarex.database.BelrarexDao;
import com.belrarex.model.CloudFile;

import java.util.ArrayList;

public class DeviceHelper {
	public static CloudFile findThisDevice(Context context) {
		// Entries are checked in A-Z order and the first match is returned. Null means no entry
		// matches, so callers must handle a device that is not registered.
		for (CloudFile device : BelrarexDao.queryCloudFiles(context, "Device", null, null, BelrarexDao.SortOrder.ORDER_A_Z)) {
			if (isThisDevice(context, device)) {
				return device;
			}
		}

		return null;
	}

	public static CloudFile getDefaultDevice(Context context) {
		return BelrarexDao.getWebsiteDevice(context);
	}

	public static ArrayList<CloudFile> getDevices(Context context, BelrarexDao.SortOrder sortOrder) {
		// The DAO result is cast to ArrayList, and a null result is replaced by an empty list so
		// callers can iterate without a null check.
		ArrayList<CloudFile> devices = (ArrayList<CloudFile>) BelrarexDao.getSyncDevices(context, sortOrder);
		if (devices == null) {
			devices = new ArrayList<CloudFile>();
		}
		return devices;
	}
	
    /**
     * Checks whether the given device entry is an Android device with this device's id.
     */
    public static boolean isThisDevice(Context context, CloudFile cloudfile) {
        String androidId = getAndroidId(context);
        //If it's an android device and the cloudfile is this device, return that
        if ("Android".equalsIgnoreCase(cloudfile.getPlatform())) {
            if (androidId.equals(cloudfile.getName())) {
                //This device exists, return it
            	return true;
            }
        }
        return false;
    }
    
    public static String getAndroidId(Context context) {
    	String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	if (androidId == null) {
            Log.e(DeviceHelper.class.getSimpleName(), "ANDROID ID is null");
            // Falling back to the model keeps the id non-null, which the equals call in
            // isThisDevice and the credential setup in FolderManager rely on.
            androidId = Build.MODEL;
        }
    	return androidId;
    }
}
