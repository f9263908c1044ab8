package com.jalvelio.cloud;

/**
 * Storage platform error: account server is a slave server.
 */
public class SlaveAccountServerException extends StoragePlatformException {
    public SlaveAccountServerException(int status, int code, String message) {
        super(status, code, message);
    }
}
