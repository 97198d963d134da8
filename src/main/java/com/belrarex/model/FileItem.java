package com.belrarex.model;

import android.database.sqlite.SQLiteStatement;
import android.os.Parcelable;

/**
 * Base of the synced records (devices, directories, rollups, shared folders, files). The common
 * columns sit in the same fields in every subclass: title is the Name, subtitle the
 * DeletionTime, location the InternalLastModificationTime and extra the BelrarexVersion.
 */
public abstract class FileItem implements Parcelable {

    protected long id;
    protected String title;
    protected String subtitle;
    protected String location;
    protected String extra;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return title;
    }

    public void setName(String name) {
        this.title = name;
    }

    public void setItemName(String name) {
        this.title = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDeletionTime() {
        return subtitle;
    }

    public void setDeletionTime(String deletionTime) {
        this.subtitle = deletionTime;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getInternalModifiedTime() {
        return location;
    }

    public String getTimestamp() {
        return location;
    }

    public void setInternalLastModificationTime(String time) {
        this.location = time;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getBelrarexVersion() {
        return extra;
    }

    public void setItemVersion(String version) {
        this.extra = version;
    }

    /**
     * Binds the row's key from startOffset on, for the exists query of the DAO's save methods.
     */
    public void bindValues(SQLiteStatement s, int startOffset) {
        s.bindLong(startOffset, id);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
