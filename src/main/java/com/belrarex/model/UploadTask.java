/*
 * Carries the owner, directory, shared-to user and device ids of a share, with an alias and
 * permissions text, a thru date, and the inherited id, version and time fields. It is built from
 * an eleven-column Cursor row, a Parcel, or the all-fields constructor. It can write itself to a
 * Parcel and bind four of its ids to a SQL statement.
 */
package com.belrarex.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A shared folder row. The same eleven fields appear in one order across the Parcel, Cursor and full
 * constructors and writeToParcel.
 */
public class UploadTask extends FileItem {

    private long ownerUserId;
    private long directoryId;
    private String alias;
    private long sharedToUserId;
    private String sharedToPermissions;
    private long deviceId;
    private String thruDate;

    /**
     * Order must match writeToParcel exactly: id, ownerUserId, directoryId, alias, sharedToUserId,
     * sharedToPermissions, deviceId, version, deletionTime, internalLastModificationTime, thruDate.
     */
    protected UploadTask(Parcel in) {
        id = in.readLong();
        ownerUserId = in.readLong();
        directoryId = in.readLong();
        alias = in.readString();
        sharedToUserId = in.readLong();
        sharedToPermissions = in.readString();
        deviceId = in.readLong();
        version = in.readString();
        deletionTime = in.readString();
        internalLastModificationTime = in.readString();
        thruDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        // The inherited title is neither written here nor read back, so it does not survive a
        // Parcel round trip.
        parcel.writeLong(id);
        parcel.writeLong(ownerUserId);
        parcel.writeLong(directoryId);
        parcel.writeString(alias);
        parcel.writeLong(sharedToUserId);
        parcel.writeString(sharedToPermissions);
        parcel.writeLong(deviceId);
        parcel.writeString(version);
        parcel.writeString(deletionTime);
        parcel.writeString(internalLastModificationTime);
        parcel.writeString(thruDate);
    }

    /**
     * createFromParcel returns a new UploadTask via the typed read helper. newArray returns an
     * array of nulls of the requested size.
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

        public UploadTask read(Parcel in) {
            return new UploadTask(in);
        }

        public UploadTask[] create(int size) {
            return new UploadTask[size];
        }
    };

    public UploadTask() {

    }

    /**
     * Arguments follow the shared eleven-field order, and each one is assigned directly with no
     * checks, so nulls are kept as given.
     */
    public UploadTask(long id, long ownerUserId, long directoryId, String alias, long sharedToUserId,
                      String sharedToPermissions, long deviceId, String version, String deletionTime, String internalLastModificationTime, String thruDate) {

        this.id = id;
        this.ownerUserId = ownerUserId;
        this.directoryId = directoryId;
        this.alias = alias;
        this.sharedToUserId = sharedToUserId;
        this.sharedToPermissions = sharedToPermissions;
        this.deviceId = deviceId;
        this.version = version;
        this.deletionTime = deletionTime;
        this.internalLastModificationTime = internalLastModificationTime;
        this.thruDate = thruDate;
    }


    /**
     * Columns 0 to 10 follow the same order as the Parcel layout, from id through thruDate. There
     * is no row-count check, so the cursor must already sit on a row.
     */
    public UploadTask(Cursor row) {
        id =  row.getLong(0);
        ownerUserId = row.getLong(1);
        directoryId = row.getLong(2);
        alias = row.getString(3);
        sharedToUserId = row.getLong(4);
        sharedToPermissions = row.getString(5);
        deviceId = row.getLong(6);
        version = row.getString(7);
        deletionTime = row.getString(8);
        internalLastModificationTime = row.getString(9);
        thruDate = row.getString(10);
    }

    public long getOwnerUserId() {
        return ownerUserId;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    public String getAlias() {
        return alias;
    }

    public long getSharedToUserId() {
        return sharedToUserId;
    }

    public String getSharedToPermissions() {
        return sharedToPermissions;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getThruDate() {
        return thruDate;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public void bindValues(SQLiteStatement s, int startOffset) {


        // Binds four longs at startOffset through startOffset + 3, in the order owner, directory,
        // shared-to user, device. With startOffset 1 they fill ?1 to ?4, and id, alias,
        // permissions and the string fields are not bound.
        s.bindLong(startOffset, ownerUserId);
        s.bindLong(startOffset + 1, directoryId);
        s.bindLong(startOffset + 2, sharedToUserId);
        s.bindLong(startOffset + 3, deviceId);

    }

}
