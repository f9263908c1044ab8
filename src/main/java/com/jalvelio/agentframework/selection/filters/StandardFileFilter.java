package com.jalvelio.agentframework.selection.filters;

import com.jalvelio.util.os.OperatingSystem;

/**
 * Rules for the wildcard expressions of the standard file filters.
 */
public final class StandardFileFilter {
    private StandardFileFilter() {
    }

    /**
     * True when the expression has no character that a file name may not hold; the wildcards
     * '*' and '?' are allowed.
     */
    public static boolean isValid(String expression) {
        if (expression == null) {
            return false;
        }
        for (char c : OperatingSystem.ILLEGAL_WINDOWS_FILENAME_WILDCARD_CHARS) {
            if (expression.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}
