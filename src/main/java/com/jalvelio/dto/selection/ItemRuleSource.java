/*
 * Wraps a single source string as an immutable value that Jackson builds through the annotated
 * constructor, with equals, hashCode and toString based on that string alone.
 */
package com.jalvelio.dto.selection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class ItemRuleSource {
    private final String source;

    @JsonCreator
    public ItemRuleSource(@JsonProperty("source") String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ItemRuleSource that = (ItemRuleSource) o;
        // Objects.equals lets two instances with a null source compare equal.
        return Objects.equals(source, that.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source);
    }

    @Override
    public String toString() {
        return "ItemRuleSource{" +
                "source=" + source +
                '}';
    }
}
