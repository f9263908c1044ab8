package com.jalvelio.disk.win32;

import java.io.IOException;

interface BackupOperatorStream {
    int getId();

    Win32StreamAttributeSet getAttributeSet();

    long getSize();

    long getRemaining();

    String getName();

    long getOffset();

    /**
     * Returns -1 at end of stream, which the default read below relies on.
     */
    int read(byte[] data, int offset, int length) throws IOException;

    /**
     * Reads bytes into {@code buffer} until it is full or the underlying stream ends.
     *
     * @param buffer a buffer to store the bytes
     * @return the number of bytes read
     * @throws IOException if some I/O error occurs
     */
    default int read(byte[] buffer) throws IOException {
        // Loops because a single read may return fewer bytes than requested. The total is below
        // buffer.length only at end of stream, and an empty buffer returns 0 without reading.
        int totalBytesRead = 0;
        int bytesRead;

        while (totalBytesRead < buffer.length) {
            bytesRead = this.read(buffer, totalBytesRead, buffer.length - totalBytesRead);
            if (bytesRead == -1) {
                break; // eof
            }

            totalBytesRead += bytesRead;
        }

        return totalBytesRead;
    }

    void skip() throws IOException;

    long seek(long count) throws IOException;
}
