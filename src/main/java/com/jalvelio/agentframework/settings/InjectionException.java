package com.jalvelio.agentframework.settings;

/**
 * Settings could not be injected into an object.
 */
public class InjectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public InjectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
