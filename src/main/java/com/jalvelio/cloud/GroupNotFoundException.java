package com.jalvelio.cloud;

/**
 * Storage platform error: group was not found.
 */
public class GroupNotFoundException extends StoragePlatformException {
    public GroupNotFoundException(int status, int code, String message) {
        super(status, code, message);
    }
}
