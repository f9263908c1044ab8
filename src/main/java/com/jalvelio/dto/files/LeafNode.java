/*
 * Represents a directory-like node in the file tree, with an optional numeric id, a required name,
 * a link flag, optional timestamps and an error. Unlike LeafItem, it carries no size or change
 * state.
 */
package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.OptionalInt;
import java.util.OptionalLong;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class LeafNode implements Leaf {
    /**
     * Declared as an int-sized optional, unlike the long-sized timestamps, and stored as passed.
     */
    @JsonProperty()
    private final OptionalInt id;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(required = true)
    private final String name;
    @JsonProperty(required = true)
    private final boolean link;
    @JsonProperty()
    private final OptionalLong lastModified;
    @JsonProperty()
    private final OptionalLong lastAccessed;
    @JsonProperty()
    private final Error error;

    @JsonCreator
    public LeafNode(@JsonProperty("id") OptionalInt id,
                    @JsonProperty(value = "name", required = true) String name,
                    @JsonProperty("link") boolean link,
                    @JsonProperty("lastModified") OptionalLong lastModified,
                    @JsonProperty("lastAccessed") OptionalLong lastAccessed,
                    @JsonProperty("error") Error error) {
        // The null check runs before any assignment, so no LeafNode is ever created without a
        // name.
        Preconditions.checkNotNull(name);
        this.id = id;
        this.name = name;
        this.link = link;
        this.lastModified = lastModified;
        this.lastAccessed = lastAccessed;
        this.error = error;
    }

    public OptionalInt getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isLink() {
        return link;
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
        // Selects the LeafNode overload of visit.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // The id and timestamps always appear. For example, an id of 3 prints as OptionalInt[3]
        // and an empty id prints as OptionalInt.empty. The error is added only when it is
        // non-null.
        return "LeafNode{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", link=" + link +
                ", lastModified=" + lastModified +
                ", lastAccessed=" + lastAccessed +
                (error != null ? ", error=" + error : "") +
                '}';
    }
}
