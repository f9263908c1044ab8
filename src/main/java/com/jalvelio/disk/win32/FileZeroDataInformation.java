/*
 * Fluent builder: set both offsets in any order, then toBytes packs them into the buffer the
 * zeroing call takes.
 */
package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FILE_ZERO_DATA_INFORMATION for FSCTL_SET_ZERO_DATA: FileOffset and BeyondFinalZero, two
 * LARGE_INTEGERs.
 */
final class FileZeroDataInformation {
    private long fileOffset;
    private long beyondFinalZero;

    private FileZeroDataInformation() {
    }

    static FileZeroDataInformation builder() {
        return new FileZeroDataInformation();
    }

    FileZeroDataInformation fileOffset(long fileOffset) {
        this.fileOffset = fileOffset;
        return this;
    }

    FileZeroDataInformation beyondFinalZero(long beyondFinalZero) {
        this.beyondFinalZero = beyondFinalZero;
        return this;
    }

    /**
     * FileOffset fills bytes 0 to 7 and BeyondFinalZero fills bytes 8 to 15, and an unset field
     * stays zero. For example, zeroing from 4096 up to 8192 writes 4096 at offset 0 and 8192 at
     * offset 8.
     */
    byte[] toBytes() {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(fileOffset).putLong(beyondFinalZero).array();
    }
}
