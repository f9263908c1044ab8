package com.jalvelio.cloud;

/**
 * Storage platform error: plugin licence limit has been reached.
 */
public class PluginLicenceLimitReachedException extends StoragePlatformException {
    public PluginLicenceLimitReachedException(int status, int code, String message) {
        super(status, code, message);
    }
}
