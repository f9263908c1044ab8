package com.jalvelio.util.invoke.constructs;

/**
 * An action on one value.
 */
public interface Operation<T> {
    void perform(T obj);
}
