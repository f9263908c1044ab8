/*
 * Holds one immutable entry of an error response's properties list: a field name, its FieldUnit
 * and a message. Jackson reads it through the annotated constructor and writes it through the
 * getters. Equality and hashing cover all three fields, so entries compare by value.
 */
package com.jalvelio.validation.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A field of an unreadable request body, and what was wrong with it.
 */
public class FieldProperty {
    private final String name;
    private final FieldUnit unit;
    private final String message;

    @JsonCreator
    public FieldProperty(@JsonProperty("name") String name,
                         @JsonProperty("unit") FieldUnit unit,
                         @JsonProperty("message") String message) {
        this.name = name;
        this.unit = unit;
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public FieldUnit getUnit() {
        return unit;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes instead of using instanceof keeps equals symmetric if a subclass
        // is ever compared.
        if (o == null || getClass() != o.getClass()) return false;
        FieldProperty that = (FieldProperty) o;
        // Objects.equals accepts null on either side, so any field may be null; two entries whose
        // fields are all null are equal.
        return Objects.equals(name, that.name) &&
                Objects.equals(unit, that.unit) &&
                Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, unit, message);
    }

    @Override
    public String toString() {
        return "FieldProperty{" +
                "name=" + name +
                ", unit=" + unit +
                ", message=" + message +
                '}';
    }
}
