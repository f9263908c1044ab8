/*
 * Mutable holder for the settings of one account: credentials, server address and port, backup
 * group, encryption key, extra key/value info, dial-up and proxy settings. The setters are mostly
 * public while most getters are package-private, so outside this package only the proxy can be
 * read back. The port is kept as a String whichever setter fills it.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.service.account.DialupSettings;
import com.jalvelio.service.proxy.ProxyModel;
import com.google.common.collect.ImmutableMap;

public class AccountDetails {
    private String accountName;

    private String accountPassword;

    private String accountServerName;

    private String accountServerPort;

    private String backupGroupCreateKey;

    private String backupGroupName;

    private String encryptionKey;

    private ImmutableMap<String, String> additionalInfo;

    private DialupSettings dialUpSettings;

    private ProxyModel proxy;

    /**
     * Package-private, like the other getters except getProxy.
     */
    String getAccountName() {
        return accountName;
    }

    String getAccountPassword() {
        return accountPassword;
    }

    String getAccountServerName() {
        return accountServerName;
    }

    String getAccountServerPort() {
        return accountServerPort;
    }

    ImmutableMap<String, String> getAdditionalInfo() {
        return additionalInfo;
    }

    String getBackupGroupCreateKey() {
        return backupGroupCreateKey;
    }

    String getBackupGroupName() {
        return backupGroupName;
    }

    DialupSettings getDialUpSettings() {
        return dialUpSettings;
    }

    String getEncryptionKey() {
        return encryptionKey;
    }

    public ProxyModel getProxy() {
        return proxy;
    }

    public void setAccountName(final String accountName) {
        this.accountName = accountName;
    }

    public void setAccountPassword(final String accountPassword) {
        this.accountPassword = accountPassword;
    }

    /**
     * Splits "host" or "host:port" into name and port. For example, "backup.example:8443" gives
     * name "backup.example" and port "8443", while "backup.example" gives port "443". The argument
     * must not be null, since contains is called on it. With several colons, only the first two
     * pieces are kept. It overwrites whatever setAccountServerName or setAccountServerPort stored.
     */
    void setAccountServerAddress(final String accountServerAddress) {
        String serverAddress = accountServerAddress;
        String serverPort = "443";
        if (serverAddress.contains(":")) {
            final String[] ar = serverAddress.split("\\:");
            serverAddress = ar[0];
            serverPort = ar[1];
        }
        accountServerName = serverAddress;
        accountServerPort = serverPort;
    }

    public void setAccountServerName(final String serverName) {
        accountServerName = serverName;
    }

    /**
     * Stores the port as decimal text, e.g. 8443 becomes "8443", matching the String form that
     * setAccountServerAddress produces.
     */
    public void setAccountServerPort(final int port) {
        accountServerPort = Integer.toString(port);
    }

    public void setAdditionalInfo(final ImmutableMap<String, String> additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setBackupGroupCreateKey(final String backupGroupCreateKey) {
        this.backupGroupCreateKey = backupGroupCreateKey;
    }

    public void setBackupGroupName(final String backupGroupName) {
        this.backupGroupName = backupGroupName;
    }

    public void setDialUpSettings(final DialupSettings dialUpSettings) {
        this.dialUpSettings = dialUpSettings;
    }

    public void setEncryptionKey(final String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public void setProxy(final ProxyModel proxy) {
        this.proxy = proxy;
    }
}
