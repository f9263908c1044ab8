/*
 * Filter on folder nodes rather than items, testing the name of the node's last path element. It
 * is recursive by default, and equality and hash cover rule id, pattern and recursion.
 */
package com.jalvelio.selection;

import java.util.Objects;
import java.util.OptionalLong;

/**
 * Matches folders by name.
 */
public final class NodeNameFilter extends Filter {
    private final Pattern pattern;
    private final boolean recursive;

    public NodeNameFilter(Pattern pattern) {
        this(OptionalLong.empty(), pattern, true);
    }

    public NodeNameFilter(OptionalLong ruleId, Pattern pattern, boolean recursive) {
        super(ruleId);
        this.pattern = Objects.requireNonNull(pattern, "pattern");
        this.recursive = recursive;
    }

    public Pattern getPattern() {
        return pattern;
    }

    @Override
    public boolean isRecursive() {
        return recursive;
    }

    public boolean match(SelectionNode node) {
        // The empty path is rejected before getName is called, so the root never matches.
        return !node.getPath().isEmpty() && pattern.isMatch(node.getName());
    }

    @Override
    public void accept(FilterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NodeNameFilter)) {
            return false;
        }
        NodeNameFilter other = (NodeNameFilter) o;
        // Same pattern and flag under a different rule id compares unequal.
        return recursive == other.recursive && getRuleId().equals(other.getRuleId()) && pattern.equals(other.pattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRuleId(), pattern, recursive);
    }
}
