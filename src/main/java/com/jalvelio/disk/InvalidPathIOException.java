/*
 * Rewraps the unchecked InvalidPathException as a checked IOException, so
 * DiskTreeEntrySystem.locate can report malformed paths through its IOException signature.
 */
package com.jalvelio.disk;

import java.io.IOException;
import java.nio.file.InvalidPathException;

class InvalidPathIOException extends IOException {

    InvalidPathIOException(final InvalidPathException ex) {
        super(ex);
    }

}
