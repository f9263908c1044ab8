package com.jalvelio.common;

/**
 * A value that should be present was null, e.g. a path without a file name.
 */
public class PossibleNullPointerDereferenceException extends RuntimeException {

    public PossibleNullPointerDereferenceException(String name) {
        super(name + " is null");
    }
}
