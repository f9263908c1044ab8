/*
 * Gives one shared transform that hands back its argument unchanged.
 */
package com.jalvelio.util.invoke.constructs;

/**
 * The transform that returns its argument.
 */
public final class IdentityTransform<T> implements Transform<T, T> {
    private static final IdentityTransform<?> INSTANCE = new IdentityTransform<>();

    private IdentityTransform() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Transform<T, T> identity() {
        // The unchecked cast holds for every T because transform never changes its argument's
        // type.
        return (Transform<T, T>) INSTANCE;
    }

    @Override
    public T transform(T obj) {
        return obj;
    }
}
