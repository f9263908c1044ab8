package com.jalvelio.util.invoke.constructs;

/**
 * Maps a value of type F to a value of type T.
 */
public interface Transform<F, T> {
    T transform(F obj);
}
