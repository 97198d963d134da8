/*
 * Holds a file's size in bytes, parent folder id, latest version id, modification date,
 * irreversible deletion time and starred flag on top of the FileItem fields. It is loaded from an
 * eleven-column Cursor row or a Parcel, and the Cursor constructor, the Parcel constructor and
 * writeToParcel must all keep one field order. describe builds a localized text from the size and
 * the age of the parsed modification date, using plural and format resources. parseDate is the
 * static parser for the stored date strings. Several setters share fields: the favorite pair uses
 * starred, and the last-file-version setters write modifiedDate and sizeBytes.
 */
package com.belrarex.model;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.pandasecurity.clouddrive.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FileInfo extends FileItem {

    private long sizeBytes;
    private long parentId;
    private long lastFileVersionId;
    private String modifiedDate;
    private boolean starred = false;
    private String deletionTimeIrreversible;


    public FileInfo() {

    }

    /**
     * Reads columns 0 to 10 by position with no row-count check, so the cursor must already sit on
     * a row. starred is true only for a stored 1.
     */
    public FileInfo(Cursor row) {
        id =  row.getLong(0);
        title = row.getString(1);
        parentId = row.getLong(2);
        internalLastModificationTime = row.getString(3);
        deletionTime = row.getString(4);
        lastFileVersionId = row.getLong(5);
        modifiedDate = row.getString(6);
        sizeBytes = row.getLong(7);
        deletionTimeIrreversible = row.getString(8);
        version = row.getString(9);
        starred = row.getLong(10) == 1;

    }

    /**
     * Reads in the same order writeToParcel writes. Changing one side alone misaligns every later
     * field.
     */
    protected FileInfo(Parcel in) {
        id = in.readLong();
        title = in.readString();
        parentId = in.readLong();
        internalLastModificationTime = in.readString();
        deletionTime = in.readString();
        lastFileVersionId = in.readLong();
        modifiedDate = in.readString();
        sizeBytes = in.readLong();
        deletionTimeIrreversible = in.readString();
        version = in.readString();
        starred = in.readInt() != 0;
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

        public FileInfo read(Parcel in) {
            return new FileInfo(in);
        }

        public FileInfo[] create(int size) {
            return new FileInfo[size];
        }
    };


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeLong(parentId);
        dest.writeString(internalLastModificationTime);
        dest.writeString(deletionTime);
        dest.writeLong(lastFileVersionId);
        dest.writeString(modifiedDate);
        dest.writeLong(sizeBytes);
        dest.writeString(deletionTimeIrreversible);
        dest.writeString(version);
        dest.writeInt(starred ? 1 : 0);
    }

    public String getDeletionTimeIrreversible() {
        return deletionTimeIrreversible;
    }

    /**
     * Returns an empty string when modifiedDate is null or cannot be parsed, because the text is
     * only built once a date is obtained.
     */
    public String describe(Resources resources) {

        String retval = "";

        // Rounds to whole KB, then switches to MB at 1024 KB and rounds again from the already
        // rounded KB value. For example, 1,572,864 bytes gives 1536 KB, and 1.5 rounds to 2 MB.
        // Sizes under 512 bytes show as 0 KB.
        int sizeKB = Math.round((sizeBytes/1024.0f));
        String sizeType = "KB";
        if (sizeKB >= 1024) {

            sizeKB = Math.round((sizeKB/1024.0f));
            sizeType = "MB";
        }

        Date val = getModifiedDateValue();
        if (val != null) {

            long ago = val.getTime();
            long now = new Date().getTime();

            // The age is in rounded whole seconds. A modification date in the future gives a
            // negative value, which falls into the seconds branch.
            ago = Math.round(((now - ago)/1000.0));

            String timeType = "";
            // Each branch divides down with integer division, which truncates: 7200 s gives 2
            // hours, and 5399 s gives 1 hour. Months count as 30 days and years as 365, so 40 days
            // shows as 1 month. The count cast to int selects the plural form.
            if (ago < 60) {
                timeType = resources.getQuantityString(R.plurals.seconds, (int)ago);
            } else if (ago < 3600) {
                ago = ago/60;
                timeType = resources.getQuantityString(R.plurals.minutes, (int)ago);
            } else if (ago < 24*3600) {
                ago = ago/3600;
                timeType = resources.getQuantityString(R.plurals.hours, (int)ago);
            } else if (ago < 30*24*3600) {
                ago = ago/(3600*24);
                timeType = resources.getQuantityString(R.plurals.days, (int)ago);
            } else if (ago < 365*24*3600L) {
                ago = ago/(30*24*3600);
                timeType = resources.getQuantityString(R.plurals.months, (int)ago);
            } else {
                ago = ago/(365*24*3600L);
                timeType = resources.getQuantityString(R.plurals.years, (int)ago);
            }

            // The format resource receives four arguments in this order: the size number, KB or
            // MB, the count, and the plural unit text.
            retval = String.format(resources.getString(R.string.file_description), sizeKB, sizeType, ago, timeType);
        }

        return retval;
    }

    public long getLastFileVersionId() {
        return lastFileVersionId;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public Date getModifiedDateValue() {
        return parseDate(modifiedDate);
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public boolean isStarred() {
        return starred;
    }

    /**
     * isFavorite and setFavorite read and write the same starred field as isStarred and
     * setStarred.
     */
    public boolean isFavorite() {
        return starred;
    }

    public void setFavorite(boolean favorite) {
        this.starred = favorite;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setLastFileVersionId(long versionId) {
        this.lastFileVersionId = versionId;
    }

    /**
     * This setter and setLastFileVersionSize write the same modifiedDate and sizeBytes fields as
     * setModifiedDate and setSizeBytes.
     */
    public void setLastFileVersionModificationDate(String date) {
        this.modifiedDate = date;
    }

    public void setLastFileVersionSize(long size) {
        this.sizeBytes = size;
    }

    public void setDeletionTimeIrreversible(String time) {
        this.deletionTimeIrreversible = time;
    }

    /**
     * Returns the inherited deletionTime, not deletionTimeIrreversible.
     */
    public String getDeletedDate() {
        return deletionTime;
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss and returns null when the text is null or does not match. A new
     * formatter is made on each call because SimpleDateFormat keeps parse state and is not
     * thread-safe.
     */
    public static Date parseDate(String updatedAtUTC) {
        Date date = null;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The text is read as GMT time, so the returned Date is the same instant whatever the
        // device's time zone is.
        format.setTimeZone(TimeZone.getTimeZone("GMT 00"));

        try {
            date = updatedAtUTC == null ? null : format.parse(updatedAtUTC);
        } catch (ParseException e) {

            // On malformed text the stack trace is printed and null is returned, so callers such
            // as describe must handle null.
            e.printStackTrace();
        }

        return date;
    }

}
