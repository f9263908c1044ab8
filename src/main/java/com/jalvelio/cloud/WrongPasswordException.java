package com.jalvelio.cloud;

/**
 * Storage platform error: Wrong password.
 */
public class WrongPasswordException extends StoragePlatformException {
    public WrongPasswordException(int status, int code, String message) {
        super(status, code, message);
    }
}
