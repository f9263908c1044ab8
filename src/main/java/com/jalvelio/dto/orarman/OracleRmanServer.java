/*
 * Groups the databases found under one host, each given as an
 * OracleRmanServerListTransferModel.Database rather than a full OracleRmanDatabase. Host and list
 * are set once and make up equals, hashCode and toString.
 */
package com.jalvelio.dto.orarman;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class OracleRmanServer {
    private final String host;
    private final List<OracleRmanServerListTransferModel.Database> databases;

    @JsonCreator
    public OracleRmanServer(@JsonProperty("host") String host,
                            @JsonProperty("databases") List<OracleRmanServerListTransferModel.Database> databases) {
        this.host = host;
        // The list is kept as passed; Database defines no toString, so the databases part of
        // toString shows each entry in Object's default class-and-hash form.
        this.databases = databases;
    }

    public String getHost() {
        return host;
    }

    public List<OracleRmanServerListTransferModel.Database> getDatabases() {
        return databases;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OracleRmanServer that = (OracleRmanServer) o;
        return Objects.equals(host, that.host) &&
                Objects.equals(databases, that.databases);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, databases);
    }

    @Override
    public String toString() {
        return "OracleRmanServer{" +
                "host=" + host +
                ", databases=" + databases +
                '}';
    }
}
