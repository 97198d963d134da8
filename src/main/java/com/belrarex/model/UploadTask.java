package com.belrarex.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Queued upload. The same eleven fields appear in one order across the Parcel, Cursor and full
 * constructors and writeToParcel.
 */
public class UploadTask extends FileItem {

    private long offset;
    private long length;
    private String path;
    private long started;
    private String owner;
    private long priority;
    private String remark;

    /**
     * Order must match writeToParcel exactly: id, offset, length, path, started, owner, priority,
     * extra, subtitle, location, remark.
     */
    protected UploadTask(Parcel in) {
        id = in.readLong();
        offset = in.readLong();
        length = in.readLong();
        path = in.readString();
        started = in.readLong();
        owner = in.readString();
        priority = in.readLong();
        extra = in.readString();
        subtitle = in.readString();
        location = in.readString();
        remark = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        parcel.writeLong(id);
        parcel.writeLong(offset);
        parcel.writeLong(length);
        parcel.writeString(path);
        parcel.writeLong(started);
        parcel.writeString(owner);
        parcel.writeLong(priority);
        parcel.writeString(extra);
        parcel.writeString(subtitle);
        parcel.writeString(location);
        parcel.writeString(remark);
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

        public UploadTask read(Parcel in) {
            return new UploadTask(in);
        }

        public UploadTask[] create(int size) {
            return new UploadTask[size];
        }
    };

    public UploadTask() {

    }

    public UploadTask(long id, long offset, long length, String path, long started,
                      String owner, long priority, String extra, String subtitle, String location, String remark) {

        this.id = id;
        this.offset = offset;
        this.length = length;
        this.path = path;
        this.started = started;
        this.owner = owner;
        this.priority = priority;
        this.extra = extra;
        this.subtitle = subtitle;
        this.location = location;
        this.remark = remark;
    }


    /**
     * Reads columns 0 to 10 of the current row in the parcel order, so the query must select them
     * that way.
     */
    public UploadTask(Cursor row) {
        id =  row.getLong(0);
        offset = row.getLong(1);
        length = row.getLong(2);
        path = row.getString(3);
        started = row.getLong(4);
        owner = row.getString(5);
        priority = row.getLong(6);
        extra = row.getString(7);
        subtitle = row.getString(8);
        location = row.getString(9);
        remark = row.getString(10);
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }

    public String getPath() {
        return path;
    }

    public long getStarted() {
        return started;
    }

    public String getOwner() {
        return owner;
    }

    public long getPriority() {
        return priority;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String getLocation() {
        return location;
    }

    public String getRemark() {
        return remark;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void bindValues(SQLiteStatement s, int startOffset) {


        s.bindLong(startOffset, offset);
        s.bindLong(startOffset + 1, length);
        s.bindLong(startOffset + 2, started);
        s.bindLong(startOffset + 3, priority);

    }

}
