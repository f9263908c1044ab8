package com.jalvelio.cloud;

/**
 * Storage platform error: group key is incorrect.
 */
public class IncorrectGroupKeyException extends StoragePlatformException {
    public IncorrectGroupKeyException(int status, int code, String message) {
        super(status, code, message);
    }
}
