/*
 * Writes the two header ints of a storage property query into the caller's byte array, which the
 * wrapping buffer shares, so the array itself carries the query afterwards.
 */
package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fills a STORAGE_PROPERTY_QUERY in the given buffer: the property id at 0 and the query type at
 * 4, little-endian.
 */
class StoragePropertyQuery {
    private final ByteBuffer buffer;

    StoragePropertyQuery(byte[] data) {
        // The array needs at least 8 bytes, or the putInt calls throw IndexOutOfBoundsException.
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    void setStoragePropertyId(StoragePropertyId propertyId) {
        // Absolute putInt leaves the buffer position alone, so the two setters may be called in
        // either order.
        buffer.putInt(0, propertyId.value);
    }

    void setQueryType(QueryType queryType) {
        buffer.putInt(4, queryType.value);
    }

    /**
     * Each constant carries the native number that is written at offset 0.
     */
    enum StoragePropertyId {
        StorageDeviceProperty(0),
        StorageAccessAlignmentProperty(6);

        private final int value;

        StoragePropertyId(int value) {
            this.value = value;
        }
    }

    enum QueryType {
        PropertyStandardQuery(0);

        private final int value;

        QueryType(int value) {
            this.value = value;
        }
    }
}
