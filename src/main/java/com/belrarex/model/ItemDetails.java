/*
 * Plain mutable holder with two groups of fields: descriptive item details with a state and
 * revision, and the signed-in account data described below. Nothing here validates or derives
 * values, and getters return exactly what setters stored. CacheFlag gives each cache permission
 * its own power-of-two bit, so several permissions can share one int mask held in the permissions
 * field.
 */
package com.belrarex.model;

public class ItemDetails {

    /**
     * The values 1, 2, 4, 8 and 16 each occupy a separate bit. OFFLINE_CACHE | PRINT is 9, and
     * (mask & WRITE.getValue()) != 0 tests for a single flag.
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
     * String fields start as null and the numeric fields as 0 until they are set.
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
     * Unlike the other setters, it returns the stored value, which is the same remark that was
     * passed in.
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

    /*
     * The signed-in account. Callers name its members in several ways: the login is also the
     * id, username and user id; the company is also the token and the subdomain; the quota is
     * also the account quota and quota limit; the permissions are the cache flags, a bitmask of
     * the CacheFlags the server denies.
     */
    private String login;
    private String password;
    private String company;
    private String email;
    private String firstName;
    private String lastName;
    private String language;
    private String currentDeviceIdentifier;
    private long quota;
    private long remainingQuota;
    private long remainingDays;
    private int permissions;
    private boolean freemium;

    public String getLogin() {
        return login;
    }

    public String getId() {
        return login;
    }

    public void setId(String login) {
        this.login = login;
    }

    public String getUsername() {
        return login;
    }

    public String getUserName() {
        return login;
    }

    public String getUserId() {
        return login;
    }

    public void setUsername(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCompany() {
        return company;
    }

    public String getSubdomain() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * Writes the company field, so after this call getCompany and getSubdomain return the token,
     * and a later setCompany overwrites it.
     */
    public void setToken(String token) {
        this.company = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * setName writes firstName, not a full name. The last name comes only from setLastName or
     * setSurname.
     */
    public void setName(String name) {
        this.firstName = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setSurname(String surname) {
        this.lastName = surname;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCurrentDeviceIdentifier(String identifier) {
        this.currentDeviceIdentifier = identifier;
    }

    public long getQuota() {
        return quota;
    }

    /**
     * Returns the same quota field as getQuota. setQuota and setAccountQuota both write it.
     */
    public long getQuotaLimit() {
        return quota;
    }

    public void setQuota(long quota) {
        this.quota = quota;
    }

    public void setAccountQuota(long quota) {
        this.quota = quota;
    }

    public long getRemainingQuota() {
        return remainingQuota;
    }

    /**
     * Stored as given and never computed from quota, so callers must keep the two values
     * consistent themselves.
     */
    public void setRemainingQuota(long remainingQuota) {
        this.remainingQuota = remainingQuota;
    }

    public long getRemainingDays() {
        return remainingDays;
    }

    public void setRemainingDays(long remainingDays) {
        this.remainingDays = remainingDays;
    }

    public int getPermissions() {
        return permissions;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    /**
     * Writes the same int as setPermissions. For example, 6 marks INSTALL_ANDROID (2) and WRITE
     * (4) as denied.
     */
    public void setCacheFlags(int flags) {
        this.permissions = flags;
    }

    public void setFreemium(boolean freemium) {
        this.freemium = freemium;
    }
}
