package com.jalvelio.util.exceptions;

/**
 * A required argument was null.
 */
public class ArgumentNullException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * @param argumentName the name of the null argument
     */
    public ArgumentNullException(String argumentName) {
        super("Argument '" + argumentName + "' must not be null");
    }
}
