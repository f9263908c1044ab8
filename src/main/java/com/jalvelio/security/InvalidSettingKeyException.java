/*
 * A checked exception that carries a message and no cause.
 */
package com.jalvelio.security;

public class InvalidSettingKeyException extends Exception {
    public InvalidSettingKeyException(String message) {
        super(message);
    }
}
