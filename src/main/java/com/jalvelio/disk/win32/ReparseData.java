/*
 * Reads fields of a raw reparse buffer in little-endian order from a private copy of the bytes:
 * the tag at offset 0, the data length at 4 and then the payload, which ReparseInfo decodes. from
 * only looks up the entry's stored reparse extra.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Optional;

class ReparseData {
    private final ByteBuffer data;

    ReparseData(byte[] data) {
        // The bytes are copied, so later changes to the caller's array leave this buffer
        // unchanged.
        this.data = ByteBuffer.wrap(Arrays.copyOf(data, data.length));
        this.data.order(ByteOrder.LITTLE_ENDIAN);
    }

    ReparseTag getReparseTag() {
        return new ReparseTag(data.getInt(0));
    }

    /**
     * The GUID that a reparse point of a non-Microsoft tag carries at 8..23, after its tag, length
     * and reserved field.
     */
    GUID getReparseGuid() {
        byte[] guid = new byte[16];
        data.position(8);
        data.get(guid);
        return GUID.decodeFromSystem(guid);
    }

    ReparseInfo getReparseInfo() {
        ReparseTag reparseTag = getReparseTag();
        int reparseDataLength = data.getShort(4);
        byte[] infoData = new byte[reparseDataLength];
        // Microsoft tags carry no GUID, so their payload starts at 8; other tags have a 16-byte
        // GUID at 8..23, which moves their payload to 24.
        if (reparseTag.isMicrosoft()) {
            data.position(8);
        } else {
            data.position(24);
        }
        data.get(infoData);

        return new ReparseInfo(reparseTag, infoData);
    }

    static Optional<ExtraData> from(ExtraMap map) {
        ExtraData reparseData = map.get("WIN32_REPARSE_POINT");
        if (reparseData != null) {
            return Optional.of(reparseData);
        } else {
            return Optional.empty();
        }
    }
}
