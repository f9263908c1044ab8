package com.jalvelio.selection.schema;

/**
 * A filter on names; node marks a filter on folder names rather than item names.
 */
public class NameFilterTemplate extends FilterTemplate {
    private Pattern pattern;
    private boolean node;

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public boolean isNode() {
        return node;
    }

    public void setNode(boolean node) {
        this.node = node;
    }

    @Override
    public void accept(FilterTemplateVisitor visitor) {
        visitor.visit(this);
    }
}
