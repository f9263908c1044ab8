package com.jalvelio.vss.scan;

import com.jalvelio.vss.GeneralVssException;

/**
 * An exception thrown if necessary writers are offline.
 */
public class VssOfflineWriterException extends GeneralVssException {

    /**
     * The message is passed unchanged to GeneralVssException.
     */
    public VssOfflineWriterException(String message) {
        super(message);
    }
}
