package com.jalvelio.cloud;

/**
 * Error codes of the platform that the client tells apart by code.
 */
enum StoragePlatformError {
    AccountNotFound(4),
    GroupNotFound(9);

    private final int code;

    StoragePlatformError(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
