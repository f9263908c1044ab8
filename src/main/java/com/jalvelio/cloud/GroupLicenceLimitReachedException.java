package com.jalvelio.cloud;

/**
 * Storage platform error: group has no licences left.
 */
public class GroupLicenceLimitReachedException extends StoragePlatformException {
    public GroupLicenceLimitReachedException(int status, int code, String message) {
        super(status, code, message);
    }
}
