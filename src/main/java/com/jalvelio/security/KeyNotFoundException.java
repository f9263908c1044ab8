/*
 * A checked exception thrown by changeKey when no key table entry opens.
 */
package com.jalvelio.security;

public class KeyNotFoundException extends Exception {
    public KeyNotFoundException(String message) {
        super(message);
    }
}
