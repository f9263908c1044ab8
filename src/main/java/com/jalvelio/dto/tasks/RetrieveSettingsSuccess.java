/*
 * Account and server settings returned by a settings retrieval: a profile of key/value settings,
 * group and account identity, limits, registration, advert and backup flags, and the storage and
 * account server addresses. The fields are independent and are set one by one.
 */
package com.jalvelio.dto.tasks;

public class RetrieveSettingsSuccess extends TaskSuccessResult {
    /**
     * profile is null until set, unlike the list-holding classes here, which start with an empty
     * collection.
     */
    private Profile profile;
    private String groupName;
    private String accountName;
    private String accountGuid;
    /**
     * accountLimit is a primitive that reads 0 when unset, while accountHardLimit is a Long that
     * can be null, so a reader can tell an absent hard limit from a limit of 0.
     */
    private long accountLimit;
    private Long accountHardLimit;
    /**
     * The boolean flags default to false.
     */
    private boolean registered;
    private boolean displayAdvert;
    private boolean backupEnabled;
    /**
     * Server names are plain strings that are null until set; nothing checks that a name and its
     * port are set together.
     */
    private String storageServerName;
    /**
     * Ports are Integer, so null means no port was given; unboxing a null into an int throws
     * NullPointerException.
     */
    private Integer storageServerPort;
    private String accountServerName;
    private Integer accountServerPort;

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountGuid() {
        return accountGuid;
    }

    public void setAccountGuid(String accountGuid) {
        this.accountGuid = accountGuid;
    }

    public long getAccountLimit() {
        return accountLimit;
    }

    public void setAccountLimit(long accountLimit) {
        this.accountLimit = accountLimit;
    }

    public Long getAccountHardLimit() {
        return accountHardLimit;
    }

    public void setAccountHardLimit(Long accountHardLimit) {
        this.accountHardLimit = accountHardLimit;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isDisplayAdvert() {
        return displayAdvert;
    }

    public void setDisplayAdvert(boolean displayAdvert) {
        this.displayAdvert = displayAdvert;
    }

    public boolean isBackupEnabled() {
        return backupEnabled;
    }

    public void setBackupEnabled(boolean backupEnabled) {
        this.backupEnabled = backupEnabled;
    }

    public String getStorageServerName() {
        return storageServerName;
    }

    public void setStorageServerName(String storageServerName) {
        this.storageServerName = storageServerName;
    }

    public Integer getStorageServerPort() {
        return storageServerPort;
    }

    public void setStorageServerPort(Integer storageServerPort) {
        this.storageServerPort = storageServerPort;
    }

    public String getAccountServerName() {
        return accountServerName;
    }

    public void setAccountServerName(String accountServerName) {
        this.accountServerName = accountServerName;
    }

    public Integer getAccountServerPort() {
        return accountServerPort;
    }

    public void setAccountServerPort(Integer accountServerPort) {
        this.accountServerPort = accountServerPort;
    }
}
