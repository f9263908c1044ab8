/*
 * Turns missing account credentials into a BackupAccountCheckException with a localized message;
 * check returns the credentials when they are present.
 */
package com.jalvelio.service.account;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.StringResource;

/**
 * Fails unless a backup account is set up, that is, its credentials are known.
 */
public class BackupAccountRequiredCheck {
    private final StringResource strRes;
    private final AccountInfo accountInfo;

    public BackupAccountRequiredCheck(StringResource strRes, AccountInfo accountInfo) {
        this.strRes = strRes;
        this.accountInfo = accountInfo;
    }

    /**
     * The message is looked up only when the credentials are absent, because orElseThrow calls its
     * supplier lazily.
     */
    public AccountCredentials check() throws BackupAccountCheckException {
        return accountInfo.getAccountCredentials()
                .orElseThrow(() -> new BackupAccountCheckException(
                        strRes.getString("a.backup.account.is.required.for.this.action")));
    }
}
