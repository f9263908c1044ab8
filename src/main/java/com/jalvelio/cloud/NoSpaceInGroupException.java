package com.jalvelio.cloud;

/**
 * Storage platform error: group has no space left.
 */
public class NoSpaceInGroupException extends StoragePlatformException {
    public NoSpaceInGroupException(int status, int code, String message) {
        super(status, code, message);
    }
}
