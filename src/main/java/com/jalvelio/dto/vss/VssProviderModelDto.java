/*
 * Immutable value for one VSS provider, holding an id and a name. Jackson builds it from the JSON
 * properties id and name through the annotated constructor.
 */
package com.jalvelio.dto.vss;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A VSS provider installed on the host.
 */
public class VssProviderModelDto {
    private final String id;
    private final String name;

    @JsonCreator
    public VssProviderModelDto(@JsonProperty("id") String id,
                               @JsonProperty("name") String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        VssProviderModelDto that = (VssProviderModelDto) o;
        // Equal only when both id and name match. Objects.equals treats two nulls as equal, so a
        // null id or name is allowed.
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "VssProviderModelDto{" +
                "id=" + id +
                ", name=" + name +
                '}';
    }
}
