package com.jalvelio.selection;

/**
 * How a selection model decides on one entry, and which layer decides.
 */
public abstract class SelectionState {
    private final Authority authority;
    private final InclusionResult included;

    SelectionState(Authority authority, InclusionResult included) {
        this.authority = authority;
        this.included = included;
    }

    public Authority getAuthority() {
        return authority;
    }

    public InclusionResult isIncluded() {
        return included;
    }
}
