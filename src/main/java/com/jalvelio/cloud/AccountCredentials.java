/*
 * Holds an account's UUID and encryption key, and also passes the ID text and key to the
 * BasicCredentials constructor; AccountManager and AccountServer send these credentials with their
 * account requests.
 */
package com.jalvelio.cloud;

import java.util.UUID;

public class AccountCredentials extends BasicCredentials
{
    private final UUID accountId;
    private final String encryptionKey;

    public AccountCredentials(String accountId, String encryptionKey)
    {
        super(accountId, encryptionKey);
        // UUID.fromString throws IllegalArgumentException for a malformed ID string.
        this.accountId = UUID.fromString(accountId);
        this.encryptionKey = encryptionKey;
    }

    public AccountCredentials(UUID accountId, String encryptionKey)
    {
        super(accountId.toString(), encryptionKey);
        this.accountId = accountId;
        this.encryptionKey = encryptionKey;
    }

    /**
     * Returns the account ID.
     *
     * @return the account ID
     */
    public UUID getAccountId()
    {
        return accountId;
    }

    /**
     * Returns the encryption key.
     *
     * @return the encryption key
     */
    public String getEncryptionKey()
    {
        return encryptionKey;
    }
}
