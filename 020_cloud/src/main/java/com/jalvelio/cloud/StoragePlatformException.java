package com.jalvelio.cloud;

/**
 * An error answer of the storage platform: the HTTP status and, where the platform gave one, its
 * own error code (0 otherwise).
 */
public class StoragePlatformException extends Exception {
    private final int status;
    private final int code;

    public StoragePlatformException(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public int getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }
}
