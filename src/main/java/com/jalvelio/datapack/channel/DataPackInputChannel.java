/*
 * Decodes a data pack back into plain bytes. The constructor checks the magic and reads the stream
 * header. After that, nextChunk decodes one chunk at a time into a 65536-byte buffer, and read
 * drains it. chunkPosition is the plain offset of the buffered chunk's first byte, so the channel
 * position is that value plus the buffer's position. A seek inside the buffered chunk only moves
 * the buffer; any other seek rebuilds the buffered input over the underlying channel. Closing this
 * channel also closes the chunk index.
 */
package com.jalvelio.datapack.channel;

import com.jalvelio.common.channel.BufferedSeekableByteChannelDataInput;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.lz4.Lz4Compression;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * Reads a data pack written by {@link DataPackOutputChannel} as the plain bytes it holds. With a
 * chunk index it seeks straight to a chunk; without one it reads forward to the position, from
 * the start again for a position already passed.
 */
public class DataPackInputChannel implements SeekableByteChannel {
    private final SeekableByteChannel channel;
    private final ChunkIndex chunkIndex;
    private final DataPackChunkInput chunkInput;
    private final ChunkStreamHeader header;
    /**
     * Holds the plain bytes of the current chunk; its limit is that chunk's length, and a limit of
     * 0 means no chunk is loaded.
     */
    private final ByteBuffer data = ByteBuffer.allocate(DataPackOutputChannel.CHUNK_SIZE);
    private BufferedSeekableByteChannelDataInput input;
    private long chunkPosition;
    private boolean end;
    /**
     * Cached total plain size; -1 until size() first works it out.
     */
    private long size = -1;
    /**
     * File offset just past the stream header, where decoding restarts when a seek without an
     * index goes backward.
     */
    private final long chunksStart;

    public DataPackInputChannel(long magic, SeekableByteChannel channel, SecureKey key, DecryptionService decryption)
            throws IOException {
        this(magic, channel, key, decryption, null);
    }

    public DataPackInputChannel(long magic, SeekableByteChannel channel, SecureKey key, DecryptionService decryption,
                                ChunkIndex chunkIndex) throws IOException {
        this.channel = Preconditions.checkNotNull(channel, "channel");
        this.chunkIndex = chunkIndex;
        this.chunkInput = new DataPackChunkInput(new Lz4Compression(), new DataIntegrityService(), decryption,
                DataPackOutputChannel.CHUNK_SIZE + 1024);
        this.input = new BufferedSeekableByteChannelDataInput(channel);
        long actual = input.readInt64();
        if (actual != magic) {
            throw new IOException(String.format("data pack magic %016x expected, but was %016x", magic, actual));
        }
        this.header = chunkInput.readStreamHeader(input, key);
        this.chunksStart = input.position();
        // With a limit of 0, the first read calls nextChunk, which then adds nothing to
        // chunkPosition.
        data.limit(0);
    }

    /** Reads the next chunk into data; false at the end of the stream. */
    private boolean nextChunk() throws IOException {
        // Moves past the chunk just consumed; for example, after a full chunk at 0, chunkPosition
        // becomes 65536.
        chunkPosition += data.limit();
        while (!end) {
            Chunk chunk = chunkInput.readChunk(input, header, chunkPosition, data);
            switch (chunk.getType()) {
                case DATA:
                    data.position(0).limit(chunk.getDataLength());
                    return true;
                // Heartbeats carry no data and are skipped; parent and error records fall to the
                // default case and throw.
                case HEARTBEAT:
                    break;
                case END:
                    end = true;
                    break;
                default:
                    throw new IOException("unexpected " + chunk.getType() + " chunk in data pack at " + chunkPosition);
            }
        }
        // Once the end record has been read, every later call returns false without touching the
        // input.
        data.limit(0);
        return false;
    }

    @Override
    public int read(ByteBuffer target) throws IOException {
        // Returns -1 only when the buffer is drained and no data chunk is left.
        if (!data.hasRemaining() && !nextChunk()) {
            return -1;
        }
        int length = Math.min(target.remaining(), data.remaining());
        target.put(data.array(), data.position(), length);
        data.position(data.position() + length);
        return length;
    }

    @Override
    public long position() {
        return chunkPosition + data.position();
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        // The end of the chunk counts as inside, so a seek there leaves the buffer drained and the
        // next read loads the following chunk.
        if (newPosition >= chunkPosition && newPosition <= chunkPosition + data.limit()) {
            data.position((int) (newPosition - chunkPosition));
            return this;
        }
        if (chunkIndex == null) {
            return readForwardTo(newPosition);
        }
        // find gives -1 for a position before the first chunk, which is treated as chunk 0. For
        // example, with chunks at 0 and 65536, position 100000 maps to chunk 1 at buffer offset
        // 34464.
        int chunk = Math.max(chunkIndex.find(newPosition), 0);
        if (chunkIndex.size() == 0) {
            Preconditions.checkArgument(newPosition == 0, "position %s beyond an empty data pack", newPosition);
            return this;
        }
        channel.position(chunkIndex.getOffset(chunk));
        // A new buffered input is needed because the old one may hold bytes read ahead from the
        // previous place.
        input = new BufferedSeekableByteChannelDataInput(channel);
        end = false;
        chunkPosition = chunkIndex.getPosition(chunk);
        data.limit(0);
        if (nextChunk()) {
            // A position past the end of the data stops at the end of the chunk, so position()
            // then reports less than was asked.
            data.position((int) Math.min(newPosition - chunkPosition, data.limit()));
        }
        return this;
    }

    private SeekableByteChannel readForwardTo(long newPosition) throws IOException {
        // Behind the buffered chunk, decoding starts over from the first chunk, since chunks can
        // only be read forward.
        if (newPosition < chunkPosition) {
            channel.position(chunksStart);
            input = new BufferedSeekableByteChannelDataInput(channel);
            chunkPosition = 0;
            end = false;
            data.limit(0);
        }
        while (newPosition > chunkPosition + data.limit() && nextChunk()) {
            // read on to the chunk holding the position
        }
        // The offset is clamped to the buffered chunk, so at the end of the data it sits at the
        // chunk's limit.
        data.position((int) Math.min(Math.max(newPosition - chunkPosition, 0), data.limit()));
        return this;
    }

    @Override
    public long size() throws IOException {
        if (size < 0 && chunkIndex == null) {
            long current = position();
            // Without an index, the size is found by decoding every chunk and then returning to
            // the saved position. Unless that position lies in the last chunk, returning means
            // decoding from the start again.
            readForwardTo(Long.MAX_VALUE);
            size = chunkPosition + data.limit();
            readForwardTo(current);
        }
        if (size < 0) {
            long current = position();
            int chunks = chunkIndex.size();
            if (chunks == 0) {
                size = 0;
            } else {
                // Loading the last chunk gives its length, and its start plus that length is the
                // total size.
                position(chunkIndex.getPosition(chunks - 1));
                size = chunkPosition + data.limit();
                position(current);
            }
        }
        return size;
    }

    @Override
    public int write(ByteBuffer source) {
        throw new NonWritableChannelException();
    }

    @Override
    public SeekableByteChannel truncate(long newSize) {
        throw new NonWritableChannelException();
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        // The finally makes sure the data channel is closed even when closing the index fails.
        try {
            if (chunkIndex != null) {
                chunkIndex.close();
            }
        } finally {
            channel.close();
        }
    }
}
