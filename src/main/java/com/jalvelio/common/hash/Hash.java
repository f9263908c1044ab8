package com.jalvelio.common.hash;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.io.BaseEncoding;

import java.util.Arrays;
import java.util.Objects;

/**
 * An item's hash: its type, its data and, for a compound hash, the block size.
 */
public final class Hash {

    private static final byte[] NO_DATA = new byte[0];

    public static final Hash NONE = new Hash(HashType.NONE, NO_DATA, 0);

    private final HashType type;
    private final byte[] data;
    private final int blockSize;

    private Hash(HashType type, byte[] data, int blockSize) {
        this.type = type;
        this.data = checkNotNull(data, "data");
        this.blockSize = blockSize;
    }

    public static Hash none() {
        return NONE;
    }

    public static Hash md5(byte[] data) {
        checkArgument(data.length == 16, "md5 hash must be 16 bytes");
        return new Hash(HashType.MD5, data.clone(), 0);
    }

    public static Hash sha256(byte[] data) {
        checkArgument(data.length == 32, "sha256 hash must be 32 bytes");
        return new Hash(HashType.SHA256, data.clone(), 0);
    }

    /** blockSize is a power of two from 2^9 to 2^24, as the type byte's high nibble holds it. */
    public static Hash compound(byte[] data, int blockSize) {
        checkArgument(data.length == 32, "compound hash must be 32 bytes");
        checkArgument(Integer.bitCount(blockSize) == 1 && blockSize >= 512 && blockSize <= (1 << 24),
                "invalid block size %s", blockSize);
        return new Hash(HashType.COMPOUND, data.clone(), blockSize);
    }

    public static Hash embedded(byte[] data) {
        return new Hash(HashType.EMBEDDED, data.clone(), 0);
    }

    public HashType getType() {
        return type;
    }

    public byte[] getData() {
        return data.clone();
    }

    public int getBlockSize() {
        return blockSize;
    }

    /**
     * The stored type byte: the type's code in the low nibble and, for a compound hash, the block
     * size's exponent less 9 in the high nibble (32768 gives 0x64).
     */
    public byte getTypeByte() {
        if (type != HashType.COMPOUND) {
            return type.byteValue;
        }
        int exponent = Integer.numberOfTrailingZeros(blockSize) - 9;
        return (byte) ((exponent << 4) | type.byteValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Hash)) {
            return false;
        }
        Hash other = (Hash) o;
        return type == other.type && blockSize == other.blockSize && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, blockSize, Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        return "Hash{" + type + (blockSize > 0 ? "/" + blockSize : "") + ", "
                + BaseEncoding.base16().lowerCase().encode(data) + '}';
    }
}
