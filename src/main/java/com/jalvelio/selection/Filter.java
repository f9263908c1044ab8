package com.jalvelio.selection;

import java.util.OptionalLong;

/**
 * A rule that selects entries by a property rather than by path. The rule id links it to a
 * registered filter, where there is one.
 */
public abstract class Filter {
    private final OptionalLong ruleId;

    protected Filter(OptionalLong ruleId) {
        this.ruleId = ruleId == null ? OptionalLong.empty() : ruleId;
    }

    public OptionalLong getRuleId() {
        return ruleId;
    }

    public abstract boolean isRecursive();

    public abstract void accept(FilterVisitor visitor);
}
