/*
 * Writes one payload entry to a SnapshotDataOutput in a fixed sequence: entry header, chunk stream
 * header, any number of data and heartbeat chunks, then an end chunk. A State field enforces that
 * order, and a step called out of turn fails with IllegalStateException. Chunks go through
 * DataPackChunkOutput, each tagged with the running uncompressed offset. Finishing yields a
 * PayloadEntryReference with the entry's start offset and the chunk stream's byte length.
 */
package com.jalvelio.snapshot;

import com.jalvelio.datapack.compression.Chunk;
import com.google.common.base.Preconditions;

import java.io.IOException;

public class PayloadEntryWriter {
    private final short containerId;
    private final byte type;
    private final int itemId;
    private final byte[] encrypted;
    /**
     * Output offset where this entry starts; used as the truncate target and in the returned
     * reference.
     */
    private final long position;
    private final SnapshotDataOutput output;

    private enum State {
        EXPECT_HEADER,
        EXPECT_CHUNK_STREAM_HEADER,
        EXPECT_PAYLOAD,
        DONE
    }

    private State state = State.EXPECT_HEADER;
    private long chunkStreamOffset;
    /**
     * Uncompressed byte offset within the entry at which the next chunk starts; reset by
     * writeChunkStreamHeader.
     */
    private long uncompressedEntryPosition;
    private final DataPackChunkOutput chunkOutput;

    PayloadEntryWriter(
            short containerId,
            byte type,
            int itemId,
            byte[] encrypted,
            long position,
            SnapshotDataOutput output,
            DataPackChunkOutput chunkOutput) {
        this.containerId = containerId;
        this.type = type;
        this.itemId = itemId;
        this.encrypted = encrypted;
        this.position = position;
        this.output = output;
        this.chunkOutput = chunkOutput;
    }

    /**
     * Undoes a partly written entry. With truncation support the output is cut back to the entry
     * start; otherwise an error chunk is appended at the current uncompressed offset. Either way
     * the writer returns to EXPECT_HEADER, so the entry can be written again from its header.
     */
    public void revert() throws IOException {
        Preconditions.checkState(state != State.DONE, "%s not expected", State.DONE, state);
        if (!output.isTruncateSupported()) {
            chunkOutput.writeChunk(uncompressedEntryPosition, Chunk.errorChunk());
        } else {
            output.truncate(position);
        }
        state = State.EXPECT_HEADER;
    }

    public void writePayloadEntryHeader() throws IOException {
        Preconditions.checkState(state == State.EXPECT_HEADER, "%s expected, but state was %s", State.EXPECT_HEADER, state);

        // The leading byte 0 is the data type that PayloadReader.readEntry handles as a large
        // payload, followed by the item id and type byte that readPayloadEntry reads next.
        output.writeInt8((byte) 0);
        output.writeInt32(itemId);
        output.writeInt8(type);
        output.writeData(encrypted);

        state = State.EXPECT_CHUNK_STREAM_HEADER;
    }

    public void writeChunkStreamHeader() throws IOException {
        Preconditions.checkState(
                state == State.EXPECT_CHUNK_STREAM_HEADER, "%s expected, but state was %s", State.EXPECT_CHUNK_STREAM_HEADER, state);
        // Recorded before the stream header, so the reference length covers the header, the chunks
        // and the end chunk.
        chunkStreamOffset = output.position();
        uncompressedEntryPosition = 0;
        chunkOutput.writeChunkStreamHeader();
        state = State.EXPECT_PAYLOAD;
    }


    public int writeChunk(Chunk chunk) throws IOException {
        Preconditions.checkState(
                state == State.EXPECT_PAYLOAD, "%s expected, but state was %s", State.EXPECT_PAYLOAD, state);

        int wrote = chunkOutput.writeChunk(uncompressedEntryPosition, chunk);
        // Example: chunks with 65536 and 1000 data bytes are tagged 0 and 65536, and the next
        // chunk gets 66536.
        uncompressedEntryPosition += chunk.getDataLength();
        return wrote;
    }

    public void writeHeartbeatChunk() throws IOException {
        Preconditions.checkState(
                state == State.EXPECT_PAYLOAD, "%s expected, but state was %s", State.EXPECT_PAYLOAD, state);
        // Heartbeats do not advance the uncompressed offset.
        chunkOutput.writeChunk(uncompressedEntryPosition, Chunk.heartbeatChunk());
    }

    public PayloadEntryReference writeEndOfPayload() throws IOException {
        Preconditions.checkState(
                state == State.EXPECT_PAYLOAD, "%s expected, but state was %s", State.EXPECT_PAYLOAD, state);
        chunkOutput.writeChunk(uncompressedEntryPosition, Chunk.endChunk());
        state = State.DONE;
        // The length is measured from the chunk stream header, not from the entry header at
        // position.
        return new PayloadEntryReference(containerId, position, output.position() - chunkStreamOffset);
    }
}
