package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Account settings bound by Jackson from the server's JSON, where each annotated name must match a
 * JSON key and required fields must be present. Most setters are package-private; the public
 * constructor and identity setters let a caller build an account from locally stored info.
 */
public class Account implements Serializable
{
    private static final long serialVersionUID = 1L;
    @JsonProperty("SlaveAccountServers")
    private List<String> slaveAccountServers;
    @JsonProperty("MirrorServers")
    private List<String> mirrorServers;
    @JsonProperty(value = "AccountGuid", required = true)
    private String id;
    @JsonProperty(value = "GroupName", required = true)
    private String group;
    @JsonProperty(value = "AccountName", required = true)
    private String name;
    @JsonProperty("Limit")
    private Long limit;
    @JsonProperty("HardLimit")
    private Long hardLimit;
    /**
     * Primitive, so an absent SmallFileThreshold reads as 0, while the boxed Limit and HardLimit
     * stay null when absent.
     */
    @JsonProperty("SmallFileThreshold")
    private int smallFileThreshold;
    @JsonProperty("Registered")
    private Boolean registered;
    @JsonProperty("DisplayAdvert")
    private Boolean displayAdvert;
    @JsonProperty("AllowOfflineAS")
    private Boolean allowOfflineAS;
    @JsonProperty(value = "StorageServer", required = true)
    private String storageServer;
    @JsonProperty(value = "BackupEnabled", required = true)
    private boolean backupEnabled;
    @JsonProperty(value = "Profile", required = true)
    private Map<String, Object> profile;
    @JsonProperty("SettingKey")
    private byte[] settingKey;
    @JsonProperty("ApplicationInsights")
    private ApplicationInsightsInfo applicationInsights;
    @JsonProperty("Properties")
    private Map<String, Object> properties;
    /**
     * Bound from the JSON key "Features"; the accessors spell the name getAccountLicenses.
     */
    @JsonProperty("Features")
    private Set<Integer> accountLicences;

    public Account() {}

    /**
     * Gets the Slave Account Servers specified in StoragePlatform's account settings.
     * @return a list of Slave Account Servers, which is never null
     */
    public List<String> getSlaveAccountServers()
    {
        // An absent list is replaced by an empty mutable list kept in the field, so later calls
        // return that same list and whatever the caller adds to it stays.
        if (slaveAccountServers == null)
        {
            slaveAccountServers = new ArrayList<String>();
        }
        return slaveAccountServers;
    }

    /**
     * Gets the Mirror Servers specified in StoragePlatform's account settings.
     * @return a list of Mirror Servers, which is never null
     */
    public List<String> getMirrorServers()
    {
        if (mirrorServers == null)
        {
            mirrorServers = new ArrayList<String>();
        }
        return mirrorServers;
    }

    /**
     * Gets the account ID.
     * @return the account ID
    */
    public String getId()
    {
        return id;
    }

    public void setId(String value)
    {
        id = value;
    }

    /**
     * Gets the group name of this account.
     * @return the group name of this account
     */
    public String getGroup()
    {
        return group;
    }

    public void setGroup(String value)
    {
        group = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public Long getLimit()
    {
        return limit;
    }

    void setLimit(Long value)
    {
        limit = value;
    }

    public Long getHardLimit()
    {
        return hardLimit;
    }

    void setHardLimit(Long value)
    {
        hardLimit = value;
    }

    public boolean isRegistered()
    {
        // Boxed so an absent JSON value stays null, which reads as false here.
        return registered == null ? false : registered;
    }

    void setRegistered(Boolean value)
    {
        registered = value;
    }

    public boolean isDisplayAdvert()
    {
        return displayAdvert == null ? false : displayAdvert;
    }

    void setDisplayAdvert(Boolean value)
    {
        displayAdvert = value;
    }

    public boolean isAllowOfflineAS()
    {
        return allowOfflineAS == null ? false : allowOfflineAS;
    }

    void setAllowOfflineAS(Boolean value)
    {
        allowOfflineAS = value;
    }

    /**
     * Gets the storage server address for this account.
     *
     * @return a storage server address for this account
     */
    public String getStorageServer()
    {
        return storageServer;
    }

    void setStorageServer(String value)
    {
        storageServer = value;
    }

    /**
     * Returns true if the backup is enabled for this account.
     *
     * @return true if the backup is enabled for this account; false otherwise
     */
    public boolean isBackupEnabled()
    {
        return backupEnabled;
    }

    void setBackupEnabled(boolean backupEnabled)
    {
        this.backupEnabled = backupEnabled;
    }

    /**
     * Returns small file threshold for this account.
     *
     * @return small file threshold for this account
     */
    public int getSmallFileThreshold()
    {
        return smallFileThreshold;
    }

    public void setSmallFileThreshold(int smallFileThreshold)
    {
        this.smallFileThreshold = smallFileThreshold;
    }

    /**
     * Returns account profile for this account.
     *
     * @return account profile for this account
     */
    public Map<String, Object> getProfile()
    {
        // As with the server lists, an absent profile becomes a stored, mutable empty map.
        if (profile == null)
        {
            profile = new HashMap<String, Object>();
        }
        return profile;
    }

    public void setProfile(Map<String, Object> profile)
    {
        this.profile = profile;
    }

    public Optional<ApplicationInsightsInfo> getApplicationInsights()
    {
        return Optional.ofNullable(applicationInsights);
    }

    public Optional<Map<String, Object>> getProperties()
    {
        return Optional.ofNullable(properties);
    }

    /**
     * Returns a copy of the setting key for this account.
     *
     * @return a copy of the setting key for this account, or null if there is none
     */
    public byte[] getSettingKey()
    {
        if (settingKey == null)
        {
            return null;
        }
        else
        {
            // Returns a clone so changes the caller makes to the result never reach the stored
            // key.
            return settingKey.clone();
        }
    }

    void setSettingKey(byte[] settingKey)
    {
        this.settingKey = settingKey;
    }

    /**
     * Returns account features provisioned in StoragePlatform.
     *
     * @return account features provisioned in StoragePlatform
     */
    public Set<Integer> getAccountLicenses()
    {
        // Unlike the lists, nothing is stored when the set is absent, and the returned empty set
        // is immutable: adding to it throws UnsupportedOperationException. When a set is present,
        // the stored set itself is returned.
        if (accountLicences == null)
        {
            return Collections.emptySet();
        }
        return accountLicences;
    }

    public void setAccountLicenses(Set<Integer> accountLicences)
    {
        this.accountLicences = accountLicences;
    }
}
