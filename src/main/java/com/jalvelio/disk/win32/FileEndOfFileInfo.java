/*
 * Fluent builder: set the length with endOfFile, then call toBytes to get the buffer.
 */
package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FILE_END_OF_FILE_INFO for SetFileInformationByHandle: one LARGE_INTEGER, the new file length.
 */
final class FileEndOfFileInfo {
    private long endOfFile;

    private FileEndOfFileInfo() {
    }

    static FileEndOfFileInfo builder() {
        return new FileEndOfFileInfo();
    }

    FileEndOfFileInfo endOfFile(long endOfFile) {
        this.endOfFile = endOfFile;
        return this;
    }

    /**
     * An unset length encodes as zero. For example, 4096 becomes the bytes 00 10 00 00 00 00 00
     * 00.
     */
    byte[] toBytes() {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(endOfFile).array();
    }
}
