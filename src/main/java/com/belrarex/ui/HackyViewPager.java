/*
 * A ViewPager whose onInterceptTouchEvent catches an IllegalArgumentException thrown by the base
 * class, prints its stack trace and reports the event as not intercepted, so the app does not
 * crash there.
 */
package com.belrarex.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager {
public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean bReturnValue = false;

        try {
            bReturnValue = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return bReturnValue;
    }
}
