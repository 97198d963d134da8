/*
 * A single no-argument callback for reporting that work has finished.
 */
package com.belrarex.utils;

public interface CompletionCallback {

    void onComplete();
}
