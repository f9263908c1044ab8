/*
 * Unchecked startup failure that carries a key next to the message. DefaultAppLocations passes
 * keys such as "ui.invalid.log.dir", and callers read them back through getKey.
 */
package com.jalvelio.backup5.updater;

public class StartupFailedException extends RuntimeException {
    /**
     * Set by every constructor, including the one that takes no message or cause.
     */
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

    /**
     * Passes the suppression and stack-trace flags straight to RuntimeException; for example,
     * writableStackTrace=false skips capturing the trace.
     */
    public StartupFailedException(String key, String message, Throwable cause, boolean enableSuppression,
                                  boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
