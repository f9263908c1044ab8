package com.jalvelio.common.hash;

/**
 * The kinds of item hash. byteValue is the type's code in the low nibble of a stored hash's type
 * byte; algorithm is the digest that makes the hash data, null where none does.
 */
public enum HashType {
    NONE(0, null),
    MD5(1, "MD5"),
    SHA256(2, "SHA-256"),
    /** A SHA-256 over the data, stored with the block size its blocks were hashed in. */
    COMPOUND(4, "SHA-256"),
    /** The data itself, for small items. */
    EMBEDDED(5, null);

    public final byte byteValue;
    public final String algorithm;

    HashType(int byteValue, String algorithm) {
        this.byteValue = (byte) byteValue;
        this.algorithm = algorithm;
    }
}
