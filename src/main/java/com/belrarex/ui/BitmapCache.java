/*
 * Contract for storing bitmaps under a string key and fetching them back.
 */
package com.belrarex.ui;

import android.graphics.Bitmap;

public interface BitmapCache {
	 void putBitmap(String key, Bitmap bitmap);
	 Bitmap getBitmap(String key);
}
