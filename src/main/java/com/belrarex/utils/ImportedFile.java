/*
 * Carries a local upload candidate between screens as a Parcelable. The temporary flag is fixed
 * when the object is built, while the path can be replaced through setPath. The Parcel constructor
 * must read the path and then the flag, in the order writeToParcel writes them.
 */
package com.belrarex.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A local file chosen for upload: its path, and whether it is a temporary copy that is deleted
 * once uploaded or abandoned.
 */
public class ImportedFile implements Parcelable {

    private String path;
    private boolean temporary;

    public ImportedFile(String path, boolean temporary) {
        this.path = path;
        this.temporary = temporary;
    }

    protected ImportedFile(Parcel in) {
        path = in.readString();
        // The flag travels as an int: any value other than 0 reads back as true.
        temporary = in.readInt() != 0;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isTemporary() {
        return temporary;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(path);
        // Written as 1 or 0, which is what the Parcel constructor expects.
        parcel.writeInt(temporary ? 1 : 0);
    }

    public static final Parcelable.Creator<ImportedFile> CREATOR = new Parcelable.Creator<ImportedFile>() {
        @Override
        public ImportedFile createFromParcel(Parcel source) {
            return new ImportedFile(source);
        }

        @Override
        public ImportedFile[] newArray(int size) {
            return new ImportedFile[size];
        }
    };
}
