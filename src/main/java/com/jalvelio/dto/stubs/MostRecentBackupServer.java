/*
 * Immutable host-and-port pair that Jackson builds from the "hostname" and "port" properties.
 * Equality and the hash cover both fields, so deserialized copies of the same server compare equal
 * and can be used as map or set keys.
 */
package com.jalvelio.dto.stubs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The storage server the most recent backup is looked up on.
 */
public class MostRecentBackupServer {
    private final String hostname;
    private final int port;

    @JsonCreator
    public MostRecentBackupServer(@JsonProperty("hostname") String hostname,
                                  @JsonProperty("port") int port) {
        // Stored as given, null included. Objects.equals and Objects.hash accept null, so equals
        // and hashCode still work for a null hostname.
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MostRecentBackupServer that = (MostRecentBackupServer) o;
        // The int port is autoboxed for Objects.equals; the outcome equals a plain == comparison.
        return Objects.equals(hostname, that.hostname) &&
                Objects.equals(port, that.port);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostname, port);
    }

    @Override
    public String toString() {
        return "MostRecentBackupServer{" +
                "hostname=" + hostname +
                ", port=" + port +
                '}';
    }
}
