/*
 * Unchecked VSS failure carrying only a message, with no cause.
 */
package com.jalvelio.vss;

public class VssException extends GeneralVssException {
    public VssException(String message) {
        super(message);
    }
}
