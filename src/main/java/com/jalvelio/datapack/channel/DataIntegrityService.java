package com.jalvelio.datapack.channel;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Derives the GCM IVs and header checksums of chunk records from their header bytes.
 */
public class DataIntegrityService {
    private final MessageDigest sha256;
    private final CRC32 crc32 = new CRC32();

    public DataIntegrityService() {
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /** The 12-byte IV of a header: the start of its SHA-256 hash. */
    public byte[] iv(byte[] data, int offset, int length) {
        sha256.reset();
        sha256.update(data, offset, length);
        return Arrays.copyOf(sha256.digest(), 12);
    }

    /** The low 16 bits of the CRC32 of a header. */
    public short checksum(byte[] data, int offset, int length) {
        crc32.reset();
        crc32.update(data, offset, length);
        return (short) crc32.getValue();
    }
}
