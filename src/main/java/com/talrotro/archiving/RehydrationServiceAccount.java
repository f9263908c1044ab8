package com.talrotro.archiving;

import com.jalvelio.cloud.AccountCredentials;

import java.util.Objects;

/**
 * The account the rehydration service restores stubbed files from: the storage platform's main
 * account server and the account's credentials.
 */
public final class RehydrationServiceAccount {

    private final String accountServerHost;
    private final AccountCredentials credentials;

    private RehydrationServiceAccount(String accountServerHost, AccountCredentials credentials) {
        this.accountServerHost = Objects.requireNonNull(accountServerHost, "accountServerHost");
        this.credentials = Objects.requireNonNull(credentials, "credentials");
    }

    public static RehydrationServiceAccount from(String accountServerHost, AccountCredentials credentials) {
        return new RehydrationServiceAccount(accountServerHost, credentials);
    }

    public String getAccountServerHost() {
        return accountServerHost;
    }

    public AccountCredentials getCredentials() {
        return credentials;
    }
}
