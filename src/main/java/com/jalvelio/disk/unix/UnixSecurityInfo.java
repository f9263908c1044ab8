package com.jalvelio.disk.unix;

import com.google.common.base.Strings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Contains ownership and permission information about a Unix file or directory.
 */
public class UnixSecurityInfo {
    private final int uid;
    private final int gid;
    private final int mode;

    public UnixSecurityInfo(int uid, int gid, int mode) {
        this.uid = uid;
        this.gid = gid;
        this.mode = mode;
    }

    public int getUid() {
        return uid;
    }

    public int getGid() {
        return gid;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Deserialise an object from its {@link #serialize serialised} representation
     * @param data data to deserialise
     * @return an instance of the class
     */
    public static UnixSecurityInfo deserialise(byte[] data) {
        // Reads uid, gid and mode as three little-endian 32-bit ints, 12 bytes in all. Shorter
        // data throws BufferUnderflowException.
        final ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        return new UnixSecurityInfo(buffer.getInt(), buffer.getInt(), buffer.getInt());
    }

    /**
     * Serialise this object.
     * @return a serialised representation of this object. Suitable for use with {@link #deserialise}.
     */
    public byte[] serialize() {
        final ByteBuffer buffer = ByteBuffer.wrap(new byte[12]).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(uid);
        buffer.putInt(gid);
        buffer.putInt(mode);

        return buffer.array();
    }

    @Override
    public String toString() {
        // The mode is shown in octal, padded to three digits: 420 prints as mode=0644 and 8 as
        // mode=0010.
        return "UnixSecurityInfo{" +
                "uid=" + uid +
                ", gid=" + gid +
                ", mode=0" + Strings.padStart(Integer.toOctalString(mode), 3, '0') +
                '}';
    }
}
