package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.OptionalInt;

/**
 * Reads what {@link PreviousIndexIdLookupWriter} wrote, one id per item in id order.
 */
public class PreviousIndexIdLookupReader implements Closeable {
    private final DataInputStream input;

    public PreviousIndexIdLookupReader(InputStream input) {
        this.input = new DataInputStream(Preconditions.checkNotNull(input, "input"));
    }

    /** The next item's previous id; empty at the end. */
    public OptionalInt readId() throws IOException {
        try {
            return OptionalInt.of(input.readInt());
        } catch (EOFException e) {
            return OptionalInt.empty();
        }
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
