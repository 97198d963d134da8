/*
 * Locks an activity to the orientation it currently shows, unlocks it again, and shows a blocking
 * progress dialog. adjustOrientation turns the configuration's portrait or landscape, plus the
 * display rotation, into a fixed requested orientation. unlockOrientation hands the choice back to
 * the system.
 */
package com.belrarex.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;

import com.pandasecurity.clouddrive.R;

public class OrientationUtils {

    public static void adjustOrientation(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int screenOrientation;
        int reverseScreenOrientation;
        int reverseLandscapeOrientation;
        // Reverse orientations need API 9, which is what SDK_INT above FROYO means. On older
        // releases they fall back to plain portrait and landscape, so a reversed device is locked
        // to the non-reversed orientation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            reverseScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            reverseLandscapeOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            reverseScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            reverseLandscapeOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            // Rotations 0 and 270 map to the normal orientation, and 90 and 180 to the reverse
            // one, so a device whose natural orientation is landscape keeps its portrait. An
            // orientation that is neither portrait nor landscape leaves the request untouched.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                activity.setRequestedOrientation(screenOrientation);
            } else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                activity.setRequestedOrientation(reverseScreenOrientation);
            }
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            // In landscape, rotations 0 and 90 give normal landscape and 180 and 270 the reverse,
            // so a landscape display at rotation 270 is locked to reverse landscape.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
                activity.setRequestedOrientation(reverseLandscapeOrientation);
            }
            break;
        }
    }

    /**
     * Undoes adjustOrientation by letting the system choose the orientation again.
     */
    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    
    /**
     * Above KitKat the dialog uses the custom style and is set up by hand; older releases use the
     * stock factory. Both are indeterminate, cannot be cancelled by the user, are shown at once
     * and are returned, so the caller must dismiss the dialog.
     */
    public static ProgressDialog showProgressDialog(Context context, int messageId) {
        ProgressDialog dialog;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            dialog = new ProgressDialog(context, R.style.CustomProgressDialog);
            dialog.setMessage(context.getString(messageId));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        } else {
            dialog = ProgressDialog.show(context, "", context.getString(messageId), true, false);
        }
        return dialog;
    }
    
}
