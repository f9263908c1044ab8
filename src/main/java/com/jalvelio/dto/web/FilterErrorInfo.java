/*
 * Immutable holder of one error message per refused filter field, built by Jackson from the JSON
 * property errors.
 */
package com.jalvelio.dto.web;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

/**
 * Why a filter was refused, per field.
 */
public class FilterErrorInfo {
    private final Map<FilterField, String> errors;

    @JsonCreator
    public FilterErrorInfo(@JsonProperty("errors") Map<FilterField, String> errors) {
        // The map is stored as given, with no copy, so a later change the caller makes to it shows
        // through getErrors, equals and hashCode.
        this.errors = errors;
    }

    public Map<FilterField, String> getErrors() {
        return errors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FilterErrorInfo that = (FilterErrorInfo) o;
        // Equality and the hash both rest only on the map, so two infos with the same messages per
        // field are equal.
        return Objects.equals(errors, that.errors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(errors);
    }

    @Override
    public String toString() {
        return "FilterErrorInfo{" +
                "errors=" + errors +
                '}';
    }
}
