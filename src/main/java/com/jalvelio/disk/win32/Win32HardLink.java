/*
 * Converts a file id to extra-data bytes and back: applyTo writes the id as eight little-endian
 * bytes, and from reads those bytes to rebuild an equal link.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.disk.ExtraDataKeys;
import com.jalvelio.scan.HardLink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * Identifies an NTFS file by its 64-bit file id; stored little-endian under WIN32_HARD_LINK_ID.
 */
public class Win32HardLink implements HardLink {
    private final long fileId;

    public Win32HardLink(long fileId) {
        this.fileId = fileId;
    }

    /**
     * The hard link recorded in the extra data, if any.
     */
    public static Optional<HardLink> from(ExtraMap extraMap) {
        // A missing key gives an empty Optional; stored data shorter than eight bytes makes
        // getLong throw BufferUnderflowException.
        ExtraData data = extraMap.get(ExtraDataKeys.WIN32_HARD_LINK_ID);
        return data == null ? Optional.empty()
                : Optional.of(new Win32HardLink(ByteBuffer.wrap(data.getData()).order(ByteOrder.LITTLE_ENDIAN).getLong()));
    }

    @Override
    public ExtraMap applyTo(ExtraMap extraMap) {
        // Example: file id 1 is stored as the bytes 01 00 00 00 00 00 00 00, which from reads back
        // as 1.
        return extraMap.put(ExtraDataKeys.WIN32_HARD_LINK_ID,
                ExtraData.of(ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(fileId).array()));
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash code both rest only on the file id.
        return o instanceof Win32HardLink && ((Win32HardLink) o).fileId == fileId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(fileId);
    }

    @Override
    public String toString() {
        return "Win32HardLink{fileId=" + fileId + '}';
    }
}
