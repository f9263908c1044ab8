/*
 * Checked exception carrying only a message; its package-private constructor limits direct
 * creation to this package.
 */
package com.jalvelio.scan;

public class ItemInputUnsupportedException extends Exception {

    ItemInputUnsupportedException(String message) {
        super(message);
    }
}
