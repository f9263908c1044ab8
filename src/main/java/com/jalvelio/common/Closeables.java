/*
 * Closes groups of Closeable objects without stopping at the first IOException. close reports the
 * failures by throwing them, while closeSuppressed attaches them to an exception that is already
 * in flight.
 */
package com.jalvelio.common;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class Closeables {

    private Closeables() {
    }

    public static <T extends Closeable> void close(T[] closeableList) throws IOException {
        close(Arrays.asList(closeableList));
    }

    public static <T extends Closeable> void close(List<T> closeableList) throws IOException {
        // The first IOException is thrown at the end, with each later one suppressed in it, so
        // every element still gets its close attempt.
        IOException exception = null;
        for (Closeable closeable : closeableList) {
            try {
                // Null elements are skipped.
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException ex) {
                if (exception == null) {
                    exception = ex;
                } else {
                    exception.addSuppressed(ex);
                }
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    public static void closeSuppressed(Throwable cause, Closeable... closeables) {
        closeSuppressed(cause, Arrays.asList(closeables));
    }

    /**
     * Cleanup after cause was thrown: closes every element in order, adding each IOException to
     * cause as suppressed. The caller rethrows cause.
     */
    public static void closeSuppressed(Throwable cause, List<? extends Closeable> closeables) {
        for (Closeable closeable : closeables) {
            try {
                // Only IOException is caught; a runtime exception from close ends the loop and
                // propagates.
                closeable.close();
            } catch (IOException ex) {
                cause.addSuppressed(ex);
            }
        }
    }
}
