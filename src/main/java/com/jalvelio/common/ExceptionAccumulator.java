package com.jalvelio.common;

/**
 * Collects the exceptions of a series of steps that should all be tried; closing throws the
 * first, with the later ones suppressed in it.
 */
public class ExceptionAccumulator<E extends Exception> implements AutoCloseable {

    private E first;

    public void accumulate(E exception) {
        if (first == null) {
            first = exception;
        } else {
            first.addSuppressed(exception);
        }
    }

    @Override
    public void close() throws E {
        if (first != null) {
            throw first;
        }
    }
}
