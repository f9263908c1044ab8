/*
 * Matches items by the name of their last path element against a pattern, as an item filter that
 * carries an optional rule id and a recursion flag. Instances never change: ruleId returns a new
 * copy with the same pattern and recursion. Equality and hash cover rule id, pattern and
 * recursion, so the same pattern under two rule ids compares unequal.
 */
package com.jalvelio.selection;

import java.util.Objects;
import java.util.OptionalLong;

public final class ItemNameFilter extends ItemFilter {
    private final Pattern pattern;

    public ItemNameFilter(Pattern pattern) {
        // Defaults to a recursive filter with no rule id.
        this(pattern, true);
    }

    public ItemNameFilter(Pattern pattern, boolean recursive) {
        this(OptionalLong.empty(), pattern, recursive);
    }

    public ItemNameFilter(OptionalLong ruleId, Pattern pattern, boolean recursive) {
        super(ruleId, recursive);
        this.pattern = Objects.requireNonNull(pattern, "pattern");
    }

    public Pattern getPattern() {
        return pattern;
    }

    @Override
    public boolean match(SelectionItem item) {
        // Only the last path element is tested, so a filter for "*.tmp" matches such a file at any
        // depth it reaches.
        return pattern.isMatch(item.getName());
    }

    @Override
    public ItemNameFilter ruleId(long ruleId) {
        return new ItemNameFilter(OptionalLong.of(ruleId), pattern, isRecursive());
    }

    @Override
    public void accept(FilterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemNameFilter)) {
            return false;
        }
        ItemNameFilter other = (ItemNameFilter) o;
        return isRecursive() == other.isRecursive() && getRuleId().equals(other.getRuleId()) && pattern.equals(other.pattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRuleId(), pattern, isRecursive());
    }

    @Override
    public String toString() {
        return "ItemNameFilter{" + pattern + ", recursive=" + isRecursive() + ", ruleId=" + getRuleId() + '}';
    }
}
