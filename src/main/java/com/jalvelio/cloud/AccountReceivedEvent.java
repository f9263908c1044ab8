package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

/**
 * Posted on the event bus when the account's settings were fetched from the platform.
 */
public class AccountReceivedEvent {
    private final Account account;
    private final AccountCredentials accountCredentials;

    public AccountReceivedEvent(Account account, AccountCredentials accountCredentials) {
        this.account = Preconditions.checkNotNull(account, "account");
        this.accountCredentials = Preconditions.checkNotNull(accountCredentials, "accountCredentials");
    }

    public Account getAccount() {
        return account;
    }

    public AccountCredentials getAccountCredentials() {
        return accountCredentials;
    }
}
