package com.belrarex.model;

/**
 * Mutable pair of a media file's path and its modification time in seconds, held in public fields.
 */
public class NamedSize {
    public String path;
    public long modifiedTime;
    public NamedSize(String path, long modifiedTime) {
        this.path = path;
        this.modifiedTime = modifiedTime;
    }
}
