/*
 * Wraps the result of one native cpuid call, made through a native library chosen by the JVM
 * architecture. get(infoType) fills a 16-byte buffer through the native call, checks the return
 * code and builds an instance. The register accessors read that buffer as four little-endian
 * 32-bit ints at offsets 0, 4, 8 and 12.
 */
package com.jalvelio.host.linux;

import com.jalvelio.host.CpuId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.io.BaseEncoding.base16;
import static java.util.Arrays.copyOf;

public class LinuxCpuId implements CpuId
{
    private final int infoType;
    private final byte[] registers;

    static
    {
        String arch = System.getProperty("os.arch");

        String libraryName;

        // Any os.arch value containing "64", such as amd64, loads the x64 library, and every other
        // value loads the x86 one.
        if (arch.contains("64"))
        {
            libraryName = "a5native-linux-x64";
        }
        else
        {
            libraryName = "a5native-linux-x86";
        }

        System.loadLibrary(libraryName);
    }

    private LinuxCpuId(int infoType, byte[] registers)
    {
        checkNotNull(registers, "registers");
        // The buffer must hold exactly four 4-byte registers, because the accessors read up to
        // offset 12.
        checkArgument(registers.length == 16, "registers length must be 16");

        this.infoType = infoType;
        this.registers = registers;
    }

    @Override
    public int getInfoType()
    {
        return infoType;
    }

    @Override
    public int getEAX()
    {
        // For example, bytes 01 00 00 00 at offset 0 give EAX = 1.
        return ByteBuffer.wrap(registers).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    }

    @Override
    public int getEBX()
    {
        return ByteBuffer.wrap(registers).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
    }

    @Override
    public int getECX()
    {
        return ByteBuffer.wrap(registers).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
    }

    @Override
    public int getEDX()
    {
        return ByteBuffer.wrap(registers).order(ByteOrder.LITTLE_ENDIAN).getInt(12);
    }

    @Override
    public byte[] toByteArray()
    {
        // Returns a copy, so callers cannot change the stored registers.
        return copyOf(registers, 16);
    }

    @Override
    public String toString()
    {
        return '[' + base16().encode(registers) + ']';
    }

    public static LinuxCpuId get(int infoType)
    {
        byte[] registers = new byte[16];

        int error = cpuid(registers, infoType);
        // A nonzero native result throws IllegalStateException, which
        // LinuxHostInfoService.getCpuId turns into an absent value.
        checkState(error == 0, "get cpuId returned an error (%s)", error);

        return new LinuxCpuId(infoType, registers);
    }

    private static native int cpuid(byte[] registers, int infoType);
}
