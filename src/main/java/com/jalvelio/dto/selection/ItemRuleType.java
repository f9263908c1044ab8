/*
 * Wraps a single rule string, marked required in JSON, and is deserialized through the annotated
 * constructor.
 */
package com.jalvelio.dto.selection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The type of item rule to use
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ItemRuleType {

    @JsonProperty(required = true)
    private final String rule;

    @JsonCreator
    public ItemRuleType(@JsonProperty("rule") String rule) {
        this.rule = rule;
    }

    public String getRule() {
        return rule;
    }

    /**
     * equals and hashCode are not overridden, so two instances with the same rule are distinct
     * objects that compare unequal.
     */
    @Override
    public String toString() {
        return "ItemRuleType{" +
                "rule='" + rule + '\'' +
                '}';
    }
}
