/*
 * Describes one Oracle RMAN database: the username, optional password, connection type and name,
 * and optional port, plus its Oracle home, output path, optional error state and tablespaces. The
 * Jackson creator replaces a null name, password, port or error with an empty Optional or
 * OptionalInt, while the plain strings, the connection type and the tablespace list are stored as
 * given. Equality and hashing use all ten fields, password included, whereas toString hides the
 * password's value.
 */
package com.jalvelio.dto.orarman;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

public class OracleRmanDatabase {
    private final Optional<String> name;
    private final String username;
    private final Optional<String> password;
    private final OracleRmanConnectionType connectionType;
    private final String connectionName;
    private final String oracleHome;
    private final String outputPath;
    /**
     * An absent port is OptionalInt.empty rather than a zero or other placeholder number.
     */
    private final OptionalInt port;
    private final Optional<Error> error;
    /**
     * Kept without a copy or null check, so getTableSpaces returns null when null was passed.
     */
    private final List<OracleRmanTableSpace> tableSpaces;

    @JsonCreator
    public OracleRmanDatabase(@JsonProperty("name") Optional<String> name,
                              @JsonProperty("username") String username,
                              @JsonProperty("password") Optional<String> password,
                              @JsonProperty("connectionType") OracleRmanConnectionType connectionType,
                              @JsonProperty("connectionName") String connectionName,
                              @JsonProperty("oracleHome") String oracleHome,
                              @JsonProperty("outputPath") String outputPath,
                              @JsonProperty("port") OptionalInt port,
                              @JsonProperty("error") Optional<Error> error,
                              @JsonProperty("tableSpaces") List<OracleRmanTableSpace> tableSpaces) {
        // These four defaults mean getName, getPassword, getPort and getError never return null.
        this.name = name != null ? name : Optional.empty();
        this.username = username;
        this.password = password != null ? password : Optional.empty();
        this.connectionType = connectionType;
        this.connectionName = connectionName;
        this.oracleHome = oracleHome;
        this.outputPath = outputPath;
        this.port = port != null ? port : OptionalInt.empty();
        this.error = error != null ? error : Optional.empty();
        this.tableSpaces = tableSpaces;
    }

    public Optional<String> getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public Optional<String> getPassword() {
        return password;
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

    public Optional<Error> getError() {
        return error;
    }

    public List<OracleRmanTableSpace> getTableSpaces() {
        return tableSpaces;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OracleRmanDatabase that = (OracleRmanDatabase) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(username, that.username) &&
                Objects.equals(password, that.password) &&
                Objects.equals(connectionType, that.connectionType) &&
                Objects.equals(connectionName, that.connectionName) &&
                Objects.equals(oracleHome, that.oracleHome) &&
                Objects.equals(outputPath, that.outputPath) &&
                Objects.equals(port, that.port) &&
                Objects.equals(error, that.error) &&
                Objects.equals(tableSpaces, that.tableSpaces);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, username, password, connectionType, connectionName, oracleHome, outputPath, port, error, tableSpaces);
    }

    @Override
    public String toString() {
        return "OracleRmanDatabase{" +
                "name=" + name +
                ", username=" + username +
                ", password=" + password.map(p -> "****") +
                ", connectionType=" + connectionType +
                ", connectionName=" + connectionName +
                ", oracleHome=" + oracleHome +
                ", outputPath=" + outputPath +
                ", port=" + port +
                ", error=" + error +
                ", tableSpaces=" + tableSpaces +
                '}';
    }

    /**
     * OFFLINE is the only error state defined, so getError yields either empty or an Optional
     * holding OFFLINE.
     */
    public enum Error {
        OFFLINE
    }
}
