package com.jalvelio.selection.schema;

/**
 * Matches the names the wrapped pattern does not match.
 */
public class InvertedPattern extends Pattern {
    private Pattern pattern;

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public void accept(PatternVisitor visitor) {
        visitor.visit(this);
    }
}
