package com.jalvelio.disk;

import java.io.IOException;

/**
 * A directory entry of a kind that is not backed up (a socket, a device...): the scan skips it.
 */
public class UnprocessableFileTypeException extends IOException {
    public UnprocessableFileTypeException(String message) {
        super(message);
    }
}
