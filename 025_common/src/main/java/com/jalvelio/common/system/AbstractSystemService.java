package com.jalvelio.common.system;

import com.google.common.collect.ImmutableMap;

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
}
