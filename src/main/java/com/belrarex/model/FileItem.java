package com.belrarex.model;

import android.database.sqlite.SQLiteStatement;
import android.os.Parcelable;

/**
 * Base of the synced records (devices, directories, rollups, shared folders, files). The common
 * columns sit in the same fields in every subclass: title is the Name, version the
 * BelrarexVersion.
 */
public abstract class FileItem implements Parcelable {

    protected long id;
    protected String title;
    protected String deletionTime;
    protected String internalLastModificationTime;
    protected String version;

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

    public String getDeletionTime() {
        return deletionTime;
    }

    public void setDeletionTime(String deletionTime) {
        this.deletionTime = deletionTime;
    }

    public String getInternalModifiedTime() {
        return internalLastModificationTime;
    }

    public String getTimestamp() {
        return internalLastModificationTime;
    }

    public void setInternalLastModificationTime(String time) {
        this.internalLastModificationTime = time;
    }

    public String getBelrarexVersion() {
        return version;
    }

    public void setItemVersion(String version) {
        this.version = version;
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
