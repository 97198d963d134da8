package com.belrarex.model;

import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds an offset, length, tag and label; only offset and length reach SQL in bindValues.
 */
public class SyncRecord extends FileItem {

    private long offset;
    private long length;
    private String tag;
    private String label;

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.offset);
        parcel.writeLong(this.length);
        parcel.writeString(this.tag);
        parcel.writeString(this.label);
    }

    protected SyncRecord(Parcel in) {
        offset = in.readLong();
        length = in.readLong();
        tag = in.readString();
        label = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name when rebuilding a SyncRecord from a
     * Parcel.
     */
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

    public SyncRecord(long offset, long length, String tag, String label) {
        this.offset = offset;
        this.length = length;
        this.tag = tag;
        this.label = label;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }

    public String getTag() {
        return tag;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public void bindValues(SQLiteStatement s, int startOffset) {


        s.bindLong(startOffset, offset);
        s.bindLong(startOffset + 1, length);

    }

}
