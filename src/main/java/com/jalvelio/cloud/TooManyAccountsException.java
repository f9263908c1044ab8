package com.jalvelio.cloud;

/**
 * Storage platform error: Too many accounts.
 */
public class TooManyAccountsException extends StoragePlatformException {
    public TooManyAccountsException(int status, int code, String message) {
        super(status, code, message);
    }
}
