package com.jalvelio.cloud;

/**
 * Storage platform error: A request parameter is invalid.
 */
public class InvalidParameterException extends StoragePlatformException {
    public InvalidParameterException(int status, int code, String message) {
        super(status, code, message);
    }
}
