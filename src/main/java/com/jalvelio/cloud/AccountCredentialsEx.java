package com.jalvelio.cloud;

/**
 * The credentials of a newly created account together with the address of its storage server.
 */
public class AccountCredentialsEx extends AccountCredentials {
    private final String storageServerAddress;

    public AccountCredentialsEx(String accountId, String encryptionKey, String storageServerAddress) {
        super(accountId, encryptionKey);
        this.storageServerAddress = storageServerAddress;
    }

    public String getStorageServerAddress() {
        return storageServerAddress;
    }
}
