/*
 * Serializes an ExtraMap as a length-prefixed block. A first pass over the entries computes the
 * byte size, then the int32 size and the int16 entry count are written. A second pass writes each
 * entry as an int16 key index, a one-byte info tag, and either the full data or a 32-bit reference
 * into that key's dedup cache. Both passes must walk the entries in the same order and make the
 * same FULL, LRG_ARRAY or REF32 choices, or the written size will not match the bytes that follow.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.channel.DataOutput;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;
import java.util.Map;

class ExtraMapWriter {

    void writeExtraMap(DataOutput output, ExtraMap extraMap, ExtraMapCache extraMapCache) throws IOException {
        // Example: one non-deduplicated entry with 10 bytes gives 2 + 3 + 2 + 10 = 17; the int32
        // size field itself is not counted.
        short totalEntries = 0;
        int totalByteSize = 2; // 2 bytes for totalEntries
        for (Map.Entry<String, ExtraData> entry : extraMap.entries()) {
            ExtraData extra = entry.getValue();
            short key = extraMapCache.indexOf(entry.getKey());
            // Every key must already be registered in the cache, so an unknown key aborts before
            // any byte is written.
            if (key == -1) {
                throw new IllegalStateException("key (" + entry.getKey() + ") not found in extra map cache");
            }
            ExtraMapCache.KeyCache keyCache = extraMapCache.get(key);
            totalEntries++;
            totalByteSize += 3; // INT16: key + INT8: info
            byte[] data = extra.getData();
            if (keyCache.isDeduplicated()) {
                int dataIndex = keyCache.indexOf(data);
                if (dataIndex == -1) {
                    // a key occurs only once per map, so the cache need not be updated while sizing
                    totalByteSize += data.length <= Short.MAX_VALUE ? 2 : 4; // short length or int length
                    totalByteSize += data.length;
                } else {
                    totalByteSize += 4; // REF32
                }
            } else {
                totalByteSize += data.length <= Short.MAX_VALUE ? 2 : 4; // short length or int length
                totalByteSize += data.length;
            }
        }

        output.writeInt32(totalByteSize);
        output.writeInt16(totalEntries);

        for (Map.Entry<String, ExtraData> entry : extraMap.entries()) {
            ExtraData extra = entry.getValue();
            short key = extraMapCache.indexOf(entry.getKey());
            if (key == -1) {
                throw new IllegalStateException("key not found in extra map cache");
            }
            ExtraMapCache.KeyCache keyCache = extraMapCache.get(key);
            output.writeInt16(key);
            byte[] data = extra.getData();

            if (keyCache.isDeduplicated()) {
                int dataIndex = keyCache.indexOf(data);
                if (dataIndex == -1) {
                    // data is not in cache, add it
                    keyCache.add(data, false);
                    // Registering the data before writing lets a later map with equal bytes under
                    // this key be written as a REF32 index into the cache.
                    writeFullData(output, data);
                } else {
                    // data is in cache, use index, REF32
                    output.writeInt8(ExtraMapCache.KeyCache.REF32);
                    output.writeInt32(dataIndex);
                }
            } else {
                // use data, FULL or LRG_ARRAY
                writeFullData(output, data);
            }
        }
    }

    static void writeFullData(DataOutput output, byte[] data) throws IOException {
        // Arrays of up to 32767 bytes use FULL with a short length, while a 40000-byte array takes
        // LRG_ARRAY with an int length; this matches the 2 or 4 bytes counted in the sizing pass.
        if (data.length <= Short.MAX_VALUE) {
            output.writeInt8(ExtraMapCache.KeyCache.FULL);
            output.writeByteArray(data);
        } else {
            output.writeInt8(ExtraMapCache.KeyCache.LRG_ARRAY);
            output.writeLargeByteArray(data);
        }
    }
}
