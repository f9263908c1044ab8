/*
 * Wraps an InterruptedException with a message as a GeneralVssException; the protected constructor
 * limits creation to this package and subclasses.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.vss.GeneralVssException;

public class VssAbortBackupInterruptedException extends GeneralVssException {

    protected VssAbortBackupInterruptedException(String message, InterruptedException e) {
        super(message, e);
    }
}
