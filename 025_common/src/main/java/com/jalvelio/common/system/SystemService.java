package com.jalvelio.common.system;

import com.google.common.collect.ImmutableMap;

/**
 * Host name lookup and access to process environment variables.
 */
public interface SystemService {
    String getHostName();

    String getShortHostName();

    ImmutableMap<String, String> getEnvironment();

    String getEnvironmentVariable(String variableName);
}
