/*
 * Applies a font named in a view's XML attributes by loading it through FontLoader's cache and
 * setting it on the TextView.
 */
package com.belrarex.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belrarex.FontAttributes;

public class FontApplier {
    
    /**
     * Reads index 0 of the CustomFont attributes before recycling the TypedArray, which must not
     * be used after recycle.
     */
    public static void applyCustomFont(TextView textView, Context context, AttributeSet attrs) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, FontAttributes.CustomFontAttr.CustomFont);

        String fontName = typedArray.getString(0);
        applyTypeface(textView, fontName, context);
        typedArray.recycle();
    }
    
    /**
     * A null name or a font that fails to load leaves the view's current typeface.
     */
    public static void applyTypeface(TextView tv, String fontName, Context context) {
        if (fontName != null) {
            final Typeface typeface = FontLoader.loadTypeface(fontName, context);
            if (typeface != null) {
                tv.setTypeface(typeface);
            }
        }
    }
}
