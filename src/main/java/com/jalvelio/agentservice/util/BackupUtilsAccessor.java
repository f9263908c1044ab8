package com.jalvelio.agentservice.util;

/**
 * Instance access to the static backup utilities ({@code com.jalvelio.agentframework.settings.Loader}), for code
 * that takes them as a parameter.
 */
public enum BackupUtilsAccessor {
    INSTANCE
}
