package com.jalvelio.disk.unix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Extra data describing a Unix block or character device.
 */
public class UnixDeviceInfo {
    /**
     * Indicates the type of a device.
     */
    public enum Type {
        /** Block device. */
        BLOCK,

        /** Character device. */
        CHARACTER
    }

    private final Type type;
    private final int major;
    private final int minor;

    public UnixDeviceInfo(Type type, int major, int minor) {
        this.type = type;
        this.major = major;
        this.minor = minor;
    }

    public Type getType() {
        return type;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * Deserialise an object from its {@link #serialize serialised} representation
     * @param data data to deserialise
     * @return an instance of the class
     * @throws IOException if the data cannot be deserialised
     */
    public static UnixDeviceInfo deserialise(byte[] data) throws IOException {
        // Layout is one type byte ('b' or 'c'), then major and minor as little-endian 32-bit ints,
        // 9 bytes in all. Shorter data throws BufferUnderflowException rather than IOException,
        // and trailing bytes are ignored.
        final ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        final byte typeVal = buffer.get();
        final Type type;
        switch (typeVal) {
            case 'b':
                type = Type.BLOCK;
                break;
            case 'c':
                type = Type.CHARACTER;
                break;
            default:
                // Masked so the byte prints unsigned, e.g. "ff" rather than "ffffffff".
                throw new IOException("Invalid device type 0x" + Integer.toHexString(typeVal & 0xff));
        }

        return new UnixDeviceInfo(type, buffer.getInt(), buffer.getInt());
    }

    /**
     * Serialise this object.
     * @return a serialised representation of this object. Suitable for use with {@link #deserialise}.
     */
    public byte[] serialize() {
        // 1 type byte + 4 major + 4 minor = 9.
        final ByteBuffer buffer = ByteBuffer.wrap(new byte[9]).order(ByteOrder.LITTLE_ENDIAN);
        // Anything but BLOCK is written as 'c'.
        buffer.put((byte) (type == Type.BLOCK ? 'b' : 'c'));
        buffer.putInt(major);
        buffer.putInt(minor);

        return buffer.array();
    }

    @Override
    public String toString() {
        return "UnixDeviceInfo{" +
                "type=" + type +
                ", major=" + major +
                ", minor=" + minor +
                '}';
    }
}
