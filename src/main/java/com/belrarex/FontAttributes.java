package com.belrarex;

import com.pandasecurity.clouddrive.R;

/**
 * The custom view attributes read by FontApplier: CustomFont holds the asset font name at index 0.
 */
public class FontAttributes {

    public static class CustomFontAttr {
        public static final int[] CustomFont = R.styleable.CustomFont;
    }
}
