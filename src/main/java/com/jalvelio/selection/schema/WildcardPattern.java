/*
 * A pattern made of a list of wildcard strings plus a case-sensitivity flag; accept hands the
 * pattern to the visitor's overload for this type, so visitors can tell pattern kinds apart.
 */
package com.jalvelio.selection.schema;

import com.google.common.collect.Lists;

import java.util.List;

public class WildcardPattern extends Pattern {
    private boolean caseSensitive;
    /**
     * Starts as an empty list rather than null, so callers can add to it straight away.
     */
    private List<String> pattern = Lists.newArrayList();

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public List<String> getPattern() {
        return pattern;
    }

    public void setPattern(List<String> pattern) {
        this.pattern = pattern;
    }

    @Override
    public void accept(PatternVisitor visitor) {
        visitor.visit(this);
    }
}
