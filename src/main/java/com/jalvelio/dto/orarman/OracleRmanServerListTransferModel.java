/*
 * Returns Oracle RMAN servers in two lists, discovered and configured, each an OracleRmanServer
 * holding a host and its Database entries. The nested Database type holds the connection details
 * of one database: username, connection type and name, Oracle home, output path and an optional
 * port. Both lists are stored as passed. The outer class defines no equals or hashCode, so two
 * instances compare by identity, while Database compares by value.
 */
package com.jalvelio.dto.orarman;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

public class OracleRmanServerListTransferModel {
    /**
     * Discovered and configured servers are kept in separate lists, and nothing here stops the
     * same host from appearing in both.
     */
    private final List<OracleRmanServer> discovered;
    private final List<OracleRmanServer> configured;

    @JsonCreator
    public OracleRmanServerListTransferModel(@JsonProperty("discovered") List<OracleRmanServer> discovered,
                                             @JsonProperty("configured") List<OracleRmanServer> configured) {
        this.discovered = discovered;
        this.configured = configured;
    }

    public List<OracleRmanServer> getDiscovered() {
        return discovered;
    }

    public List<OracleRmanServer> getConfigured() {
        return configured;
    }

    /** A database found on a discovered server. */
    public static class Database {
        private final String username;
        private final OracleRmanConnectionType connectionType;
        private final String connectionName;
        private final String oracleHome;
        private final String outputPath;
        private final OptionalInt port;

        /**
         * Unlike OracleRmanDatabase, this carries no name, password, error or tablespaces, only
         * the six fields below.
         */
        @JsonCreator
        public Database(@JsonProperty("username") String username,
                        @JsonProperty("connectionType") OracleRmanConnectionType connectionType,
                        @JsonProperty("connectionName") String connectionName,
                        @JsonProperty("oracleHome") String oracleHome,
                        @JsonProperty("outputPath") String outputPath,
                        @JsonProperty("port") OptionalInt port) {
            this.username = username;
            this.connectionType = connectionType;
            this.connectionName = connectionName;
            this.oracleHome = oracleHome;
            this.outputPath = outputPath;
            // A null port becomes OptionalInt.empty, so getPort never returns null; the other five
            // fields are stored as given.
            this.port = port != null ? port : OptionalInt.empty();
        }

        public String getUsername() {
            return username;
        }

        public OracleRmanConnectionType getConnectionType() {
            return connectionType;
        }

        public String getConnectionName() {
            return connectionName;
        }

        public String getOracleHome() {
            return oracleHome;
        }

        public String getOutputPath() {
            return outputPath;
        }

        public OptionalInt getPort() {
            return port;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Database that = (Database) o;
            // Port is compared through OptionalInt.equals, so an empty port differs from any
            // present one, including a port of 0.
            return Objects.equals(username, that.username) &&
                    Objects.equals(connectionType, that.connectionType) &&
                    Objects.equals(connectionName, that.connectionName) &&
                    Objects.equals(oracleHome, that.oracleHome) &&
                    Objects.equals(outputPath, that.outputPath) &&
                    Objects.equals(port, that.port);
        }

        @Override
        public int hashCode() {
            return Objects.hash(username, connectionType, connectionName, oracleHome, outputPath, port);
        }
    }
}
