/*
 * Immutable, Jackson-bound description of a node selection. It holds a required Authority, an
 * optional NodeRuleType and five independent boolean flags: filter inclusion, filter exclusion,
 * child inclusion, child exclusion and global scope. The constructor stores everything as
 * received, and the getters return it unchanged. There is no equals or hashCode override, so
 * instances compare by identity.
 */
package com.jalvelio.dto.selection;

import com.jalvelio.dto.tasks.Authority;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class NodeSelection {

    @JsonProperty(required = true)
    private final Authority authority;
    /**
     * Unlike authority, this field is not marked required, so JSON input without ruleType leaves
     * it null.
     */
    private final NodeRuleType ruleType;
    /**
     * The five flags are primitives, so any flag missing from the input arrives as false. The
     * constructor does not check combinations, so filterInclusion and filterExclusion can both be
     * true.
     */
    private final boolean filterInclusion;
    private final boolean filterExclusion;
    private final boolean childInclusion;
    private final boolean childExclusion;
    private final boolean global;

    @JsonCreator
    public NodeSelection(@JsonProperty("authority") Authority authority, @JsonProperty("ruleType") NodeRuleType ruleType,
            @JsonProperty("filterInclusion") boolean filterInclusion,
            @JsonProperty("filterExclusion") boolean filterExclusion,
            @JsonProperty("childInclusion") boolean childInclusion,
            @JsonProperty("childExclusion") boolean childExclusion, @JsonProperty("global") boolean global) {
        this.authority = authority;
        this.ruleType = ruleType;
        this.filterInclusion = filterInclusion;
        this.filterExclusion = filterExclusion;
        this.childInclusion = childInclusion;
        this.childExclusion = childExclusion;
        this.global = global;
    }

    public Authority getAuthority() {
        return authority;
    }

    public NodeRuleType getRuleType() {
        return ruleType;
    }

    public boolean isFilterInclusion() {
        return filterInclusion;
    }

    public boolean isFilterExclusion() {
        return filterExclusion;
    }

    public boolean isChildInclusion() {
        return childInclusion;
    }

    public boolean isChildExclusion() {
        return childExclusion;
    }

    public boolean isGlobal() {
        return global;
    }

    @Override
    public String toString() {
        // Prints every flag, so a single log line shows the whole selection state.
        return "NodeSelection{" + "authority=" + authority + ", ruleType=" + ruleType + ", filterInclusion="
                + filterInclusion + ", filterExclusion=" + filterExclusion + ", childInclusion=" + childInclusion
                + ", childExclusion=" + childExclusion + ", global=" + global + '}';
    }
}
