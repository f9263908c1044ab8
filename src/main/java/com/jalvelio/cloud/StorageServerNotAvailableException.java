package com.jalvelio.cloud;

/**
 * Storage platform error: storage server is not available.
 */
public class StorageServerNotAvailableException extends StoragePlatformException {
    public StorageServerNotAvailableException(int status, int code, String message) {
        super(status, code, message);
    }
}
