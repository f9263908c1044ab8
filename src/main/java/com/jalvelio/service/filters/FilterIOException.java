package com.jalvelio.service.filters;

import java.io.IOException;

/**
 * The filter model could not be read, converted or written.
 */
public class FilterIOException extends IOException {
    public FilterIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
