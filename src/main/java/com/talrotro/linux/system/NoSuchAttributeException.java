package com.talrotro.linux.system;

import java.io.IOException;

/**
 * The extended attribute does not exist (ENODATA).
 */
public class NoSuchAttributeException extends IOException {
    public NoSuchAttributeException(String message) {
        super(message);
    }
}
