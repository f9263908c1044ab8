/*
 * Item filter on modification time, built like the name filter: immutable, with ruleId returning a
 * copy that keeps the cutoff and recursion.
 */
package com.jalvelio.selection;

import java.util.Objects;
import java.util.OptionalLong;

/**
 * Matches items last modified before the given time (milliseconds since the epoch).
 */
public final class ItemTimeFilter extends ItemFilter {
    private final long lastModified;

    public ItemTimeFilter(long lastModified) {
        // Recursive by default, with no rule id.
        this(OptionalLong.empty(), lastModified, true);
    }

    public ItemTimeFilter(OptionalLong ruleId, long lastModified, boolean recursive) {
        super(ruleId, recursive);
        this.lastModified = lastModified;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean match(SelectionItem item) {
        // Strictly less than: with cutoff 1000, an item at 999 matches and one at exactly 1000
        // does not.
        return item.getLastModified() < lastModified;
    }

    @Override
    public ItemTimeFilter ruleId(long ruleId) {
        return new ItemTimeFilter(OptionalLong.of(ruleId), lastModified, isRecursive());
    }

    @Override
    public void accept(FilterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemTimeFilter)) {
            return false;
        }
        ItemTimeFilter other = (ItemTimeFilter) o;
        // Equality covers cutoff, recursion and rule id, so the same cutoff under two rule ids
        // compares unequal.
        return lastModified == other.lastModified && isRecursive() == other.isRecursive() && getRuleId().equals(other.getRuleId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRuleId(), lastModified, isRecursive());
    }
}
