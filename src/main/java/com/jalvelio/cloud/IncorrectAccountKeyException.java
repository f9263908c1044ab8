package com.jalvelio.cloud;

/**
 * Storage platform error: account key is incorrect.
 */
public class IncorrectAccountKeyException extends StoragePlatformException {
    public IncorrectAccountKeyException(int status, int code, String message) {
        super(status, code, message);
    }
}
