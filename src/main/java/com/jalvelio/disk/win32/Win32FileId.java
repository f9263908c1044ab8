/*
 * Holds a 64-bit Windows file identifier, taken from FileInternalInformation, a long, or a byte
 * array, and prints it in hex.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.format.HexFormat;
import com.jalvelio.disk.LongFileId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Win32FileId extends LongFileId {

    Win32FileId(FileInternalInformation iinfo) {
        this(iinfo.getFileId());
    }

    Win32FileId(long id) {
        super(id);
    }

    Win32FileId(byte[] id) {
        // Reads the first eight bytes as little-endian, so bytes 01 00 00 00 00 00 00 00 give id
        // 1. An array shorter than eight bytes throws BufferUnderflowException.
        super(ByteBuffer.wrap(id).order(ByteOrder.LITTLE_ENDIAN).getLong());
    }

    @Override
    public String toString() {
        return "Win32FileId{" +
                "id=" + HexFormat.toHexString(getId()) +
                '}';
    }
}
