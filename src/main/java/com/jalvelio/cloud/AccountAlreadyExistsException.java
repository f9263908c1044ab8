package com.jalvelio.cloud;

/**
 * Storage platform error: account already exists.
 */
public class AccountAlreadyExistsException extends StoragePlatformException {
    public AccountAlreadyExistsException(int status, int code, String message) {
        super(status, code, message);
    }
}
