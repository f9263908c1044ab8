package com.jalvelio.selection.schema;

/**
 * One method per pattern subclass, each reached through Pattern.accept.
 */
public interface PatternVisitor {
    void visit(InvertedPattern pattern);

    void visit(WildcardPattern pattern);

    void visit(RegexPattern pattern);
}
