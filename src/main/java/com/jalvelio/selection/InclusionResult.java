package com.jalvelio.selection;

/**
 * Whether an entry is selected. Maybe means a node is not selected itself but holds selected
 * entries below it.
 */
public enum InclusionResult {
    No,
    Maybe,
    Yes;

    public static InclusionResult max(InclusionResult a, InclusionResult b) {
        return a.compareTo(b) >= 0 ? a : b;
    }
}
