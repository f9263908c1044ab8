/*
 * Unchecked exception for a failed startup that carries a key alongside the usual message and
 * cause. Each constructor mirrors one of RuntimeException's and stores the key unchanged, null
 * included.
 */
package com.jalvelio.ui;

public class StartupFailedException extends RuntimeException {

    private final String key;

    public StartupFailedException(String key) {
        this.key = key;
    }

    public StartupFailedException(String key, String message) {
        super(message);
        this.key = key;
    }

    public StartupFailedException(String key, String message, Throwable cause) {
        super(message, cause);
        this.key = key;
    }

    public StartupFailedException(String key, Throwable cause) {
        super(cause);
        this.key = key;
    }

    public StartupFailedException(String key, String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.key = key;
    }

    /**
     * Returns the key exactly as it was passed to the constructor.
     */
    public String getKey() {
        return key;
    }
    
}
