package com.jalvelio.common.system;

import com.google.common.collect.ImmutableMap;

import java.util.OptionalLong;

/**
 * Host name lookup and access to process environment variables.
 */
public interface SystemService {
    String getHostName();

    String getShortHostName();

    ImmutableMap<String, String> getEnvironment();

    String getEnvironmentVariable(String variableName);

    OsInfo getInfo();

    /** When the system started, in milliseconds since the epoch; empty where unknown. */
    OptionalLong getBootTimestamp();

    /** Whether environment variable names differ by case, as on Unix but not on Windows. */
    boolean isOperatingSystemEnvironmentVariableNamesCaseSensitive();
}
