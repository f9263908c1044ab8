/*
 * Holds two values, either may be null, compared by value.
 */
package com.jalvelio.util.invoke.constructs;

import java.util.Objects;

/**
 * Two values, e.g. a map entry's key and value.
 */
public final class Pair<L, R> {
    private final L left;
    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals lets null sides compare equal to null; type arguments are not checked.
        return o instanceof Pair && Objects.equals(left, ((Pair<?, ?>) o).left)
                && Objects.equals(right, ((Pair<?, ?>) o).right);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal pairs hash equally.
        return Objects.hash(left, right);
    }
}
