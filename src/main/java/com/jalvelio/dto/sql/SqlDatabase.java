/*
 * Names one SQL database and an optional error from the fixed Error list, as an immutable value
 * that Jackson builds; SqlInstance holds a list of these.
 */
package com.jalvelio.dto.sql;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

public class SqlDatabase {
    private final String name;
    private final Optional<Error> error;

    @JsonCreator
    public SqlDatabase(@JsonProperty("name") String name,
                       @JsonProperty("error") Optional<Error> error) {
        this.name = name;
        // A null error becomes Optional.empty(), which equals compares by content, so two
        // databases with the same name and no error are equal.
        this.error = error != null ? error : Optional.empty();
    }

    public String getName() {
        return name;
    }

    public Optional<Error> getError() {
        return error;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SqlDatabase that = (SqlDatabase) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, error);
    }

    @Override
    public String toString() {
        return "SqlDatabase{" +
                "name=" + name +
                ", error=" + error +
                '}';
    }

    /**
     * Its own set of four database errors, separate from the Error enums of SqlInstance and
     * SqlServer even where a constant shares the name OFFLINE.
     */
    public enum Error {
        OFFLINE, BACKUP_FAILED, MASTER_NOT_RESTORABLE, SERVER_NAME_CHANGED
    }
}
