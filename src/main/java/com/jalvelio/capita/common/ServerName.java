package com.jalvelio.capita.common;

import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Objects;

/**
 * A SQL Server name, "host" or "host\instance". Two names are equal when they reach the same
 * instance: host and instance compare ignoring case, the local host aliases are one host, and a
 * missing instance is the default instance MSSQLSERVER.
 */
public final class ServerName {
    private static final ImmutableSet<String> LOCAL_HOSTS = ImmutableSet.of(".", "(local)", "localhost", "127.0.0.1");
    private static final String DEFAULT_INSTANCE = "mssqlserver";

    private final String name;
    private final String host;
    private final String instance;

    public ServerName(String name) {
        this.name = Objects.requireNonNull(name, "name").trim();
        int separator = this.name.indexOf('\\');
        String hostPart = (separator < 0 ? this.name : this.name.substring(0, separator)).toLowerCase(Locale.ROOT);
        String instancePart = separator < 0 ? "" : this.name.substring(separator + 1).toLowerCase(Locale.ROOT);
        this.host = LOCAL_HOSTS.contains(hostPart) ? "." : hostPart;
        this.instance = instancePart.isEmpty() ? DEFAULT_INSTANCE : instancePart;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServerName)) {
            return false;
        }
        ServerName that = (ServerName) o;
        return host.equals(that.host) && instance.equals(that.instance);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, instance);
    }

    @Override
    public String toString() {
        return name;
    }
}
