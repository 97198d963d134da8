/*
 * Caches Typefaces by asset path in a static Hashtable, so each font file is created from assets
 * once per process.
 */
package com.belrarex.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Hashtable;

public class FontLoader {

    private static Hashtable fontCache = new Hashtable();

    /**
     * Leaves the view unchanged if the bundled default font cannot be loaded.
     */
    public static void applyDefaultFont(TextView tv, Context context) {
        Typeface typeface = null;
        typeface = loadTypeface("fonts/gotham-book.ttf", context);
        if (typeface != null) {
            tv.setTypeface(typeface);
        }
    }

    /**
     * A failed load returns null without being cached, so it is tried again on the next call.
     */
    public static Typeface loadTypeface(String path, Context context) {
        Typeface typeface = (Typeface) fontCache.get(path);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
            } catch (Exception e) {
                return null;
            }
            fontCache.put(path, typeface);
        }
        return typeface;
    }
}
