/*
 * Holds the account wizard's outcome: whether an existing account was reconnected, and the user,
 * group and limit strings that AccountResultPage formats into its message for a newly created
 * account.
 */
package com.jalvelio.ui.wizard.account;

public class AccountResultModel {

    private boolean reconnect;

    private String user;
    private String group;
    private String limit;

    boolean isReconnect() {
        return reconnect;
    }

    void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    String getGroup() {
        return group;
    }

    void setGroup(String group) {
        this.group = group;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }
}
