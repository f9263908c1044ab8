/*
 * A switch that withKey turns on when the environment variable or system property named by the key
 * is "true", checked anew on every call.
 */
package com.jalvelio.common;

public interface Flag {

    boolean isEnabled();

    default void ifEnabled(Runnable run) {
        if (isEnabled()) {
            run.run();
        }
    }

    static Flag withKey(final String key) {
        return () -> isEnabled(key) ;
    }

    static boolean isEnabled(String key) {
        return Boolean.parseBoolean(System.getenv(key)) || Boolean.getBoolean(key);
    }

}
