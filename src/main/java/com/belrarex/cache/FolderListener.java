/*
 * Declares an interface with no members for implementers to provide.
 */
package com.belrarex.cache;

public interface FolderListener {
}
