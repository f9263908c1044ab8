/*
 * Turns a selection pattern into its transfer form by double dispatch; result holds the converted
 * value between the pattern's accept call and getPattern.
 */
package com.jalvelio.selection;

import com.google.common.base.Preconditions;

/**
 * Converts a {@link Pattern} into its transfer form: call accept on the pattern, then getPattern.
 */
public class PatternConverter {
    private com.jalvelio.selection.schema.Pattern result;

    void visit(WildcardPattern pattern) {
        com.jalvelio.selection.schema.WildcardPattern schemaPattern = new com.jalvelio.selection.schema.WildcardPattern();
        schemaPattern.setCaseSensitive(pattern.isCaseSensitive());
        // Copies the wildcard strings into the transfer pattern's list.
        schemaPattern.getPattern().addAll(pattern.getPatterns());
        result = schemaPattern;
    }

    public com.jalvelio.selection.schema.Pattern getPattern() {
        // Called before any accept, or twice after one, this throws IllegalStateException.
        Preconditions.checkState(result != null, "no pattern converted");
        com.jalvelio.selection.schema.Pattern pattern = result;
        // Clearing the result lets the same converter serve the next pattern.
        result = null;
        return pattern;
    }
}
