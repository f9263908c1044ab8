package com.jalvelio.agentframework.core;

/**
 * Instance access to {@link AppGlobals}, for code that takes its globals as a parameter.
 */
public enum AppGlobalsAccessor {
    INSTANCE;

    /** See {@link AppGlobals#getProperty(String)}. */
    public String getProperty(String key) {
        return AppGlobals.getProperty(key);
    }
}
