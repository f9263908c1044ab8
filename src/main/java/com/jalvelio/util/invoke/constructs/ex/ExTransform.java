package com.jalvelio.util.invoke.constructs.ex;

/**
 * Maps a value of type F to one of type T; may throw.
 */
public interface ExTransform<F, T> {
    T transform(F input) throws Exception;
}
