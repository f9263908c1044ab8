package com.jalvelio.cloud;

/**
 * The platform refused the credentials (HTTP 401).
 */
public class UnauthorizedException extends StoragePlatformException {
    public UnauthorizedException(int status, String message) {
        super(status, LOGIN_ERROR, message);
    }
}
