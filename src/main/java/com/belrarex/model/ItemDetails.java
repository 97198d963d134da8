package com.belrarex.model;

public class ItemDetails {

    /**
     * Each flag is a distinct power of two, so several can be OR-ed into one int. For example,
     * WRITE | PRINT gives 12, and each flag can be tested back with a bitwise AND.
     */
    public enum CacheFlag { OFFLINE_CACHE(1), INSTALL_ANDROID(2), WRITE(4), PRINT(8), SHARE_FILE(16);

        private int value;

        CacheFlag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Strings start null and numbers at 0. key and flagged get Java's defaults too, null and
     * false.
     */
    private String title = null;
    private String subtitle = null;
    private String location = null;
    private String extra = null;
    private String url = null;
    private String note = null;
    private long timestamp = 0;
    private long sequence = 0;
    private boolean flagged;
    private String key;
    private String remark = null;
    private long revision = 0;
    private int state = 0;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public long getSequence() {
        return sequence;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setRevision(long revision) { this.revision = revision; }

    public long getRevision() {
        return revision;
    }

    /**
     * Returns the value just stored, so the caller gets back what it passed.
     */
    public String setRemark(String remark) {
        this.remark = remark;
        return this.remark;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

}
