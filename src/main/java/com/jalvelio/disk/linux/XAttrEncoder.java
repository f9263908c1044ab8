/*
 * Serializes a list of extended attributes into one byte array and back. Encode sizes the buffer
 * exactly in a first pass, then writes; decode reads the same layout in the same order.
 */
package com.jalvelio.disk.linux;

import com.talrotro.linux.system.XAttr;
import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Stores extended attributes as a little-endian count followed by, for each attribute, the length
 * and bytes of its name and of its value.
 */
final class XAttrEncoder {
    private XAttrEncoder() {
    }

    static byte[] encode(List<XAttr> attributes) {
        int size = Integer.BYTES;
        for (XAttr attribute : attributes) {
            // Each attribute adds two 4-byte length fields plus its key and value bytes; e.g. a
            // 10-byte key and a 3-byte value add 21.
            size += 2 * Integer.BYTES + attribute.getKey().length + attribute.getValue().length;
        }
        ByteBuffer output = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(attributes.size());
        for (XAttr attribute : attributes) {
            output.putInt(attribute.getKey().length).put(attribute.getKey());
            output.putInt(attribute.getValue().length).put(attribute.getValue());
        }
        return output.array();
    }

    static List<XAttr> decode(byte[] data) {
        ByteBuffer input = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int count = input.getInt();
        ImmutableList.Builder<XAttr> attributes = ImmutableList.builder();
        for (int i = 0; i < count; i++) {
            // Lengths are taken as written; data shorter than a declared length makes get throw
            // BufferUnderflowException.
            byte[] key = new byte[input.getInt()];
            input.get(key);
            byte[] value = new byte[input.getInt()];
            input.get(value);
            attributes.add(new XAttr(key, value));
        }
        return attributes.build();
    }
}
