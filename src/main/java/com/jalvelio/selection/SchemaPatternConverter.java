package com.jalvelio.selection;

import com.jalvelio.selection.schema.InvertedPattern;
import com.jalvelio.selection.schema.PatternVisitor;
import com.jalvelio.selection.schema.RegexPattern;
import com.google.common.base.Preconditions;

/**
 * Converts a transfer pattern into a {@link Pattern}: call accept on the transfer pattern, then
 * getPattern. Only wildcard patterns exist in the selection model.
 */
public class SchemaPatternConverter implements PatternVisitor {
    private Pattern result;

    @Override
    public void visit(InvertedPattern pattern) {
        throw new IllegalArgumentException("Inverted patterns are not supported in selections");
    }

    @Override
    public void visit(com.jalvelio.selection.schema.WildcardPattern pattern) {
        result = new WildcardPattern(pattern.getPattern().toArray(new String[0]), pattern.isCaseSensitive());
    }

    @Override
    public void visit(RegexPattern pattern) {
        throw new IllegalArgumentException("Regular expression patterns are not supported in selections");
    }

    public Pattern getPattern() {
        Preconditions.checkState(result != null, "no pattern converted");
        Pattern pattern = result;
        result = null;
        return pattern;
    }
}
