package com.talrotro.shared.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Passes text on without its comment lines: lines whose first non-blank characters are "//" or
 * "#". Such a line is dropped whole, line break included, so JSON strings holding these characters
 * are not touched.
 */
public class CommentRemovingReader extends Reader {

    private final BufferedReader in;
    private String pending = "";
    private int position;

    public CommentRemovingReader(BufferedReader in) {
        this.in = in;
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        while (position >= pending.length()) {
            String line = in.readLine();
            if (line == null) {
                return -1;
            }
            String trimmed = line.trim();
            if (trimmed.startsWith("//") || trimmed.startsWith("#")) {
                continue;
            }
            pending = line + "\n";
            position = 0;
        }
        int count = Math.min(length, pending.length() - position);
        pending.getChars(position, position + count, buffer, offset);
        position += count;
        return count;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
