package com.talrotro.locations;

/**
 * The folder the logs are written to, which the settings can move.
 */
public interface LogsLocation extends LocationPathResolver {
}
