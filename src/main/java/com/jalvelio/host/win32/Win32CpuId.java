/*
 * Wraps the 16 bytes that a native cpuid routine fills for one requested info type, and reads the
 * four 32-bit register values back out of them. The static block loads one of two native libraries
 * before any native call can run. get() fills a fresh buffer, turns error code 0x0E into an
 * OutOfMemoryError, and builds the instance. The getters decode little-endian ints at offsets 0,
 * 4, 8 and 12.
 */
package com.jalvelio.host.win32;

import com.jalvelio.host.CpuId;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

class Win32CpuId implements CpuId {
    static {
        String osArch = System.getProperty("os.arch");
        // The choice rests only on the text "64" in os.arch, so "amd64" picks the x64 library and
        // "x86" picks the x86 one.
        String archLibraryName = (osArch.contains("64") ? "a5native-win32-x64" : "a5native-win32-x86");

        System.loadLibrary(archLibraryName);
    }

    private final int infoType;
    private final byte[] registers;

    private Win32CpuId(final int infoType, byte [] registers) {
        Preconditions.checkNotNull(registers, "registers");
        // Sixteen bytes hold four 4-byte registers, and the getters' fixed offsets depend on that
        // length.
        Preconditions.checkArgument(registers.length == 16, "registers length must be 16");
        this.infoType = infoType;
        this.registers = registers;
    }

    @Override
    public int getInfoType() { return infoType; }

    @Override
    public int getEAX() {
        // A fresh ByteBuffer defaults to big-endian, so the order is set on each call; for
        // example, bytes 01 00 00 00 read as 1.
        return ByteBuffer.wrap(registers).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    }

    @Override
    public int getEBX() {
        return ByteBuffer.wrap(registers).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
    }

    @Override
    public int getECX() {
        return ByteBuffer.wrap(registers).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
    }

    @Override
    public int getEDX() {
        return ByteBuffer.wrap(registers).order(ByteOrder.LITTLE_ENDIAN).getInt(12);
    }

    @Override
    public byte [] toByteArray() {
        // A copy is returned so callers cannot change the bytes that the getters decode.
        return Arrays.copyOf(registers, 16);
    }

    public static Win32CpuId get(int infoType) {
        byte[] registers = new byte[16];
        int errorCode = cpuid(registers, infoType);

        // Only code 0x0E is mapped to an error; any other code still produces an instance from
        // whatever the buffer holds.
        if (errorCode == 0x0E) {
            throw new OutOfMemoryError();
        }

        return new Win32CpuId(infoType, registers);
    }

    private static native int cpuid(byte [] dest, int infoType);

    @Override
    public String toString() {
        // Prints the raw bytes as uppercase hex in brackets, 32 digits for the 16 bytes.
        return '[' + BaseEncoding.base16().encode(registers) + ']';
    }
}
