/*
 * A LinearLayout drawn as a white, 70 percent opaque layer, set up the same way by all three
 * constructors.
 */
package com.belrarex.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class OverlayView extends LinearLayout {
    public OverlayView(Context context) {
        super(context);
        this.setBackgroundColor(Color.WHITE);
        // View.setAlpha exists only from API level 11, so on older devices the white background
        // stays fully opaque.
        if (Build.VERSION.SDK_INT >= 11) {
            this.setAlpha(0.7f);
        }
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= 11) {
            this.setAlpha(0.7f);
        }
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setBackgroundColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= 11) {
            this.setAlpha(0.7f);
        }
    }
}
