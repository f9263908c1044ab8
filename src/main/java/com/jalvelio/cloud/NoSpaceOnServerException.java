package com.jalvelio.cloud;

/**
 * Storage platform error: storage server has no space left.
 */
public class NoSpaceOnServerException extends StoragePlatformException {
    public NoSpaceOnServerException(int status, int code, String message) {
        super(status, code, message);
    }
}
