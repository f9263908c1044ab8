package com.jalvelio.common.extra;

import static com.google.common.base.Preconditions.checkNotNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One immutable value of an entry's extra data, e.g. a file's basic information or attributes.
 */
public final class ExtraData {

    private final byte[] data;

    private ExtraData(byte[] data) {
        this.data = data;
    }

    public static ExtraData of(byte[] data) {
        return new ExtraData(checkNotNull(data, "data").clone());
    }

    public byte[] getData() {
        return data.clone();
    }

    /** The data as UTF-8 text. */
    public String getText() {
        return new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ExtraData && Arrays.equals(data, ((ExtraData) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return "ExtraData{" + data.length + " bytes}";
    }
}
