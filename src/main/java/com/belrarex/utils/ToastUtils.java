/*
 * Shows a short toast from a string or a string resource and returns it so the caller can cancel
 * it.
 */
package com.belrarex.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static Toast showToast(Context context, int stringId) {
        return showToast(context, context.getString(stringId));
    }

    public static Toast showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }
}
