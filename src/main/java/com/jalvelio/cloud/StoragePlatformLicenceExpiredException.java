package com.jalvelio.cloud;

/**
 * Storage platform error: storage platform licence has expired.
 */
public class StoragePlatformLicenceExpiredException extends StoragePlatformException {
    public StoragePlatformLicenceExpiredException(int status, int code, String message) {
        super(status, code, message);
    }
}
