package com.belrarex.utils;

import android.net.Uri;

/**
 * What a content provider reports for a Uri: its display name and size in bytes.
 */
public class UriInfo {

    private Uri uri;
    private String name;
    private int size;

    public UriInfo(Uri uri, String name, int size) {
        this.uri = uri;
        this.name = name;
        this.size = size;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }
}
