/*
 * Defines the JSON form of a filter: Jackson picks the subclass from the type property, and the
 * shared fields are an optional rule id, a name and a recursive flag that defaults to false.
 * accept dispatches to the visitor method for the concrete subclass.
 */
package com.jalvelio.selection.schema;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.OptionalLong;

/**
 * The transfer form of a filter: a named rule that selects items by name or time.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = NameFilterTemplate.class, name = "name"),
        @JsonSubTypes.Type(value = TimeFilterTemplate.class, name = "time")
})
public abstract class FilterTemplate {
    // Jackson reads and writes this nullable field directly while the OptionalLong accessors are
    // ignored; null stands for no rule id.
    @JsonProperty("ruleId")
    private Long ruleId;
    private String name;
    private boolean recursive;

    @JsonIgnore
    public OptionalLong getRuleId() {
        return ruleId == null ? OptionalLong.empty() : OptionalLong.of(ruleId);
    }

    @JsonIgnore
    public void setRuleId(OptionalLong ruleId) {
        this.ruleId = ruleId.isPresent() ? ruleId.getAsLong() : null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public abstract void accept(FilterTemplateVisitor visitor);
}
