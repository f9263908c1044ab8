package com.jalvelio.service.account;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.cloud.Account;
import com.jalvelio.common.StringResource;

/**
 * Checks the account found on the storage platform before it is used.
 */
@FunctionalInterface
public interface BackupAccountEnabledCheck {

    void check(Account account) throws BackupAccountCheckException;

    /**
     * Fails for an account whose backups are disabled on the platform.
     */
    static BackupAccountEnabledCheck enabled(StringResource strRes) {
        return account -> {
            if (!account.isBackupEnabled()) {
                throw new BackupAccountCheckException(strRes.getString("ui.account.disabled.message"));
            }
        };
    }

    /**
     * Accepts any account.
     */
    static BackupAccountEnabledCheck disabled() {
        return account -> {
        };
    }
}
