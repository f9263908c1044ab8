/*
 * Immutable JSON tree leaf holding a required name and an optional error. The constructor rejects
 * a null name, and accept passes this instance to the visitor's LeafSpecialVolume overload.
 */
package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

/**
 * The class-level NON_EMPTY drops a null error from output, while the field-level NON_NULL on name
 * overrides it, so an empty name is still written.
 */
@JsonInclude(NON_EMPTY)
public class LeafSpecialVolume implements Leaf {

    @JsonProperty(required = true)
    @JsonInclude(NON_NULL)
    private final String name;

    @JsonProperty
    private final Leaf.Error error;

    @JsonCreator
    public LeafSpecialVolume(@JsonProperty(value = "name", required = true) String name, @JsonProperty("error") Error error) {
        // Throws NullPointerException before any field is set, so a built instance always has a
        // name.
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
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return  "LeafSpecialVolume{" +
                "name='" + name + '\'' +
                (error != null  ? ", error=" + error : "") +
                '}';
    }

}
