/*
 * Holds a record with a name, alias, owner user id, OS, platform and backup and sync flags on top
 * of the fields inherited from FileItem, such as id, title and version. It is filled from a
 * database Cursor row, from a Parcel, or through setters. The Parcel constructor reads twelve
 * values in exactly the order writeToParcel writes them, from id through platform, which is also
 * the column order the Cursor constructor expects. Several accessors share one field: name also
 * serves as the identifier and the device identifier, title as the model, and os as the OS
 * version.
 */
package com.belrarex.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class CloudFile extends FileItem {

    private String name;
    private String alias;
    private long ownerUserId;
    private String os;
    private String platform;
    /**
     * These defaults hold only for the no-arg constructor or an empty cursor, because a Cursor row
     * or a Parcel always overwrites both flags.
     */
    private boolean backupMaster = false;
    private boolean syncAllowed = true;

    public CloudFile() {

    }

    /**
     * Reads the cursor's current row by column position, 0 to 11, so the query's column order must
     * match. An empty cursor leaves every field at its default, backupMaster false and syncAllowed
     * true.
     */
    public CloudFile(Cursor row) {
        if (row.getCount() > 0) {
            id =  row.getLong(0);
            name = row.getString(1);
            title = row.getString(2);
            alias = row.getString(3);
            // Only a stored 1 counts as true, so 0, 2 or any other number reads as false. The
            // Parcel path is looser and treats any nonzero int as true.
            backupMaster = row.getLong(4) == 1;
            syncAllowed = row.getLong(5) == 1;
            ownerUserId = row.getLong(6);
            os = row.getString(7);
            version = row.getString(8);
            deletionTime = row.getString(9);
            internalLastModificationTime = row.getString(10);
            platform = row.getString(11);
        }
    }

    /**
     * Android uses this raw Creator to rebuild a CloudFile from a Parcel. createFromParcel and
     * newArray delegate to the typed read and create helpers, and newArray returns an array of
     * nulls of the requested size.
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

        public CloudFile read(Parcel in) {
            return new CloudFile(in);
        }

        public CloudFile[] create(int size) {
            return new CloudFile[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or moving a
     * field on only one side shifts every later value into the wrong field.
     */
    protected CloudFile(Parcel in) {
        id = in.readLong();
        name = in.readString();
        title = in.readString();
        alias = in.readString();
        backupMaster = in.readInt() != 0;
        syncAllowed = in.readInt() != 0;
        ownerUserId = in.readLong();
        os = in.readString();
        version = in.readString();
        deletionTime = in.readString();
        internalLastModificationTime = in.readString();
        platform = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(alias);
        // Booleans are written as the ints 1 or 0, which the Parcel constructor turns back with !=
        // 0.
        dest.writeInt(backupMaster ? 1 : 0);
        dest.writeInt(syncAllowed ? 1 : 0);
        dest.writeLong(ownerUserId);
        dest.writeString(os);
        dest.writeString(version);
        dest.writeString(deletionTime);
        dest.writeString(internalLastModificationTime);
        dest.writeString(platform);
    }

    public String getAlias() {
        return alias;
    }

    public long getOwnerUserId() {
        return ownerUserId;
    }

    public String getOs() {
        return os;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setBackupMaster(boolean backupMaster) {
        this.backupMaster = backupMaster;
    }

    public boolean isSyncAllowed() {
        return syncAllowed;
    }

    public void setSyncAllowed(boolean syncAllowed) {
        this.syncAllowed = syncAllowed;
    }

    public void setOwnerUserId(long ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public boolean isBackupMaster() {
        return backupMaster;
    }

    /**
     * getDeviceIdentifier, getIdentifier and setIdentifier all use the name field, so
     * setIdentifier also changes what getName returns.
     */
    public String getDeviceIdentifier() {
        return name;
    }

    public String getIdentifier() {
        return name;
    }

    public void setIdentifier(String identifier) {
        this.name = identifier;
    }

    /**
     * The model is stored in the inherited title field, so setModel and a title change overwrite
     * each other.
     */
    public String getModel() {
        return title;
    }

    public void setModel(String model) {
        this.title = model;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Writes the same os field as setOs, so there is no separate OS version value.
     */
    public void setOsVersion(String osVersion) {
        this.os = osVersion;
    }

}
