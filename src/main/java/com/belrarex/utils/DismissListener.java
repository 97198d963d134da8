/*
 * A single no-argument callback for reporting a dismissal.
 */
package com.belrarex.utils;

public interface DismissListener {
    
    void onDismiss();
}
