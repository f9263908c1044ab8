/*
 * Collects written bytes in a 65536-byte array and turns each full array into one encrypted chunk
 * record. close writes the last partial chunk and then an end marker. The constructor writes the
 * stream header before any chunk can follow. Each chunk's index record is added before its bytes
 * go out, so the recorded offset is where the chunk begins, and it is paired with the plain
 * position of its first byte.
 */
package com.jalvelio.datapack.channel;

import com.jalvelio.common.channel.BufferedSeekableByteChannelDataOutput;
import com.jalvelio.common.channel.ByteBufferDataOutput;
import com.jalvelio.datapack.ChunkFormatType;
import com.jalvelio.datapack.DataPackFormatType;
import com.jalvelio.datapack.compression.ChunkCompression;
import com.jalvelio.security.EncryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Writes a data pack: an 8-byte magic, then a chunk stream whose 64 KiB chunks are compressed
 * where that shrinks them and encrypted under a random key kept encrypted under the given key.
 * Each chunk's start goes into the chunk index.
 */
public class DataPackOutputChannel implements WritableByteChannel {
    static final int CHUNK_SIZE = 65536;

    private final BufferedSeekableByteChannelDataOutput output;
    private final ChunkCompression compression;
    private final EncryptionService encryption;
    private final ChunkIndex chunkIndex;
    private final DataIntegrityService integrity = new DataIntegrityService();
    private final SecureKey chunksKey;
    private final byte[] chunk = new byte[CHUNK_SIZE];
    /**
     * Sized for the compressor's worst case; encrypted uses the same size because it receives
     * either the compressed or the plain form.
     */
    private final byte[] compressed;
    private final byte[] encrypted;
    /**
     * 22 bytes fit the compressed header of 12 bytes, its 2-byte checksum and the 8-byte position.
     */
    private final byte[] scratch = new byte[22];
    private final byte[] tag = new byte[16];
    private int chunkLength;
    /**
     * Plain bytes already written as chunks, which is also the plain position of the next chunk.
     */
    private long position;
    private boolean open = true;

    public DataPackOutputChannel(long magic, SeekableByteChannel channel, ChunkCompression compression, SecureKey key,
                                 EncryptionService encryption, ChunkIndex chunkIndex) throws IOException {
        this.output = new BufferedSeekableByteChannelDataOutput(channel);
        this.compression = Preconditions.checkNotNull(compression, "compression");
        this.encryption = Preconditions.checkNotNull(encryption, "encryption");
        this.chunkIndex = Preconditions.checkNotNull(chunkIndex, "chunkIndex");
        this.compressed = new byte[compression.getMaxCompressedSize(CHUNK_SIZE)];
        this.encrypted = new byte[compressed.length];
        output.writeInt64(magic);
        output.writeData(DataPackFormatType.CHUNKED.getMagicBytes());
        output.writeInt8((byte) 8);
        // A fresh key is drawn for each data pack, and only its encrypted form is stored, as a
        // one-entry key list.
        chunksKey = encryption.createRandomKey();
        output.writeData(encryption.encryptKeyList(key, ImmutableList.of(chunksKey)));
    }

    @Override
    public int write(ByteBuffer source) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        int written = source.remaining();
        while (source.hasRemaining()) {
            // Example: with 60000 bytes buffered and 10000 offered, 5536 fill the chunk, which is
            // written, and the other 4464 start the next chunk.
            int length = Math.min(source.remaining(), CHUNK_SIZE - chunkLength);
            source.get(chunk, chunkLength, length);
            chunkLength += length;
            if (chunkLength == CHUNK_SIZE) {
                writeChunk();
            }
        }
        // Every byte offered is taken, so the full remaining count is returned.
        return written;
    }

    /** The number of bytes written so far, before compression. */
    public long position() {
        return position + chunkLength;
    }

    private void writeChunk() throws IOException {
        // Skipping an empty chunk keeps close from writing one when the data ends on a chunk
        // boundary.
        if (chunkLength == 0) {
            return;
        }
        chunkIndex.add(position, output.position());
        int compressedLength = compression.compress(chunk, 0, chunkLength, compressed, 0);
        // The compressed form is kept only when it is strictly shorter; otherwise the chunk is
        // stored as it was written.
        boolean lz4 = compressedLength < chunkLength;
        ByteBufferDataOutput header = new ByteBufferDataOutput(scratch);
        header.writeData((lz4 ? ChunkFormatType.ENCRYPTED_LZ4 : ChunkFormatType.ENCRYPTED_UNCOMPRESSED).getMagicBytes());
        header.writeInt32(chunkLength);
        if (lz4) {
            header.writeInt32(compressedLength);
        }
        int headerLength = lz4 ? 12 : 8;
        // The checksum covers only the header fields; the position written after it goes into the
        // IV input but never reaches the output.
        header.writeInt16(integrity.checksum(scratch, 0, headerLength));
        header.writeInt64(position);
        // Only the header and checksum are written here; the 8-byte position stays in scratch.
        output.writeData(scratch, headerLength + 2);
        output.writeInt16((short) 0);
        // The IV is hashed from header, checksum and position, so chunks at different positions
        // get different IVs under the same key.
        byte[] iv = integrity.iv(scratch, 0, headerLength + 10);
        int length = lz4
                ? encryption.encryptGCM(chunksKey, iv, tag, compressed, 0, compressedLength, encrypted, 0)
                : encryption.encryptGCM(chunksKey, iv, tag, chunk, 0, chunkLength, encrypted, 0);
        // The 16-byte tag is written ahead of the ciphertext.
        output.writeData(tag);
        output.writeData(encrypted, length);
        position += chunkLength;
        chunkLength = 0;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
        if (!open) {
            return;
        }
        // Cleared first, so a second close, even one after a failed close, returns at once.
        open = false;
        try {
            writeChunk();
            output.writeData(DataPackFormatType.END_OF_CHUNKS.getMagicBytes());
            output.flush();
        } finally {
            output.close();
        }
    }
}
