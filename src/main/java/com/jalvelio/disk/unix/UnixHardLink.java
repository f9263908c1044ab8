/*
 * Identifies a file on disk by device major, device minor and inode number, so that two paths with
 * equal triples can be recognised as the same file. The triple round-trips through a 16-byte
 * little-endian encoding. applyTo stores that encoding under the UNIX_HARDLINK_INFO extra key, and
 * equals and hashCode compare all three fields.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.scan.HardLink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

public class UnixHardLink implements HardLink {
    private final int deviceMajor;
    private final int deviceMinor;
    private final long inodeNumber;

    public UnixHardLink(int deviceMajor, int deviceMinor, long inodeNumber) {
        this.deviceMajor = deviceMajor;
        this.deviceMinor = deviceMinor;
        this.inodeNumber = inodeNumber;
    }

    public int getDeviceMajor() {
        return deviceMajor;
    }

    public int getDeviceMinor() {
        return deviceMinor;
    }

    public long getInodeNumber() {
        return inodeNumber;
    }

    /**
     * The layout is major in bytes 0-3, minor in bytes 4-7 and inode in bytes 8-15, all
     * little-endian. For example, major 8 and minor 1 encode as 08 00 00 00 01 00 00 00, followed
     * by the inode.
     */
    public byte[] encode() {
        return ByteBuffer.wrap(new byte[Integer.BYTES * 2 + Long.BYTES]).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(deviceMajor).putInt(deviceMinor).putLong(inodeNumber).array();
    }

    /**
     * Reads the layout written by encode. Data shorter than 16 bytes makes ByteBuffer throw
     * BufferUnderflowException, and any bytes past 16 are ignored.
     */
    public static UnixHardLink decode(byte[] data) {
        final ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        return new UnixHardLink(bb.getInt(), bb.getInt(), bb.getLong());
    }

    /**
     * Returns the map produced by put. Callers keep the returned map, as the readers in this
     * package do with put.
     */
    public ExtraMap applyTo(ExtraMap extraMap) {
        return extraMap.put("UNIX_HARDLINK_INFO", ExtraData.of(encode()));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means an instance of a subclass never equals a UnixHardLink.
        if (o == null || getClass() != o.getClass()) return false;
        UnixHardLink that = (UnixHardLink) o;
        return deviceMajor == that.deviceMajor &&
                deviceMinor == that.deviceMinor &&
                inodeNumber == that.inodeNumber;
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceMajor, deviceMinor, inodeNumber);
    }

    @Override
    public String toString() {
        return "UnixHardLink{" +
                "deviceMajor=" + deviceMajor +
                ", deviceMinor=" + deviceMinor +
                ", inodeNumber=" + inodeNumber +
                '}';
    }
}
