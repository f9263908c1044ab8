package com.jalvelio.cloud;

/**
 * Storage platform error: account is disabled.
 */
public class AccountDisabledException extends StoragePlatformException {
    public AccountDisabledException(int status, int code, String message) {
        super(status, code, message);
    }
}
