/*
 * Names one database the user selected, by id and name, as an immutable value that Jackson builds
 * through the annotated constructor. equals and hashCode use both fields, so a set of these keeps
 * two entries with the same id but different names. The nested Builder is reached through new
 * Builder() or new Builder(source), since the class has no static builder() method.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * A database the user chose.
 */
public class CapitaUserDatabaseModel {
    private final UUID id;
    private final String name;

    @JsonCreator
    public CapitaUserDatabaseModel(@JsonProperty("id") UUID id,
                                   @JsonProperty("name") String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CapitaUserDatabaseModel that = (CapitaUserDatabaseModel) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    public static class Builder {
        private UUID id;
        private String name;

        public Builder() {
        }

        /**
         * Copying from source and then calling name(...) yields a renamed database with the same
         * id.
         */
        public Builder(CapitaUserDatabaseModel source) {
            this.id = source.id;
            this.name = source.name;
        }

        public Builder id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public CapitaUserDatabaseModel build() {
            return new CapitaUserDatabaseModel(id, name);
        }
    }
}
