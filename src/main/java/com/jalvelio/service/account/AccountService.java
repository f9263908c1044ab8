package com.jalvelio.service.account;

import com.jalvelio.agentservice.account.AccountRequiredException;

/**
 * The backup account operations the web API and the updater start: fetching the account's settings
 * from the platform and checking the password and encryption key the user typed.
 */
public interface AccountService {

    /**
     * Queues a task that fetches the account's settings; returns its task id.
     */
    String retrieveSettings();

    boolean validateAccountPassword(String password) throws AccountRequiredException;

    /**
     * @param checkOnlineFirst whether the platform is asked before the key stored on this host
     */
    boolean validateEncryptionKey(String key, boolean checkOnlineFirst) throws AccountRequiredException;
}
