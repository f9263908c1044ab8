/*
 * A value pairing a non-negative size with a non-null hash, checked in the constructor and
 * compared by both fields.
 */
package com.jalvelio.common;

import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.hash.HashType;
import com.google.common.base.Preconditions;

public class Thumbprint {

    /**
     * Size 0 with Hash.NONE, the only size the constructor allows for a NONE-typed hash.
     */
    public static final Thumbprint NONE = new Thumbprint(0, Hash.NONE);

    private final long size;
    private final Hash hash;

    public Thumbprint(long size, Hash hash) {
        if (size < 0) {
            throw new IllegalArgumentException("size negative");
        }
        if (hash == null) {
            throw new IllegalArgumentException("hash null");
        }
        // A NONE-typed hash may only go with size zero, so any thumbprint with a positive size
        // carries a hash of another type.
        if (hash.getType() == HashType.NONE) {
            Preconditions.checkArgument(size == 0, "size must be zero for none hash");
        }
        this.size = size;
        this.hash = hash;
    }

    public long getSize() {
        return size;
    }

    public Hash getHash() {
        return hash;
    }

    /**
     * True for the NONE and EMBEDDED hash types only.
     */
    public boolean isNoneOrEmbedded() {
        return hash.getType() == HashType.NONE || hash.getType() == HashType.EMBEDDED;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Thumbprint that = (Thumbprint) o;

        if (size != that.size) {
            return false;
        }
        if (!hash.equals(that.hash)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit size into 32 bits by XOR-ing its high and low halves, then mixes in the
        // hash's code with the factor 31.
        int result = (int) (size ^ (size >>> 32));
        result = 31 * result + hash.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Thumbprint{" +
                "size=" + size +
                ", hash=" + hash +
                '}';
    }
}
