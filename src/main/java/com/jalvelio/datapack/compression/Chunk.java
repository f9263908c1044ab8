/*
 * One decoded record of a chunk stream. A data chunk refers to a range of a caller's byte array.
 * The heartbeat, error and end markers are shared instances with no bytes.
 */
package com.jalvelio.datapack.compression;

import com.google.common.base.Preconditions;

/**
 * One record of a chunk stream: data, or a marker with at most a length.
 */
public final class Chunk {
    public enum Type {
        DATA,
        PARENT,
        HEARTBEAT,
        ERROR,
        END
    }

    /**
     * A shared empty array, so getData never returns null for a marker or parent chunk.
     */
    private static final byte[] NO_DATA = {};
    /**
     * Markers hold no state of their own, so one instance per type is reused.
     */
    private static final Chunk HEARTBEAT = new Chunk(Type.HEARTBEAT, NO_DATA, 0, 0);
    private static final Chunk ERROR = new Chunk(Type.ERROR, NO_DATA, 0, 0);
    private static final Chunk END = new Chunk(Type.END, NO_DATA, 0, 0);

    private final Type type;
    private final byte[] data;
    private final int dataOffset;
    private final int dataLength;

    private Chunk(Type type, byte[] data, int dataOffset, int dataLength) {
        this.type = type;
        this.data = data;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
    }

    public static Chunk dataChunk(int dataOffset, int dataLength, byte[] data) {
        // Throws IndexOutOfBoundsException unless 0 <= offset <= offset + length <= data.length;
        // for example, offset 10 and length 5 need an array of at least 15 bytes.
        Preconditions.checkPositionIndexes(dataOffset, dataOffset + dataLength, data.length);
        return new Chunk(Type.DATA, data, dataOffset, dataLength);
    }

    /** Data of the given length taken unchanged from the base of a patch. */
    public static Chunk parentChunk(int dataLength) {
        return new Chunk(Type.PARENT, NO_DATA, 0, dataLength);
    }

    public static Chunk heartbeatChunk() {
        return HEARTBEAT;
    }

    public static Chunk errorChunk() {
        return ERROR;
    }

    public static Chunk endChunk() {
        return END;
    }

    public Type getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public int getDataOffset() {
        return dataOffset;
    }

    public int getDataLength() {
        return dataLength;
    }
}
