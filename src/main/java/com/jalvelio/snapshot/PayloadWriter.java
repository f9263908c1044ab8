/*
 * Writes one payload container: a versioned header, then a run of typed entries, then an end
 * marker, with close() finishing the stream. writeHeader must come first, because every entry
 * method reads the stored header's container type to decide which entries are allowed. A5PI
 * containers hold fixed 20-byte reference or padding slots, A5PD containers take heartbeat and
 * thumbprint entries, and any type other than A5PI takes full or patch entries. Full and patch
 * entries are handed to a PayloadEntryWriter, which shares this writer's output and chunk output.
 * The state field enforces the order header, entries, end marker, close.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.channel.ByteBufferDataOutput;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.datapack.channel.DataIntegrityService;
import com.jalvelio.datapack.compression.ChunkCompression;
import com.jalvelio.security.EncryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

import javax.crypto.NoSuchPaddingException;

public class PayloadWriter implements HeartbeatWriter, Closeable {
    private static final int VERSION = 8;

    private final EncryptionService encryption;
    private final SecureKey containerKey;
    private final SnapshotDataOutput output;
    /**
     * Scratch buffer reused for every reference entry: a 2-byte container id, an 8-byte offset and
     * an 8-byte chunk stream length.
     */
    private final byte[] referenceEntryData;
    private final DataPackChunkOutput chunkOutput;

    /**
     * Moves one way only: EXPECT_HEADER after construction, EXPECT_ENTRIES after writeHeader,
     * EXPECT_CLOSE after writeEndOfEntries, DONE after close.
     */
    private State state = State.EXPECT_HEADER;
    private PayloadHeader header;
    private enum State {
        EXPECT_HEADER,
        EXPECT_ENTRIES,
        EXPECT_CLOSE,
        DONE
    }

    /**
     * Output position just past the header, which is where A5PI slot 0 starts.
     */
    private long contentOffset;

    private static final byte[] EMPTY = {};

    /**
     * The IV and tag are reused by each thumbprint encryption, and their bytes are copied into the
     * result array before it returns.
     */
    private final byte[] iv = new byte[12];
    private final byte[] tag = new byte[16];

    public PayloadWriter(SecureKey containerKey, EncryptionService encryption, ChunkCompression compression,
                         SnapshotDataOutput output)
            throws NoSuchPaddingException, NoSuchAlgorithmException {
        Preconditions.checkNotNull(containerKey, "containerKey");
        Preconditions.checkNotNull(encryption, "encryption");
        Preconditions.checkNotNull(output, "output");
        this.encryption = encryption;
        this.containerKey = containerKey;
        this.output = output;
        this.referenceEntryData = new byte[18];
        DataIntegrityService integrity = new DataIntegrityService();
        // Full and patch entries stream their chunks through this output, with 65536 passed as the
        // chunk size.
        this.chunkOutput = new DataPackChunkOutput(integrity, encryption, containerKey, output, compression,
                65536);
    }

    public void writeHeader(PayloadHeader header) throws IOException {
        Preconditions.checkState(this.state == State.EXPECT_HEADER,
                "%s expected, but state was %s", State.EXPECT_HEADER, this.state);
        // The stored header is the caller's header persisted with VERSION, and this copy is what
        // later type checks read.
        this.header = header.persisted(PayloadWriter.VERSION);
        this.header.write(output);
        // Records where the entry area begins, because reference slots are placed by absolute
        // offset from here.
        contentOffset = output.position();
        state = State.EXPECT_ENTRIES;
    }

    public void writeReferenceEntry(int itemId, PayloadEntryReference reference) throws IOException {
        Preconditions.checkNotNull(reference, "reference");
        Preconditions.checkState(header.getType() == ContainerType.A5PI, "reference entry only supported in A5PI");
        Preconditions.checkState(reference.getContainerId() != -1,
                "invalid container id not allowed");

        // each entry: type byte, 18 bytes of reference data, checksum byte
        long itemOffset = itemId * (long) (1 + 18 + 1) + contentOffset;
        // Fills any gap up to the requested slot with padding entries, each 1+2+8+8+1 = 20 bytes,
        // so slots stay aligned. Example: with contentOffset 100, itemId 3 gives itemOffset 160,
        // and from position 120 two padding entries are written.
        while (output.position() < itemOffset) {
            writePaddingEntry();
        }
        // The check fails if the output is already past the slot, as happens when item ids arrive
        // out of order or repeat.
        Preconditions.checkState(output.position() == itemOffset,
                "output position (%s) does not match requested item offset (%s)",
                output.position(), itemOffset);

        output.writeInt8((byte) 1);

        ByteBufferDataOutput referenceEntryOutput = new ByteBufferDataOutput(referenceEntryData);
        referenceEntryOutput.writeInt16(reference.getContainerId());
        referenceEntryOutput.writeInt64(reference.getOffset());
        referenceEntryOutput.writeInt64(reference.getChunkStreamLength());

        output.writeData(referenceEntryData);

        CRC32 crc32 = new CRC32();
        crc32.update(referenceEntryData);
        // Only the low 8 bits of the CRC32 over the 18 reference bytes are kept as the entry's
        // checksum byte.
        output.writeInt8((byte)(crc32.getValue() & 0xFF));
    }

    public void writePaddingEntry() throws IOException {
        Preconditions.checkState(header.getType() == ContainerType.A5PI, "padding entry only supported in A5PI");

        // The padding slot has the same 20-byte shape as a reference slot, but with type 4 and all
        // fields zero.
        output.writeInt8((byte) 4);
        output.writeInt16((short)0);
        output.writeInt64(0);
        output.writeInt64(0);
        output.writeInt8((byte)0);
    }

    @Override
    public void writeHeartbeatEntry() throws IOException {
        Preconditions.checkState(header.getType() == ContainerType.A5PD, "heartbeat entry only supported in A5PD");
        output.writeInt8((byte) 3);
    }

    private byte[] encryptThumbprint(Thumbprint thumbprint) throws IOException {
        // The 29-byte prefix holds one length byte, a 12-byte IV and a 16-byte tag.
        final int headerSize = 1 + 16 + 12;
        // The plaintext is an 8-byte size, a 1-byte hash type and 32 hash bytes, 41 bytes in all,
        // for a 70-byte result.
        final byte thumbprintLength = 8 + 1 + 32;
        byte[] encrypted = new byte[headerSize + thumbprintLength];

        ByteBuffer bb = ByteBuffer.wrap(encrypted, headerSize, thumbprintLength);
        bb.putLong(thumbprint.getSize());
        bb.put(thumbprint.getHash().getTypeByte());
        bb.put(thumbprint.getHash().getData());

        encryption.nextIvGCM(iv);
        // Encrypts the 41 plaintext bytes in place at offset 29 and fills tag. The prefix is
        // written afterwards because the tag only exists once encryption has run.
        encryption.encryptGCM(containerKey, iv, tag, encrypted, headerSize, thumbprintLength, encrypted, headerSize);

        // Writes the length byte, the IV and the tag into bytes 0 to 28, leaving the ciphertext
        // after them untouched.
        ByteBufferDataOutput output = new ByteBufferDataOutput(encrypted);
        output.writeInt8(thumbprintLength);
        output.writeData(iv);
        output.writeData(tag);

        return encrypted;
    }

    public void writeThumbprintEntry(Thumbprint thumbprint) throws IOException {
        Preconditions.checkState(header.getType() == ContainerType.A5PD, "thumbprint entry only supported in A5PD");
        output.writeInt8((byte) 5);
        byte[] data = encryptThumbprint(thumbprint);
        output.writeData(data);
    }

    public PayloadEntryWriter startFullPayloadEntry(int itemId) {
        Preconditions.checkState(header.getType() != ContainerType.A5PI, "full entry not supported in A5PI");
        Preconditions.checkState(state == State.EXPECT_ENTRIES,
                "%s expected, but state was %s", State.EXPECT_ENTRIES, state);
        // A full entry carries no thumbprint, so it passes an empty sensitive-info array, where a
        // patch entry passes the 70-byte encrypted thumbprint.
        return createPayloadEntryWriter((byte) 0, itemId, EMPTY);
    }

    public PayloadEntryWriter startPatchPayloadEntry(int itemId, Thumbprint thumbprint)
            throws IOException {
        Preconditions.checkState(header.getType() != ContainerType.A5PI, "patch entry not supported in A5PI");
        Preconditions.checkState(state == State.EXPECT_ENTRIES,
                "%s expected, but state was %s", State.EXPECT_ENTRIES, state);
        Preconditions.checkArgument(thumbprint.getHash().getType() == HashType.COMPOUND,
                "Thumbprint hash type must be COMPOUND");

        byte[] data = encryptThumbprint(thumbprint);
        return createPayloadEntryWriter((byte) 1, itemId, data);
    }

    private PayloadEntryWriter createPayloadEntryWriter(byte type, int itemId, byte[] sensitiveInfo) {
        long position = output.position();
        // Only A5PC containers stamp their own container id into entries, and every other type
        // writes -1.
        short containerId = header.getType() == ContainerType.A5PC ?
                header.getContainerId() : (short) -1;
        return new PayloadEntryWriter(containerId, type, itemId, sensitiveInfo, position, output, chunkOutput);
    }

    public void writeEndOfEntries() throws IOException {
        Preconditions.checkState(state == State.EXPECT_ENTRIES,
                "%s expected, but state was %s", State.EXPECT_ENTRIES, state);
        // Type byte 2 marks the end of the entries, and after it only close is allowed.
        output.writeInt8((byte) 2);
        this.state = State.EXPECT_CLOSE;
    }

    @Override
    public void close() throws IOException {
        // A second close returns without doing anything, because the finally block below always
        // sets DONE.
        if (state == State.DONE) {
            return;
        }
        try {
            // The output is closed before the state check, so it is released even when the end
            // marker was never written and the format exception follows.
            this.output.close();
            if (this.state != State.EXPECT_CLOSE) {
                throw new GeneralPayloadFormatException(
                        String.format("%s expected, but state was %s", State.EXPECT_CLOSE, this.state));
            }
        } finally {
            this.state = State.DONE;
        }
    }

}
