/*
 * Represents a mount point in the file tree, with a required name, optional timestamps and an
 * error. It follows the same construct-then-visit pattern as the other Leaf types.
 */
package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.OptionalLong;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class LeafMount implements Leaf {
    /**
     * As with the other Leaf types, an empty-string name is kept in the output while a null one is
     * dropped.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(required = true)
    private final String name;
    @JsonProperty()
    private final OptionalLong lastModified;
    @JsonProperty()
    private final OptionalLong lastAccessed;
    @JsonProperty()
    private final Error error;

    @JsonCreator
    public LeafMount(@JsonProperty(value = "name", required = true) String name,
                     @JsonProperty("lastModified") OptionalLong lastModified,
                     @JsonProperty("lastAccessed") OptionalLong lastAccessed,
                     @JsonProperty("error") Error error) {
        // Only name is checked. The timestamps and the error are stored as passed.
        Preconditions.checkNotNull(name);
        this.name = name;
        this.lastModified = lastModified;
        this.lastAccessed = lastAccessed;
        this.error = error;
    }

    @Override
    public String getName() {
        return name;
    }

    public OptionalLong getLastModified() {
        return lastModified;
    }

    public OptionalLong getLastAccessed() {
        return lastAccessed;
    }

    public Error getError() {
        return error;
    }

    @Override
    public void accept(LeafVisitor visitor) {
        // Selects the LeafMount overload of visit.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // The timestamps always appear, and the error appears only when it is non-null.
        return "LeafMount{" +
                "name='" + name + '\'' +
                ", lastModified=" + lastModified +
                ", lastAccessed=" + lastAccessed +
                (error != null ? ", error=" + error : "") +
                '}';
    }
}
