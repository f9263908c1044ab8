/*
 * Holds one stream header of a backup stream and writes it back as little-endian bytes. toBytes
 * lays out id (4 bytes), attributes (4), size (8), name length in bytes (4) and the name;
 * sparse-block headers add an 8-byte offset after the name. For example, a 6-byte name gives 26
 * bytes, or 34 for a sparse block. getName returns the stored array itself.
 */
package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Win32StreamId {

    static final int BACKUP_INVALID = 0;
    static final int BACKUP_DATA = 1;
    static final int BACKUP_EA_DATA = 2;
    static final int BACKUP_SECURITY_DATA = 3;
    static final int BACKUP_ALTERNATE_DATA = 4;
    static final int BACKUP_LINK = 5;
    static final int BACKUP_PROPERTY_DATA = 6;
    static final int BACKUP_OBJECT_ID = 7;
    static final int BACKUP_REPARSE_DATA = 8;
    static final int BACKUP_SPARSE_BLOCK = 9;
    static final int BACKUP_TXFS_DATA = 10;

    private final int id;
    private final int attributes;
    private final long size;
    private final byte[] name;
    private final long offset;

    Win32StreamId(int id, int attributes, long size, byte[] name, long offset) {
        this.id = id;
        this.attributes = attributes;
        this.size = size;
        this.name = name;
        this.offset = offset;
    }

    public int getId() {
        return this.id;
    }

    public int getAttributes() {
        return this.attributes;
    }

    public long getSize() {
        return this.size;
    }

    public byte[] getName() {
        return this.name;
    }

    public long getOffset() {
        return this.offset;
    }

    private boolean isSparseBlock() {
        return this.id == BACKUP_SPARSE_BLOCK;
    }

    byte[] toBytes() {
        // Fixed part is 4 + 4 + 8 + 4 = 20 bytes; the offset field exists only for sparse blocks,
        // and for other ids the offset is not written.
        final byte[] data = new byte[20 + this.name.length + (isSparseBlock() ? 8 : 0)];
        final ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(this.id);
        buffer.putInt(this.attributes);
        buffer.putLong(this.size);
        buffer.putInt(this.name.length);
        buffer.put(this.name);

        if (isSparseBlock()) {
            buffer.putLong(this.offset);
        }

        return data;
    }
}
