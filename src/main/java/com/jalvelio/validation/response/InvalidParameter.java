/*
 * Holds one immutable entry of an error response's invalidParams list, a parameter name with the
 * reason it failed. It is created by Jackson through the annotated constructor or directly by
 * code, and compares by value over both fields.
 */
package com.jalvelio.validation.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A request parameter that failed validation, and why.
 */
public class InvalidParameter {
    private final String name;
    private final String reason;

    @JsonCreator
    public InvalidParameter(@JsonProperty("name") String name,
                            @JsonProperty("reason") String reason) {
        this.name = name;
        this.reason = reason;
    }

    public String getName() {
        return name;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InvalidParameter that = (InvalidParameter) o;
        // Either field may be null; Objects.equals and Objects.hash both treat null consistently,
        // so equal entries always hash alike.
        return Objects.equals(name, that.name) &&
                Objects.equals(reason, that.reason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, reason);
    }

    @Override
    public String toString() {
        return "InvalidParameter{" +
                "name=" + name +
                ", reason=" + reason +
                '}';
    }
}
