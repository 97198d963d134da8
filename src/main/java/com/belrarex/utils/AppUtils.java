/*
 * Static helpers for storage, connectivity, file icons, the soft keyboard, importing a shared URI
 * as a local file, contact counts, free space, the app version, date parsing and the weekly
 * contacts backup alarm. An import runs queryUriInfo, then the 250 MB limit, then for content URIs
 * copyUriToFile with its name and space checks. iconMap is the only shared state and must be
 * filled by loadIconMap before getFileIconResource runs.
 */
package com.belrarex.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.view.inputmethod.InputMethodManager;

import com.belrarex.api.ApiException;
import com.belrarex.api.ApiException.ErrorType;
import com.belrarex.cache.SessionStore;
import com.belrarex.model.FileInfo;
import com.belrarex.model.FileItem;
import com.belrarex.service.BelrarexSynchronizer;
import com.pandasecurity.clouddrive.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class AppUtils {

    /**
     * Keys are lowercased extensions or device platform names, and values are drawable ids; the
     * map stays null until loadIconMap runs.
     */
    private static HashMap iconMap = null;
    
    /**
     * Uses the external storage root only when it is mounted read-write; a read-only, removed or
     * unmounted card falls back to the app's private files directory.
     */
    public static File getStorageDirectory(Context context) {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else {
            mExternalStorageAvailable = false;
        }

        if (mExternalStorageAvailable) {
            return Environment.getExternalStorageDirectory();
        } else {
            return context.getFilesDir();
        }
    }

    /**
     * True only for an active network that is both connected and available; no active network
     * gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork == null) {
            return false;
        }

        if (!activeNetwork.isConnected()) {
            return false;
        }

        return activeNetwork.isAvailable();
    }

    /**
     * Items that are not FileInfo get 0. "Report.PDF" is looked up as "pdf", and a name with no
     * extension or an unknown one gets the default icon.
     */
    public static int getFileIconResource(FileItem file) {
        if (file instanceof FileInfo) {
            String extension = FileUtils.getFileExtension(((FileInfo) file).getName());
            int icon = R.drawable.file_icon_default;
            if (extension.length() > 0) {
                extension = extension.toLowerCase();
                if (iconMap.containsKey(extension)) {
                    icon = ((Integer) iconMap.get(extension)).intValue();
                }
            }
            return icon;
        } else {
            return 0;
        }
    }

    /**
     * Fills iconMap once from two pairs of parallel resource arrays matched by index, so each name
     * array must not be longer than its drawable array. Keys are stored as written but looked up
     * lowercased, so extensions in the resource must be lowercase. getIdentifier gives 0 for a
     * missing drawable, and a device name equal to an extension replaces that entry.
     */
    public static void loadIconMap(Context context) {
        if (iconMap == null) {
            iconMap = new HashMap();
            // build array extension and drawable
            String[] ext = context.getResources().getStringArray(R.array.files_extension);
            String[] drawable = context.getResources().getStringArray(R.array.files_resource);
            for (int i = 0; i < ext.length; i++) {
                String extension = ext[i];
                String drawableName = drawable[i];
                int iconId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                iconMap.put(extension, iconId);
            }

            // build array device and drawable
            String[] deviceName = context.getResources().getStringArray(R.array.device_platform);
            String[] deviceDrawable = context.getResources().getStringArray(R.array.device_resource);
            for (int i = 0; i < deviceName.length; i++) {
                String extension = deviceName[i];
                String drawableName = deviceDrawable[i];
                int iconId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                iconMap.put(extension, iconId);
            }
        }
    }

    /**
     * toggleSoftInput flips the keyboard state, so calling this while the keyboard is showing
     * hides it.
     */
    public static void showSoftKeyboard(Activity activity) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Hiding needs the focused view's window token; with nothing focused this does nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity.getCurrentFocus() != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    /**
     * The size check uses the size the provider reports, so a URI with no provider row counts as 0
     * bytes here. Content URIs are copied to a hidden temp import folder and flagged true, file
     * URIs are used in place and flagged false, and any other scheme returns null.
     */
    public static ImportedFile importFile(Context context, Uri uri) throws ApiException {
        ImportedFile importedFile = null;
        UriInfo uriInfo = queryUriInfo(context, uri);
        
        if (FileUtils.isLargerThan250MB(uriInfo.getSize())) {
            throw new ApiException(ErrorType.FILE_GREATERTHAN250MB);
        }
        if ("content".equals(uri.getScheme())) {
            String folder = getStorageDirectory(context) + "/panda/.temp/import";
            // The folder is created before the copy so the free-space check and the output file
            // both see an existing directory.
            new File(folder).mkdirs();
            File copiedFile = copyUriToFile(context, uriInfo, folder);
            if (copiedFile != null) {
                importedFile = new ImportedFile(copiedFile.getPath(), true);
            }
        } else if ("file".equals(uri.getScheme())) {
            importedFile = new ImportedFile(uri.getPath(), false);
        }
        return importedFile;
    }

    /**
     * Refuses with FILE_CANNOTBEUPLOADED when there is no usable name or the size is 0 or less,
     * and with MEMORY when the folder lacks room. Copy failures and any IOException from opening
     * or closing the streams become UNDEFINED. A file of the same name already in the folder is
     * overwritten.
     */
    private static File copyUriToFile(Context context, UriInfo uriInfo, String destinationFolder) throws ApiException {

        String fileName = uriInfo.getName() == null ? null : getBaseFileName(uriInfo.getName());
        if (fileName == null || uriInfo.getSize() <= 0) {
            throw new ApiException(ErrorType.FILE_CANNOTBEUPLOADED);
        }

        if (!hasEnoughSpace(context, destinationFolder, uriInfo.getSize())) {
            throw new ApiException(ErrorType.MEMORY);
        }

        try {
            File copiedFile = new File(destinationFolder, fileName);
            InputStream inStream = context.getContentResolver().openInputStream(uriInfo.getUri());
            // A null stream is turned into an IOException and so into UNDEFINED.
            if (inStream != null) {
                OutputStream outStream = new FileOutputStream(copiedFile);
                try {
                    // A fixed buffer, so a large file is copied in pieces.
                    byte[] buffer = new byte[8192];
                    try {
                        int bytesRead;
                        while ((bytesRead = inStream.read(buffer)) != -1) {
                            outStream.write(buffer, 0, bytesRead);
                        }
                        outStream.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new ApiException(ErrorType.UNDEFINED);
                    }
                } finally {
                    outStream.close();
                    inStream.close();
                }
            } else {
                throw new IOException("No stream for " + uriInfo.getUri());
            }
            return copiedFile;
        } catch (IOException e) {
            throw new ApiException(ErrorType.UNDEFINED);
        }
    }

    /**
     * Keeps only the last path segment, so "../../photo.jpg" becomes "photo.jpg" and the copy
     * lands directly in the destination folder; an empty name, "." or ".." gives null.
     */
    private static String getBaseFileName(String name) {
        String baseName = new File(name).getName();
        if (baseName.length() == 0 || ".".equals(baseName) || "..".equals(baseName)) {
            return null;
        }
        return baseName;
    }

    /**
     * Takes the name and size from the first row. A null cursor or no rows leaves the name null
     * and the size 0, and the cursor is closed either way.
     */
    private static UriInfo queryUriInfo(Context context, Uri uri) {

        String displayName = null;
        int fileSize = 0;
        String[] projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(0);
                fileSize = cursor.getInt(1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return new UriInfo(uri, displayName, fileSize);
    }

    /**
     * getCount is read only after moveToFirst succeeds, so an empty table or a null cursor gives
     * 0.
     */
    public static int getContactCount(Context context) {

        ContentResolver cr = context.getContentResolver();
        Cursor contactsCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID },
                null, null, null);
        int contactsCount = 0;
        if (contactsCursor != null) {
            if (contactsCursor.moveToFirst()) {
                contactsCount = contactsCursor.getCount();
            }
            contactsCursor.close();
        }
        return contactsCount;
    }

    /**
     * Counts contacts updated strictly after lastBackup, which must be in the column's unit of
     * milliseconds since the epoch; the column exists only from API 18.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getContactsUpdatedCount(Context context, long lastBackup) {
        
        ContentResolver cr = context.getContentResolver();
        Cursor contactsCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP },
                ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + "> ?", new String[] { String.valueOf(lastBackup) }, null);
        long contactsCount = 0;
        if (contactsCursor != null) {
            if (contactsCursor.moveToFirst()) {
                contactsCount = contactsCursor.getCount();
            }
            contactsCursor.close();
        }
        return contactsCount;
    }
    
    /**
     * Free space equal to the size counts as enough. getFreeSpace needs API 9, so older releases
     * always pass, and it returns 0 for a path that names no partition.
     */
    public static boolean hasEnoughSpace(Context context, String destination, long fileSize) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            File pathDir = new File(destination);
            long freeSpace = pathDir.getFreeSpace();
            return freeSpace >= fileSize;
        } else {
            return true;
        }
    }
    
    /**
     * Returns an empty string if the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
    
    /**
     * Expects day/month/year, a spaced dash, then a 24-hour time; null or unparseable text gives
     * null. A fresh formatter on each call keeps a SimpleDateFormat from being shared across
     * threads.
     */
    public static Date parseDate(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
        Date date = null;
        try {
            if (dateStr != null) {
                date = sdf.parse(dateStr);
            }
            return date;
        } catch (ParseException e) {
            return null;
        }
    }
    
    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so the alarm is set only
     * when none exists yet. The first run is the last stored backup time, or now if none parses,
     * and a past time fires at once. After that the alarm repeats roughly every 7 × INTERVAL_DAY =
     * 604,800,000 ms and wakes the device.
     */
    public static void scheduleContactsBackup(Context context) {
        Intent contactsBackupIntent = new Intent(context, BelrarexSynchronizer.class);
        contactsBackupIntent.setAction("action_contacts_backup");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                  contactsBackupIntent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) {
            Date startDate = AppUtils.parseDate(SessionStore.getLastBackupContactsTime(context));
            if (startDate == null) {
                startDate = new Date();
            }
            pendingIntent = PendingIntent.getService(context, 0, contactsBackupIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startDate.getTime(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        }
        
    }

    /**
     * Must use the same service, action and request code 0 as scheduling, or the PendingIntent is
     * not found. Cancelling it as well as the alarm lets a later scheduleContactsBackup call
     * create a new one instead of finding this one.
     */
    public static void cancelContactsBackup(Context context) {
        Intent contactsBackupIntent = new Intent(context, BelrarexSynchronizer.class);
        contactsBackupIntent.setAction("action_contacts_backup");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                contactsBackupIntent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

}
