/*
 * Carries a regular expression as text together with a case-sensitivity flag that defaults to
 * false; accept passes the pattern to PatternVisitor's regex method.
 */
package com.jalvelio.selection.schema;

public class RegexPattern extends Pattern {
    private boolean caseSensitive;
    private String pattern;

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public void accept(PatternVisitor visitor) {
        visitor.visit(this);
    }
}
