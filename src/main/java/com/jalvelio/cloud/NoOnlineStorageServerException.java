package com.jalvelio.cloud;

/**
 * Storage platform error: No storage server is online.
 */
public class NoOnlineStorageServerException extends StoragePlatformException {
    public NoOnlineStorageServerException(int status, int code, String message) {
        super(status, code, message);
    }
}
