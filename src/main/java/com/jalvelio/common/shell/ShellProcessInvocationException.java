package com.jalvelio.common.shell;

/**
 * A process could not be started.
 */
public class ShellProcessInvocationException extends Exception {

    public ShellProcessInvocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
