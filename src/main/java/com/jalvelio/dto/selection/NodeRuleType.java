/*
 * Wraps the rule text of a node selection as an immutable value that Jackson reads through the
 * annotated constructor; there is no equals, so instances compare by identity.
 */
package com.jalvelio.dto.selection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The rule of a node selection as text: "inclusion" or "exclusion".
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class NodeRuleType {

    /**
     * Marked required here, while the class-level NON_EMPTY setting leaves a null or empty rule
     * out of written JSON.
     */
    @JsonProperty(required = true)
    private final String rule;

    @JsonCreator
    public NodeRuleType(@JsonProperty("rule") String rule) {
        this.rule = rule;
    }

    public String getRule() {
        return rule;
    }

    @Override
    public String toString() {
        return "NodeRuleType{" +
                "rule='" + rule + '\'' +
                '}';
    }
}
