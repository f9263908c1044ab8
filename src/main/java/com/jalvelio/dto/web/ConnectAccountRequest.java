/*
 * Request body for connecting to a server account, filled by Jackson from JSON where serverName,
 * groupName, groupCreateKey, accountName, accountPassword and accountEncryptionKey are marked
 * required. Getters supply defaults rather than the fields: an unset port reads as 443, an unset
 * extra list is created empty, and an absent proxy is an empty Optional. equals and hashCode work
 * through those getters, so a request without a port equals one with port 443. toString hides the
 * three secret values while still showing whether each was given.
 */
package com.jalvelio.dto.web;

import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Carries the input required for connecting to a Server Account
 */
public class ConnectAccountRequest {
    private Dialup dialup;
    private List<Extra> extra;

    @JsonProperty(required = true)
    private String serverName;
    /**
     * Boxed so an absent port stays null, which getServerPort turns into 443 and toString prints
     * as null.
     */
    private Integer serverPort;

    @JsonProperty(required = true)
    private String groupName;

    @JsonProperty(required = true)
    private String groupCreateKey;

    @JsonProperty(required = true)
    private String accountName;

    @JsonProperty(required = true)
    private String accountPassword;

    @JsonProperty(required = true)
    private String accountEncryptionKey;

    @JsonProperty
    private ProxyTransferModel proxy;

    /**
     * A missing restoreWorkspace property leaves the primitive at false.
     */
    @JsonProperty
    private boolean restoreWorkspace;

    public Dialup getDialup() {
        return dialup;
    }

    public void setDialup(Dialup value) {
        this.dialup = value;
    }

    /**
     * The class has no setter for extra; the list is created on first read and stored, so entries
     * added to the returned list stay on the request.
     */
    public List<Extra> getExtra() {
        if (extra == null) {
            extra = new ArrayList<Extra>();
        }
        return this.extra;
    }

     /**
     * Server to connect to
     */
    public String getServerName() {
        return serverName;
    }

     /**
     * Server to connect to
     */
    public void setServerName(String value) {
        this.serverName = value;
    }

     /**
     * Port of server to connect to. Will be 443 (HTTPS) if not provided
     */
    public int getServerPort() {
        // Returns int, so a null port is replaced here rather than unboxed; with serverPort unset
        // the result is 443, and with 8443 set it is 8443.
        if (serverPort == null) return 443;
        return serverPort;
    }

     /**
     * Port of server to connect to
     */
    public void setServerPort(Integer value) {
        this.serverPort = value;
    }

     /**
     * Name of the group
     */
    public String getGroupName() {
        return groupName;
    }

     /**
     * Name of the group
     */
    public void setGroupName(String value) {
        this.groupName = value;
    }

     /**
     * An Account Create Key for the named Group
     */
    public String getGroupCreateKey() {
        return groupCreateKey;
    }

     /**
     * An Account Create Key for the named Group
     */
    public void setGroupCreateKey(String value) {
        this.groupCreateKey = value;
    }

     /**
     * The account name being connected
     */
    public String getAccountName() {
        return accountName;
    }

     /**
     * The account name being connected
     */
    public void setAccountName(String value) {
        this.accountName = value;
    }

     /**
     * The account password being used
     */
    public String getAccountPassword() {
        return accountPassword;
    }

     /**
     * The account password being used
     */
    public void setAccountPassword(String value) {
        this.accountPassword = value;
    }

     /**
     * The account encryption key being used
     */
    public String getAccountEncryptionKey() {
        return accountEncryptionKey;
    }

     /**
     * The account encryption key being used
     */
    public void setAccountEncryptionKey(String value) {
        this.accountEncryptionKey = value;
    }

     public void setProxy(ProxyTransferModel proxy) {
        this.proxy = proxy;
    }

    /**
     * Wraps the field on each call, so callers get Optional.empty() rather than null when no proxy
     * was set.
     */
    public Optional<ProxyTransferModel> getProxy() {
        return Optional.ofNullable(proxy);
    }

    public boolean isRestoreWorkspace() {
        return restoreWorkspace;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConnectAccountRequest{");
        sb.append("dialup=").append(dialup);
        // Reads the field, not getExtra, so this prints null until getExtra, equals or hashCode
        // has replaced an unset list with an empty one.
        sb.append(", extra=").append(extra);
        sb.append(", serverName='").append(serverName).append('\'');
        sb.append(", serverPort=").append(serverPort);
        sb.append(", groupName='").append(groupName).append('\'');
        // Secrets print as null when absent and as '****' otherwise, so logs show whether each was
        // supplied without its value; server and names stay readable.
        sb.append(", groupCreateKey=").append(groupCreateKey == null ? "null" : "'****'");
        sb.append(", accountName='").append(accountName).append('\'');
        sb.append(", accountPassword=").append(accountPassword == null ? "null" : "'****'");
        sb.append(", accountEncryptionKey=").append(accountEncryptionKey == null ? "null" : "'****'");
        sb.append(", proxy=").append(proxy);
        sb.append(", restoreWorkspace=").append(restoreWorkspace);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConnectAccountRequest)) return false;
        ConnectAccountRequest that = (ConnectAccountRequest) o;
        // instanceof admits subclasses. Comparison goes through getters, so getExtra assigns an
        // empty list to each unset side, and a null extra compares equal to an empty one.
        return isRestoreWorkspace() == that.isRestoreWorkspace() && Objects.equals(getDialup(), that.getDialup()) && Objects.equals(getExtra(), that.getExtra())
                                                                 && Objects.equals(getServerName(), that.getServerName())
                                                                 && Objects.equals(getServerPort(), that.getServerPort())
                                                                 && Objects.equals(getGroupName(), that.getGroupName())
                                                                 && Objects.equals(getGroupCreateKey(), that.getGroupCreateKey())
                                                                 && Objects.equals(getAccountName(), that.getAccountName())
                                                                 && Objects.equals(getAccountPassword(), that.getAccountPassword())
                                                                 && Objects.equals(getAccountEncryptionKey(), that.getAccountEncryptionKey())
                                                                 && Objects.equals(getProxy(), that.getProxy());
    }

    @Override
    public int hashCode() {
        // Uses the same getters as equals, keeping equal requests on equal hashes; an unset port
        // hashes as 443 on both sides.
        return Objects.hash(getDialup(), getExtra(), getServerName(), getServerPort(), getGroupName(), getGroupCreateKey(), getAccountName(), getAccountPassword(), getAccountEncryptionKey(), getProxy(), isRestoreWorkspace());
    }

    public void setRestoreWorkspace(boolean restoreWorkspace) {
        this.restoreWorkspace = restoreWorkspace;
    }
}
