package com.belrarex.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;

public class FolderItem extends FileItem {

    private String path;
    private long size;
    private String checksum;
    /**
     * parentId and shared are set by neither the Cursor nor the Parcel constructor, so after
     * either they keep null and false.
     */
    private String parentId;
    private boolean shared;

    public FolderItem() {

    }

    /**
     * Reads columns 0 to 7 of the current row by position. There is no empty-cursor check here, so
     * the cursor must already sit on a row.
     */
    public FolderItem(Cursor row) {
            id =  row.getLong(0);
            title = row.getString(1);
            path = row.getString(2);
            size = row.getLong(3);
            subtitle = row.getString(4);
            location = row.getString(5);
            checksum = row.getString(6);
            extra = row.getString(7);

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

        public FolderItem read(Parcel in) {
            return new FolderItem(in);
        }

        public FolderItem[] create(int size) {
            return new FolderItem[size];
        }
    };

    /**
     * Mirrors writeToParcel field for field; reordering either side shifts every later value.
     */
    protected FolderItem(Parcel in) {
        id = in.readLong();
        title = in.readString();
        path = in.readString();
        size = in.readLong();
        subtitle = in.readString();
        location = in.readString();
        checksum = in.readString();
        extra = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeString(subtitle);
        dest.writeString(location);
        dest.writeString(checksum);
        dest.writeString(extra);
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public long getSize() {
        return size;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getParentId() {
        return parentId;
    }

    public boolean isShared() {
        return shared;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setLastModificationTime(String time) {
        this.path = time;
    }

    public void setModifiedDate(String date) {
        this.path = date;
    }

    public void setOwnerId(long ownerId) {
        this.size = ownerId;
    }

    public void setOwnerUserId(long ownerId) {
        this.size = ownerId;
    }

    public void setDeletionTimeIrreversible(String time) {
        this.checksum = time;
    }

    public String getVersion() {
        return extra;
    }

    @Override
    public void bindValues(SQLiteStatement s, int startOffset) {

        s.bindLong(startOffset, id);

    }

}
