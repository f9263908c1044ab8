/*
 * Jackson chooses the pattern subclass from the type property, one of wildcard, regex or inverted;
 * accept hands each pattern to the matching PatternVisitor method so callers can act on the
 * concrete kind.
 */
package com.jalvelio.selection.schema;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The transfer form of a name pattern.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = WildcardPattern.class, name = "wildcard"),
        @JsonSubTypes.Type(value = RegexPattern.class, name = "regex"),
        @JsonSubTypes.Type(value = InvertedPattern.class, name = "inverted")
})
public abstract class Pattern {
    public abstract void accept(PatternVisitor visitor);
}
