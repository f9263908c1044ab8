/*
 * Leaf for an item deleted from the backup, built by Jackson from "name" and an optional "error".
 * Visitors handle it through accept. Because of the class-level NON_EMPTY rule, a null error is
 * left out of the output.
 */
package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An item that was deleted from the backup: only its name and, when there is one, its error.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class LeafItemDeleted implements Leaf {

    /**
     * This field-level NON_NULL overrides the class's NON_EMPTY for the name, so an empty-string
     * name is still written and only a null one is dropped.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(required = true)
    private final String name;
    private final Error error;

    @JsonCreator
    public LeafItemDeleted(@JsonProperty(value = "name", required = true) String name,
                           @JsonProperty("error") Error error) {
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
        // Double dispatch: the type of this, fixed at compile time, selects the visitor's
        // visit(LeafItemDeleted) overload.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "LeafItemDeleted{" +
                "name='" + name + '\'' +
                ", error=" + error +
                '}';
    }
}
