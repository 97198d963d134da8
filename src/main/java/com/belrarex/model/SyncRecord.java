/*
 * Carries a directory id, a parent id and from and thru date strings. It is filled through a
 * constructor or from a Parcel, and writeToParcel writes the four values back in the order the
 * Parcel constructor reads them. bindValues binds the two ids to consecutive statement positions.
 */
package com.belrarex.model;

import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A directory rollup: the directory, its parent and the dates the link holds from and through.
 * Only the directory and the parent, the row's key, reach SQL in bindValues.
 */
public class SyncRecord extends FileItem {

    private long directoryId;
    private long parentId;
    private String fromDate;
    private String thruDate;

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.directoryId);
        parcel.writeLong(this.parentId);
        parcel.writeString(this.fromDate);
        parcel.writeString(this.thruDate);
    }

    protected SyncRecord(Parcel in) {
        directoryId = in.readLong();
        parentId = in.readLong();
        fromDate = in.readString();
        thruDate = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return read(source);
        }

        @Override
        public Object[] newArray(int size) {
            return create(size);
        }

        public SyncRecord read(Parcel in) {
            return new SyncRecord(in);
        }

        public SyncRecord[] create(int size) {
            return new SyncRecord[size];
        }
    };

    public SyncRecord() {

    }

    public SyncRecord(long directoryId, long parentId, String fromDate, String thruDate) {
        this.directoryId = directoryId;
        this.parentId = parentId;
        this.fromDate = fromDate;
        this.thruDate = thruDate;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    public long getParentId() {
        return parentId;
    }

    public String getFromDate() {
        return fromDate;
    }

    public String getThruDate() {
        return thruDate;
    }

    @Override
    public void bindValues(SQLiteStatement s, int startOffset) {


        // Fills startOffset and startOffset + 1. With startOffset 1, the directory goes to ?1 and
        // the parent to ?2, so any following value must start at 3.
        s.bindLong(startOffset, directoryId);
        s.bindLong(startOffset + 1, parentId);

    }

}
