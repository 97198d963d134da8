/*
 * A span that draws text in a given Typeface object rather than a family name, both when measuring
 * and when drawing.
 */
package com.belrarex.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class StyledTypefaceSpan extends TypefaceSpan {
    
    private final Typeface typeface;

    public StyledTypefaceSpan(String family, Typeface type) {
        super(family);
        typeface = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypefaceStyle(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypefaceStyle(paint, typeface);
    }

    /**
     * Fakes any style the paint requested that the custom typeface lacks. A bold old style with a
     * normal custom face gives fakeStyle BOLD, which turns on fake bold; a missing italic becomes
     * a -0.25 skew.
     */
    private static void applyTypefaceStyle(Paint paint, Typeface customTypeface) {
        Typeface old = paint.getTypeface();

        int oldStyle = old == null ? 0 : old.getStyle();
        int fakeStyle = oldStyle & ~customTypeface.getStyle();

        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(customTypeface);
    }
}
