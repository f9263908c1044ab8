/*
 * Represents one file entry in the tree: a name, a link flag, optional size and timestamps, a
 * change state and an error. It is built once through the constructor, which Jackson also uses,
 * and it hands itself to visitors through accept.
 */
package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.OptionalLong;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class LeafItem implements Leaf {
    /**
     * Overrides the class-level NON_EMPTY rule, so an empty-string name is still written; only a
     * null name would be dropped.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(required = true)
    private final String name;
    @JsonProperty(required = true)
    private final boolean link;
    @JsonProperty()
    private final OptionalLong size;
    @JsonProperty()
    private final OptionalLong lastModified;
    @JsonProperty()
    private final OptionalLong lastAccessed;
    @JsonProperty()
    private final State state;
    @JsonProperty()
    private final Error error;

    /**
     * Only name is required. An absent link key arrives as the primitive default, false.
     */
    @JsonCreator
    public LeafItem(@JsonProperty(value = "name", required = true) String name,
                    @JsonProperty("link") boolean link,
                    @JsonProperty("size") OptionalLong size,
                    @JsonProperty("lastModified") OptionalLong lastModified,
                    @JsonProperty("lastAccessed") OptionalLong lastAccessed,
                    @JsonProperty("state") State state,
                    @JsonProperty("error") Error error) {
        // A null name throws NullPointerException before any field is assigned. This also applies
        // to direct Java calls, which skip Jackson's required check.
        Preconditions.checkNotNull(name);
        this.name = name;
        this.link = link;
        // The optional values, state and error are stored exactly as passed. Unlike name, none of
        // them is checked or replaced.
        this.size = size;
        this.lastModified = lastModified;
        this.lastAccessed = lastAccessed;
        this.state = state;
        this.error = error;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isLink() {
        return link;
    }

    public OptionalLong getSize() {
        return size;
    }

    public OptionalLong getLastModified() {
        return lastModified;
    }

    public OptionalLong getLastAccessed() {
        return lastAccessed;
    }

    public State getState() {
        return state;
    }

    public Error getError() {
        return error;
    }

    @Override
    public void accept(LeafVisitor visitor) {
        // The static type of this here is LeafItem, so the compiler picks the LeafItem overload of
        // visit. Each implementation repeats this line for the same reason.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // The size and timestamp values always appear, while state and error are added only when
        // they are non-null.
        return "LeafItem{" +
                "name='" + name + '\'' +
                ", link=" + link +
                ", size=" + size +
                ", lastModified=" + lastModified +
                ", lastAccessed=" + lastAccessed +
                (state != null ? ", state=" + state : "") +
                (error != null ? ", error=" + error : "") +
                '}';
    }
}
