/*
 * Signals a locked account as a platform error with the LOGIN_ERROR code and a localized message.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

/**
 * The account is locked (HTTP 423).
 */
public class AccountLockedException extends StoragePlatformException {
    public AccountLockedException(int status, StringResource strRes) {
        super(status, LOGIN_ERROR, strRes.getString("the.account.is.locked"));
    }
}
