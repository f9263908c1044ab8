/*
 * Cancellation exception type raised when a Capita operation is cancelled.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.common.CancelledException;

public class CapitaCancelException extends CancelledException {
    public CapitaCancelException(String msg) {
        super(msg);
    }
}
