package com.jalvelio.datapack.channel;

import com.jalvelio.security.SecureKey;
import com.google.common.collect.ImmutableList;

/**
 * The start of a chunk stream: its signature, version and the keys its chunks are encrypted
 * with, by key id.
 */
public final class ChunkStreamHeader {
    private final int signature;
    private final byte version;
    private final ImmutableList<SecureKey> keys;

    public ChunkStreamHeader(int signature, byte version, ImmutableList<SecureKey> keys) {
        this.signature = signature;
        this.version = version;
        this.keys = keys;
    }

    public int getSignature() {
        return signature;
    }

    public byte getVersion() {
        return version;
    }

    public ImmutableList<SecureKey> getKeys() {
        return keys;
    }
}
