package com.jalvelio.util.invoke.constructs.ex;

/**
 * Maps a value of type F to one of type T, given a context of type C; may throw.
 */
public interface ContextAwareTransform<F, C, T> {
    T transform(F item, C context) throws Exception;
}
