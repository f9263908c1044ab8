package com.jalvelio.backup;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A failure to read the previous index, where no checked exception can be thrown.
 */
public class RuntimeIndexReadException extends UncheckedIOException {
    public RuntimeIndexReadException(IOException cause) {
        super(cause);
    }
}
