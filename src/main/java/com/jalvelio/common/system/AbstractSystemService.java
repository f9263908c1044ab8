package com.jalvelio.common.system;

import com.google.common.collect.ImmutableMap;

import org.apache.commons.lang3.SystemUtils;

import java.util.Locale;
import java.util.OptionalLong;

/**
 * Leaves getHostName to subclasses; getShortHostName always throws UnsupportedOperationException.
 */
public abstract class AbstractSystemService implements SystemService {
    @Override
    public String getShortHostName() {
        // TODO: implement
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public ImmutableMap<String, String> getEnvironment() {
        // Returns an immutable copy of the process environment.
        return ImmutableMap.copyOf(System.getenv());
    }

    @Override
    public String getEnvironmentVariable(String variableName) {
        // Returns null when the variable is not defined.
        return System.getenv(variableName);
    }

    /** From the JVM's system properties; subclasses may know more of their system. */
    @Override
    public OsInfo getInfo() {
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        return new OsInfo(osName.toLowerCase(Locale.ROOT), OsVariant.UNKNOWN, new OsVersion(osVersion),
                osName + " " + osVersion, System.getProperty("os.arch"));
    }

    /** The start of the first process (init on Unix), where the system lets it be seen. */
    @Override
    public OptionalLong getBootTimestamp() {
        return ProcessHandle.of(1).flatMap(p -> p.info().startInstant())
                .map(instant -> OptionalLong.of(instant.toEpochMilli()))
                .orElse(OptionalLong.empty());
    }

    @Override
    public boolean isOperatingSystemEnvironmentVariableNamesCaseSensitive() {
        return !SystemUtils.IS_OS_WINDOWS;
    }
}
