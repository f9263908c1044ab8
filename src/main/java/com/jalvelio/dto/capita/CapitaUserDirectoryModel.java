/*
 * Stores the user's choice for one directory and has no builder, so a new choice means a new
 * instance.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

/**
 * The user choice for one directory: whether it is backed up and, if not the discovered one, its path.
 */
public class CapitaUserDirectoryModel {
    private final boolean selected;
    private final Optional<String> path;

    @JsonCreator
    public CapitaUserDirectoryModel(@JsonProperty("selected") boolean selected,
                                    @JsonProperty("path") Optional<String> path) {
        this.selected = selected;
        // A null argument becomes Optional.empty(), so getPath never returns null and equals
        // treats a missing path and an explicit empty Optional the same.
        this.path = path != null ? path : Optional.empty();
    }

    public boolean isSelected() {
        return selected;
    }

    public Optional<String> getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CapitaUserDirectoryModel that = (CapitaUserDirectoryModel) o;
        // Boxing selected for Objects.equals compares it as == would. path is compared through
        // Optional.equals, so two empty paths are equal.
        return Objects.equals(selected, that.selected) &&
                Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(selected, path);
    }

    @Override
    public String toString() {
        return "CapitaUserDirectoryModel{" +
                "selected=" + selected +
                ", path=" + path +
                '}';
    }
}
