/*
 * Unchecked, package-private exception for a failed edition check or a manifest that cannot load.
 */
package com.jalvelio.agentframework.core;

class IllegalClientTypeException extends RuntimeException {

    IllegalClientTypeException(String message) {
        super(message);
    }

    IllegalClientTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
