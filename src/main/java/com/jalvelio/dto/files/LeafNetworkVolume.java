/*
 * Represents a network volume entry that carries only a required name and an optional error.
 */
package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class LeafNetworkVolume implements Leaf {

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(required = true)
    private final String name;
    @JsonProperty()
    private final Error error;

    @JsonCreator
    public LeafNetworkVolume(@JsonProperty(value = "name", required = true) String name,
                             @JsonProperty("error") Error error) {
        // A null name throws NullPointerException; a null error is accepted.
        Preconditions.checkNotNull(name);
        this.name = name;
        this.error = error;
    }

    @Override
    public String getName() {
        return name;
    }

    public Error getError() {
        return error;
    }

    @Override
    public void accept(LeafVisitor visitor) {
        // Selects the LeafNetworkVolume overload of visit.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "LeafNetworkVolume{" +
                "name='" + name + '\'' +
                (error != null ? ", error=" + error : "") +
                '}';
    }
}
