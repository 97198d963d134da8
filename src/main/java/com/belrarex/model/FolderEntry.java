/*
 * Holds one level of the browser's open folder path as a Parcelable, so that the whole path can be
 * saved with the screen and rebuilt later. The Parcel constructor reads the fields in the same
 * order that writeToParcel writes them: id, then name, then scroll state. Only the scroll state
 * can change after construction.
 */
package com.belrarex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One level of FileBrowserFragment's open path: the folder id and name, and the list's scroll
 * state saved when a deeper level was opened (null until then).
 */
public class FolderEntry implements Parcelable {

    private long id;
    private String name;
    private Parcelable scrollState;

    public FolderEntry(long id, String name, Parcelable scrollState) {
        this.id = id;
        this.name = name;
        this.scrollState = scrollState;
    }

    protected FolderEntry(Parcel in) {
        id = in.readLong();
        name = in.readString();
        // This class's loader is passed so that the nested scroll state, whose class this code
        // does not fix, can be found when it is read back.
        scrollState = in.readParcelable(FolderEntry.class.getClassLoader());
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Parcelable getScrollState() {
        return scrollState;
    }

    /**
     * Lets the browser store the list position on an entry that already exists, without rebuilding
     * the path.
     */
    public void setScrollState(Parcelable scrollState) {
        this.scrollState = scrollState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeString(name);
        // A null scroll state is written as null and comes back as null.
        parcel.writeParcelable(scrollState, flags);
    }

    public static final Parcelable.Creator<FolderEntry> CREATOR = new Parcelable.Creator<FolderEntry>() {
        @Override
        public FolderEntry createFromParcel(Parcel source) {
            return new FolderEntry(source);
        }

        @Override
        public FolderEntry[] newArray(int size) {
            return new FolderEntry[size];
        }
    };
}
