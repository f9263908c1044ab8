package com.jalvelio.backup5.updater.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Thread-safe implementation of {@link Output}
 * <p>
 * TODO unjank: consumer should obtain {@link StringBuilder} or {@link String} instead
 */
public class StringOutput implements Output {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final StringWriter std = new StringWriter();
    private final PrintWriter writer = new PrintWriter(std);

    @Override
    public void raw(final String text) {
        // Both methods lock the same writer, so a text and its separator are appended as one unit.
        // toString never sees half a line.
        synchronized (writer) {
            writer.print(text);
            writer.print(LINE_SEPARATOR);
            writer.flush();
        }
    }

    @Override
    public String toString() {
        synchronized (writer) {
            return std.toString();
        }
    }

}
