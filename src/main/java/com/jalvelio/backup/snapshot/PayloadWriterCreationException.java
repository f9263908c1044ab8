package com.jalvelio.backup.snapshot;

import java.io.IOException;

/**
 * The payload writer of a snapshot container could not be set up, e.g. its cipher is not
 * available.
 */
class PayloadWriterCreationException extends IOException {
    PayloadWriterCreationException(Throwable cause) {
        super(cause);
    }
}
