package com.belrarex.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class CloudFile extends FileItem {

    private String name;
    private String mimeType;
    private long size;
    private String folderKey;
    private String thumbnail;
    private boolean pinned = false;
    private boolean enabled = true;

    public CloudFile() {

    }

    /**
     * Reads the cursor's current row by column position, 0 to 11, so the query's column order must
     * match. An empty cursor leaves every field at its default, pinned false and enabled true.
     */
    public CloudFile(Cursor row) {
        if (row.getCount() > 0) {
            id =  row.getLong(0);
            name = row.getString(1);
            title = row.getString(2);
            mimeType = row.getString(3);
            // Only a stored 1 counts as true; 0 or any other number reads as false.
            pinned = row.getLong(4) == 1;
            enabled = row.getLong(5) == 1;
            size = row.getLong(6);
            folderKey = row.getString(7);
            extra = row.getString(8);
            subtitle = row.getString(9);
            location = row.getString(10);
            thumbnail = row.getString(11);
        }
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

        public CloudFile read(Parcel in) {
            return new CloudFile(in);
        }

        public CloudFile[] create(int size) {
            return new CloudFile[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes; swapping two reads shifts every later
     * field. Booleans travel as ints, with non-zero meaning true.
     */
    protected CloudFile(Parcel in) {
        id = in.readLong();
        name = in.readString();
        title = in.readString();
        mimeType = in.readString();
        pinned = in.readInt() != 0;
        enabled = in.readInt() != 0;
        size = in.readLong();
        folderKey = in.readString();
        extra = in.readString();
        subtitle = in.readString();
        location = in.readString();
        thumbnail = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(mimeType);
        // Booleans are written as 1 or 0 to match the non-zero test in the Parcel constructor.
        dest.writeInt(pinned ? 1 : 0);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeLong(size);
        dest.writeString(folderKey);
        dest.writeString(extra);
        dest.writeString(subtitle);
        dest.writeString(location);
        dest.writeString(thumbnail);
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }

    public String getFolderKey() {
        return folderKey;
    }

    public String getName() {
        return name;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public void setLocation(String location) {
        this.location = location;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setFolderKey(String folderKey) {
        this.folderKey = folderKey;
    }

    public boolean isPinned() {
        return pinned;
    }

    public String getDeviceIdentifier() {
        return name;
    }

    public String getIdentifier() {
        return name;
    }

    public void setIdentifier(String identifier) {
        this.name = identifier;
    }

    public String getModel() {
        return title;
    }

    public void setModel(String model) {
        this.title = model;
    }

    public String getPlatform() {
        return thumbnail;
    }

    public void setPlatform(String platform) {
        this.thumbnail = platform;
    }

    public void setOsVersion(String osVersion) {
        this.folderKey = osVersion;
    }

}
