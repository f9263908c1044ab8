package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records, for each item of a new index in id order, its id in the previous index (-1 for none).
 */
public class PreviousIndexIdLookupWriter implements Closeable {
    private final DataOutputStream output;

    public PreviousIndexIdLookupWriter(OutputStream output) {
        this.output = new DataOutputStream(Preconditions.checkNotNull(output, "output"));
    }

    public void writeId(int previousId) throws IOException {
        output.writeInt(previousId);
    }

    @Override
    public void close() throws IOException {
        output.close();
    }
}
