/*
 * Serializable request body for creating an account. Jackson writes it with PascalCase property
 * names and marks the group, key, account, password and encryption key fields as required.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

class CreateAccountRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The map has no setter and starts empty, so callers add entries through the live map returned
     * by getProperties.
     */
    @JsonProperty("Properties")
    private Map<String, String> properties = new HashMap<>();

    @JsonProperty(value = "GroupName", required = true)
    private String groupName;

    @JsonProperty(value = "GroupKey", required = true)
    private String groupKey;

    @JsonProperty(value = "AccountName", required = true)
    private String accountName;

    @JsonProperty(value = "Password", required = true)
    private String password;

    @JsonProperty(value = "EncryptionKey", required = true)
    private String encryptionKey;

    /**
     * Returns the field itself rather than a copy, so changes to the returned map are serialized
     * with the request.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String value) {
        this.accountName = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String value) {
        this.encryptionKey = value;
    }
}
