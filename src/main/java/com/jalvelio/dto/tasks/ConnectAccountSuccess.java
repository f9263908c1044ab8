/*
 * Result of connecting an account, and the base that CreateAccountSuccess and
 * ReconnectAccountSuccess extend without adding fields.
 */
package com.jalvelio.dto.tasks;

public class ConnectAccountSuccess extends TaskSuccessResult {
    private String accountGuid;
    /**
     * accountLimit is a primitive long, so an unset limit reads as 0 rather than absent;
     * accountRegistered likewise defaults to false.
     */
    private long accountLimit;
    private boolean accountRegistered;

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

    public boolean isAccountRegistered() {
        return accountRegistered;
    }

    public void setAccountRegistered(boolean accountRegistered) {
        this.accountRegistered = accountRegistered;
    }
}
