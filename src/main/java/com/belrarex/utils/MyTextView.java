/*
 * A TextView that sets the font named in its XML attributes when it is inflated.
 */
package com.belrarex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {

    /**
     * Created from code with no attributes, so no custom font is applied.
     */
    public MyTextView(Context context) {
        super(context);
    }

    public MyTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        FontApplier.applyCustomFont(this, context, attributeSet);
    }

    public MyTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        FontApplier.applyCustomFont(this, context, attributeSet);
    }
}
