/*
 * Declares read access to an account's group, name, id, encryption key, password, status,
 * credentials and server, each returned as an Optional that may be empty.
 */
package com.jalvelio.account;

import com.jalvelio.cloud.AccountCredentials;

import java.util.Optional;
import java.util.UUID;

public interface AccountInfo {
    public Optional<String> getAccountGroup();

    public Optional<String> getAccountName();

    public Optional<UUID> getAccountId();

    public Optional<String> getEncryptionKey();

    public Optional<String> getAccountPassword();

    public Optional<Boolean> getAccountStatus();

    public Optional<AccountCredentials> getAccountCredentials();

    public Optional<String> getAccountServer();
}
