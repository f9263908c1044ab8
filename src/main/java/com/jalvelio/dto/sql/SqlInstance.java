/*
 * Names one SQL instance with an optional instance error and the list of its databases, as an
 * immutable value that Jackson builds. It sits between SqlServer and SqlDatabase in the tree the
 * three classes form. equals, hashCode and toString recurse into the database list through each
 * SqlDatabase's own methods.
 */
package com.jalvelio.dto.sql;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class SqlInstance {
    private final String name;
    private final Optional<Error> error;
    private final List<SqlDatabase> databases;

    @JsonCreator
    public SqlInstance(@JsonProperty("name") String name,
                       @JsonProperty("error") Optional<Error> error,
                       @JsonProperty("databases") List<SqlDatabase> databases) {
        this.name = name;
        this.error = error != null ? error : Optional.empty();
        // Stored by reference with no null default, so a missing databases property leaves
        // getDatabases returning null.
        this.databases = databases;
    }

    public String getName() {
        return name;
    }

    public Optional<Error> getError() {
        return error;
    }

    public List<SqlDatabase> getDatabases() {
        return databases;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SqlInstance that = (SqlInstance) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(error, that.error) &&
                Objects.equals(databases, that.databases);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, error, databases);
    }

    @Override
    public String toString() {
        return "SqlInstance{" +
                "name=" + name +
                ", error=" + error +
                ", databases=" + databases +
                '}';
    }

    /**
     * OFFLINE here is a different type from SqlDatabase.Error.OFFLINE, so the two never compare
     * equal.
     */
    public enum Error {
        OFFLINE
    }
}
