package com.jalvelio.common.log;

/**
 * The logging configuration shipped with the application. A log.properties in the configuration
 * folder whose "name" property differs from NAME is replaced by the shipped one.
 */
public final class LogConfig {

    public static final String NAME = "AgentLogConfig";

    private LogConfig() {
    }
}
