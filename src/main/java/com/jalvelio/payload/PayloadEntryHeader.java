package com.jalvelio.payload;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * The head of one payload entry: the item it belongs to, how its data is stored and the keys of
 * its chunk stream. A patch also names the thumbprint of the base it patches.
 */
public final class PayloadEntryHeader {
    public enum Type {
        FULL,
        PATCH,
        MISSING
    }

    private final int itemId;
    private final Type type;
    private final ImmutableList<SecureKey> keys;
    private final Optional<Thumbprint> baseThumbprint;

    private PayloadEntryHeader(int itemId, Type type, ImmutableList<SecureKey> keys, Optional<Thumbprint> baseThumbprint) {
        this.itemId = itemId;
        this.type = type;
        this.keys = keys;
        this.baseThumbprint = baseThumbprint;
    }

    public static PayloadEntryHeader full(int itemId, ImmutableList<SecureKey> keys) {
        return new PayloadEntryHeader(itemId, Type.FULL, keys, Optional.empty());
    }

    public static PayloadEntryHeader patch(int itemId, ImmutableList<SecureKey> keys, Thumbprint baseThumbprint) {
        return new PayloadEntryHeader(itemId, Type.PATCH, keys, Optional.of(Preconditions.checkNotNull(baseThumbprint)));
    }

    public static PayloadEntryHeader missing(int itemId) {
        return new PayloadEntryHeader(itemId, Type.MISSING, ImmutableList.of(), Optional.empty());
    }

    /** This header for another item. */
    public PayloadEntryHeader itemId(int newItemId) {
        return new PayloadEntryHeader(newItemId, type, keys, baseThumbprint);
    }

    public int getItemId() {
        return itemId;
    }

    public Type getType() {
        return type;
    }

    public ImmutableList<SecureKey> getKeys() {
        return keys;
    }

    public Optional<Thumbprint> getBaseThumbprint() {
        return baseThumbprint;
    }

    @Override
    public String toString() {
        return "PayloadEntryHeader{" + itemId + ", " + type + '}';
    }
}
