/*
 * Forms the top of a server, instance and database tree: a server name, an optional server error
 * and its instances, as an immutable value that Jackson builds through the annotated
 * three-argument constructor. Equality and hashing go down through every instance and database, so
 * two trees are equal only when all their names, errors and list orders match.
 */
package com.jalvelio.dto.sql;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class SqlServer {
    private final String name;
    private final Optional<Error> error;
    private final List<SqlInstance> instances;

    @JsonCreator
    public SqlServer(@JsonProperty("name") String name,
                     @JsonProperty("error") Optional<Error> error,
                     @JsonProperty("instances") List<SqlInstance> instances) {
        this.name = name;
        this.error = error != null ? error : Optional.empty();
        // Kept as passed, so a null list stays null, and the list is not copied.
        this.instances = instances;
    }

    public String getName() {
        return name;
    }

    public Optional<Error> getError() {
        return error;
    }

    public List<SqlInstance> getInstances() {
        return instances;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SqlServer that = (SqlServer) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(error, that.error) &&
                Objects.equals(instances, that.instances);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, error, instances);
    }

    @Override
    public String toString() {
        return "SqlServer{" +
                "name=" + name +
                ", error=" + error +
                ", instances=" + instances +
                '}';
    }

    public enum Error {
        OFFLINE
    }

    public SqlServer(String name, List<SqlInstance> instances) {
        this(name, Optional.empty(), instances);
    }
}
