package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

/**
 * Writes the node index that lets an index be read node by node: a header of magic, version and
 * index id (28 bytes), then for each node id the position of its listing start, -1 for none.
 */
public class NodeIndexOutput implements Closeable {
    static final long MAGIC = 4698742385806023178L;
    static final int VERSION = 1;
    private static final int HEADER_SIZE = 28;

    private final ByteChannelNodeIndexDataOutput output;

    public NodeIndexOutput(ByteChannelNodeIndexDataOutput output) {
        this.output = Preconditions.checkNotNull(output, "output");
    }

    void writeHeader(UUID indexId) throws IOException {
        output.writeInt64(0, MAGIC);
        output.writeInt32(8, VERSION);
        output.writeUuid(12, indexId);
    }

    void writeNode(int id) throws IOException {
        writeListingStart(id, -1);
    }

    void writeListingStart(int id, long position) throws IOException {
        Preconditions.checkArgument(id >= 0, "node id %s", id);
        output.writeInt64(HEADER_SIZE + 8L * id, position);
    }

    @Override
    public void close() throws IOException {
        output.close();
    }
}
