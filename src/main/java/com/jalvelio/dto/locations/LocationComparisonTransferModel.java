/*
 * Wraps a list of path strings for JSON transfer under "paths". Two models are equal when their
 * lists hold equal strings in the same order.
 */
package com.jalvelio.dto.locations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class LocationComparisonTransferModel {
    private final List<String> paths;

    @JsonCreator
    public LocationComparisonTransferModel(@JsonProperty("paths") List<String> paths) {
        // Kept by reference and may be null. Order matters, so the same paths in a different order
        // make the models unequal.
        this.paths = paths;
    }

    public List<String> getPaths() {
        return paths;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationComparisonTransferModel that = (LocationComparisonTransferModel) o;
        return Objects.equals(paths, that.paths);
    }

    @Override
    public int hashCode() {
        return Objects.hash(paths);
    }

    @Override
    public String toString() {
        return "LocationComparisonTransferModel{" +
                "paths=" + paths +
                '}';
    }
}
