/*
 * Holds a folder's last modification time, owner user id and irreversible deletion time on top of
 * the FileItem fields. It is loaded from an eight-column Cursor row or a Parcel and written back
 * by writeToParcel in that same order. bindValues binds only the id to a SQL statement. Some
 * setter pairs write one field: setModifiedDate and setLastModificationTime, and setOwnerId and
 * setOwnerUserId.
 */
package com.belrarex.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;

public class FolderItem extends FileItem {

    private String lastModificationTime;
    private long ownerUserId;
    private String deletionTimeIrreversible;
    /**
     * subject and shared are set by neither the Cursor nor the Parcel constructor, so after
     * either they keep null and false.
     */
    private String subject;
    private boolean shared;

    public FolderItem() {

    }

    /**
     * Reads columns 0 to 7 by position with no row-count check. The cursor must therefore be on a
     * row, and the query must select these columns in this order.
     */
    public FolderItem(Cursor row) {
            id =  row.getLong(0);
            title = row.getString(1);
            lastModificationTime = row.getString(2);
            ownerUserId = row.getLong(3);
            deletionTime = row.getString(4);
            internalLastModificationTime = row.getString(5);
            deletionTimeIrreversible = row.getString(6);
            version = row.getString(7);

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
     * Field order mirrors writeToParcel, and changing one side alone misaligns every later read.
     */
    protected FolderItem(Parcel in) {
        id = in.readLong();
        title = in.readString();
        lastModificationTime = in.readString();
        ownerUserId = in.readLong();
        deletionTime = in.readString();
        internalLastModificationTime = in.readString();
        deletionTimeIrreversible = in.readString();
        version = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(lastModificationTime);
        dest.writeLong(ownerUserId);
        dest.writeString(deletionTime);
        dest.writeString(internalLastModificationTime);
        dest.writeString(deletionTimeIrreversible);
        dest.writeString(version);
    }

    public String getLastModificationTime() {
        return lastModificationTime;
    }

    public long getOwnerUserId() {
        return ownerUserId;
    }

    public String getDeletionTimeIrreversible() {
        return deletionTimeIrreversible;
    }

    public String getSubject() {
        return subject;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setLastModificationTime(String time) {
        this.lastModificationTime = time;
    }

    /**
     * Writes lastModificationTime, the same field as setLastModificationTime. It has no separate
     * modified date.
     */
    public void setModifiedDate(String date) {
        this.lastModificationTime = date;
    }

    public void setOwnerId(long ownerId) {
        this.ownerUserId = ownerId;
    }

    public void setOwnerUserId(long ownerId) {
        this.ownerUserId = ownerId;
    }

    public void setDeletionTimeIrreversible(String time) {
        this.deletionTimeIrreversible = time;
    }

    /**
     * Exposes the version field inherited from FileItem.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Binds only id at startOffset and leaves every other field unbound. The statement's
     * placeholder at that position must therefore take the folder id, and the next value starts at
     * startOffset + 1.
     */
    @Override
    public void bindValues(SQLiteStatement s, int startOffset) {

        s.bindLong(startOffset, id);

    }

}
