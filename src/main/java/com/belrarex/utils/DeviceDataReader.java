/*
 * Reads device media and contacts for backup. The two camera queries ask the MediaStore for images
 * or videos in buckets named Camera, 100MEDIA or 100ANDRO that were modified after a given time.
 * They return NamedSize entries of path and modification time, oldest first. backupContacts
 * appends each contact's vCard to one file, counts what it wrote and stores the newest contact
 * update time in SessionStore.
 */
package com.belrarex.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.belrarex.cache.SessionStore;
import com.belrarex.model.NamedSize;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DeviceDataReader {

    /**
     * filterTime is compared with DATE_MODIFIED, which the MediaStore keeps in seconds since the
     * epoch, so a millisecond value would exclude every row. A null cursor is logged and gives an
     * empty list.
     */
    @SuppressWarnings("rawtypes")
    public static List getCameraImages(Context context, long filterTime) {
        String CAMERA_IMAGE_BUCKET_NAME = "Camera";
        String CAMERA_IMAGE_BUCKET_NAME1 = "100MEDIA";
        String CAMERA_IMAGE_BUCKET_NAME2 = "100ANDRO";
        final String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED };

        // The three bucket names are ORed inside parentheses so that the date condition applies to
        // all of them. The values are bound as arguments rather than pasted into the SQL.
        final String selection = "(" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? or "
                + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? or "
                + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?) AND "
                + MediaStore.Images.Media.DATE_MODIFIED + " > ?";

        final String[] selectionArgs = { CAMERA_IMAGE_BUCKET_NAME, CAMERA_IMAGE_BUCKET_NAME1,
                CAMERA_IMAGE_BUCKET_NAME2, Long.valueOf(filterTime).toString() };

        final String orderBy = MediaStore.Images.Media.DATE_MODIFIED + " ASC";
        final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, orderBy);
        if (cursor == null) {
            Log.w(CAMERA_IMAGE_BUCKET_NAME, "Null cursor for camera images query");
            return new ArrayList();
        }

        // The list is sized from getCount so it need not grow while rows are added.
        final List items = new ArrayList(cursor.getCount());

        if (cursor.moveToFirst()) {
            // Column indexes are looked up once, before the loop, and only when at least one row
            // exists.
            final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            final int modDateColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            do {
                String filePath = cursor.getString(dataColumn);
                long modDate = cursor.getLong(modDateColumn);
                items.add(new NamedSize(filePath, modDate));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return items;
    }

    /**
     * Runs the same query as getCameraImages against the video table, with the same seconds-based
     * filter and oldest-first order.
     */
    @SuppressWarnings("rawtypes")
    public static List getCameraVideos(Context context, long filterTime) {
        String CAMERA_IMAGE_BUCKET_NAME = "Camera";
        String CAMERA_IMAGE_BUCKET_NAME1 = "100MEDIA";
        String CAMERA_IMAGE_BUCKET_NAME2 = "100ANDRO";
        final String[] projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED };

        final String selection = "(" + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ? or "
                + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ? or "
                + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?) AND "
                + MediaStore.Video.Media.DATE_MODIFIED + " > ?";

        final String[] selectionArgs = { CAMERA_IMAGE_BUCKET_NAME, CAMERA_IMAGE_BUCKET_NAME1,
                CAMERA_IMAGE_BUCKET_NAME2, Long.valueOf(filterTime).toString() };

        final String orderBy = MediaStore.Video.Media.DATE_MODIFIED + " ASC";
        final Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, orderBy);
        if (cursor == null) {
            Log.w(CAMERA_IMAGE_BUCKET_NAME, "Null cursor for camera images query");
            return new ArrayList();
        }

        final List items = new ArrayList(cursor.getCount());

        if (cursor.moveToFirst()) {
            final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            final int modDateColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
            do {
                String filePath = cursor.getString(dataColumn);
                long modDate = cursor.getLong(modDateColumn);
                items.add(new NamedSize(filePath, modDate));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return items;
    }

    /**
     * Returns the number of contacts written, and a null cursor throws NullPointerException. Any
     * old file is deleted first because each vCard is appended; without the delete, a second
     * backup would follow the first in the same file.
     */
    public static int backupContacts(Context context, String destinationPath) {
        Cursor contactsCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null,
                null, null);
        if (contactsCursor == null) {
            throw new NullPointerException("Failed to backup contacts");
        }
        
        int contactCount = 0;
        long lastUpdated = 0;
        long maxLastUpdated = 0;
        
        int lookupIndex = contactsCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

        File contactsFile = new File(destinationPath);
        if (contactsFile.exists()) {
            contactsFile.delete();
        }

        if (contactsCursor.moveToFirst()) {
            do {
                String lookupKey = contactsCursor.getString(lookupIndex);
                Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

                InputStream in = null;
                OutputStream out = null;
                byte[] buf = new byte[1024];
                int len;
                try {
                    AssetFileDescriptor assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(
                            vcardUri, "r");
                    // A contact whose vCard descriptor is null is skipped and not counted.
                    if (assetFileDescriptor != null) {
                        FileDescriptor fileDescriptor = assetFileDescriptor.getFileDescriptor();
                        in = new FileInputStream(fileDescriptor);
                        out = new FileOutputStream(destinationPath, true);
                        len = in.read(buf);
                        while (len != -1) {
                            out.write(buf, 0, len);
                            len = in.read(buf);
                        }
                        in.close();
                        out.close();
                        assetFileDescriptor.close();
                        
                        // The last-updated column exists only from API 18, so on older releases
                        // maxLastUpdated stays 0 and 0 is stored. For contact timestamps 100, 250
                        // and 180 the stored value is 250.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            lastUpdated = getContactLastUpdated(contactsCursor);
                            if (lastUpdated > maxLastUpdated) {
                                maxLastUpdated = lastUpdated;
                            }
                        }
                        
                        contactCount++;
                    }
                } catch (FileNotFoundException e) {
                    // On a missing vCard or any I/O failure, the streams and the cursor are closed
                    // and the count so far is returned. The SessionStore update is skipped, so the
                    // stored time keeps its previous value.
                    e.printStackTrace();
                    FileUtils.closeQuietly(in);
                    contactsCursor.close();
                    return contactCount;
                } catch (IOException e) {
                    e.printStackTrace();
                    FileUtils.closeQuietly(in);
                    FileUtils.closeQuietly(out);
                    contactsCursor.close();
                    return contactCount;
                }
            } while (contactsCursor.moveToNext());
        }
        
        // Reached only when every contact was read without an exception.
        SessionStore.setLastContactUpdatedTime(context, maxLastUpdated);

        contactsCursor.close();
        return contactCount;
    }
    
    /**
     * Reads the timestamp from the row the cursor is on, so the caller must have moved to a valid
     * row; it needs API 18.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static long getContactLastUpdated(Cursor contactsCursor) {
       int contactLastUpdated = contactsCursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP);
       return contactsCursor.getLong(contactLastUpdated);
    }
}
