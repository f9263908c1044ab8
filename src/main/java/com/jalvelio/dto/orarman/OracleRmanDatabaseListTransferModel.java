/*
 * Carries a list of OracleRmanDatabase descriptions as one JSON object under databases. Equality,
 * hash and toString pass straight through to that list, so list order matters for equality.
 */
package com.jalvelio.dto.orarman;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class OracleRmanDatabaseListTransferModel {
    private final List<OracleRmanDatabase> databases;

    @JsonCreator
    public OracleRmanDatabaseListTransferModel(@JsonProperty("databases") List<OracleRmanDatabase> databases) {
        // The list is held as passed, so changes made to it elsewhere show through getDatabases,
        // and a null argument stays null.
        this.databases = databases;
    }

    public List<OracleRmanDatabase> getDatabases() {
        return databases;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OracleRmanDatabaseListTransferModel that = (OracleRmanDatabaseListTransferModel) o;
        return Objects.equals(databases, that.databases);
    }

    @Override
    public int hashCode() {
        return Objects.hash(databases);
    }

    @Override
    public String toString() {
        return "OracleRmanDatabaseListTransferModel{" +
                "databases=" + databases +
                '}';
    }
}
