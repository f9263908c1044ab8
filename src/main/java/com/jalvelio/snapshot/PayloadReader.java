/*
 * Reads a snapshot payload from SnapshotDataInput: a header parsed once, then entries that each
 * start with a one-byte data type. readEntry dispatches on that byte. It returns entry readers for
 * inline data, resolves or follows reference records, and reports heartbeats, padding and
 * thumbprints, stopping at the end-of-entries marker. State moves from EXPECT_HEADER to
 * EXPECT_ENTRIES to DONE, and readEntry fails once DONE is reached. The preallocated byte arrays
 * are handed to every InlinePayloadEntryReader created here and are also reused by this class for
 * thumbprints and key lists, so later reads overwrite their contents.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.datapack.channel.DataIntegrityService;
import com.jalvelio.datapack.channel.InvalidChunkStreamKeyListCountException;
import com.jalvelio.payload.EndOfEntriesResult;
import com.jalvelio.payload.EntryResult;
import com.jalvelio.payload.HeartbeatResult;
import com.jalvelio.payload.PaddingResult;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.payload.PayloadEntryReaderResult;
import com.jalvelio.payload.PayloadReadEntry;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.payload.ReferenceResult;
import com.jalvelio.payload.ThumbprintResult;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayloadReader implements PayloadReadEntry {
    private static final Logger LOGGER = LoggerFactory.getLogger(PayloadReader.class);

    static final int SNAPSHOT_VERSION = 8;
    private static final int ANC1 = 0x414E4331;
    /**
     * Totals 20 bytes, the same size as a reference record (its type byte plus the 19-byte
     * referenceEntry body); readDataReferenceEntry uses it to turn an offset into an item id.
     */
    static final long PAYLOAD_INDEX_RECORD_SIZE = 0L
            + 1 /* byte - data type */
            + 2 /* short - container id */
            + 8 /* long - offset */
            + 8 /* long - length */
            + 1 /* byte - check sum */;

    private static final int _32KB = 32 * 1024;

    // PayloadType
    private static final int FULL = 0;
    private static final int PATCH = 1;
    private static final int MISSING = 2;

    // LargePayload Types
    private static final int LARGE_PAYLOAD = 0;
    /**
     * LARGE_PAYLOAD and SMALL_PAYLOAD entries are read the same way, through readDataEntry.
     */
    private static final int SMALL_PAYLOAD = 6;
    private static final int REFERENCE = 1;

    // Record types
    private static final int END_OF_ENTRIES = 2;
    private static final int HEARTBEAT = 3;
    private static final int PADDING = 4;
    private static final int THUMBPRINT = 5;
    private static final int CANCEL = 7;
    private final StringResource strRes;
    private final CancellationToken cancellationToken;


    private enum State {
        EXPECT_HEADER,
        EXPECT_ENTRIES,
        DONE
    }

    private final DecryptionService decryption;
    private final SnapshotDataInput input;
    private final SnapshotReferencedPayloadReaderSupplier readerSupplier;
    private final SecureKey containerKey;
    private final DataIntegrityService dataIntegrityService;
    private PayloadHeader header;
    private long contentOffset;
    private State state = State.EXPECT_HEADER;
    private final boolean dereference;

    // pre-allocated buffer to carry compressed/dictionary data
    // we assume max 64kb uncompressed data, therefore compressed/dictionary data cant be larger
    private final byte[] compressedChunk = new byte[64 * 1024];
    private final byte[] encryptedChunk = new byte[64 * 1024];
    private final byte[] thumbprintIv = new byte[12];
    private final byte[] thumbprintTag = new byte[16];
    /**
     * Decrypted thumbprint layout: an 8-byte data length, a 1-byte hash type and a 32-byte hash.
     */
    private final byte[] thumbprintData = new byte[8 + 1 + 32];
    /**
     * Reference record body after the type byte: a 2-byte container id, two 8-byte longs and a
     * 1-byte checksum.
     */
    private final byte[] referenceEntry = new byte[2 + 8 + 8 + 1];

    public PayloadReader(StringResource strRes, SecureKey containerKey, DecryptionService decryption, SnapshotDataInput input, SnapshotReferencedPayloadReaderSupplier readerSupplier, CancellationToken cancellationToken) {
        Preconditions.checkNotNull(containerKey, "containerKey");
        Preconditions.checkNotNull(decryption, "decryption");
        Preconditions.checkNotNull(input, "input");
        this.strRes = strRes;
        this.containerKey = containerKey;
        this.decryption = decryption;
        this.input = input;
        this.readerSupplier = readerSupplier;
        this.dataIntegrityService = new DataIntegrityService();
        this.cancellationToken = cancellationToken;
        // A non-null supplier makes reference entries come back as readers that follow the
        // reference, instead of as a ReferenceResult.
        this.dereference = readerSupplier != null;
    }

    /**
     * Parses the header only on the first call; contentOffset, the offset just past it, is the
     * base for the reference index arithmetic.
     */
    public PayloadHeader header() throws IOException {
        if (header == null) {
            Preconditions.checkState(
                    state == State.EXPECT_HEADER, "%s expected, but state was %s", State.EXPECT_HEADER, state);
            header = PayloadHeader.parse(input);
            contentOffset = input.position();
            state = State.EXPECT_ENTRIES;
        }
        return header;
    }

    public PayloadEntryReaderResult readEntry() throws IOException {
        if (state == State.EXPECT_HEADER) {
            header();
        }
        Preconditions.checkState(state == State.EXPECT_ENTRIES, "%s expected, but state was %s", State.EXPECT_ENTRIES, state);
        // Captured before the type byte, so entry readers and error messages get the entry's start
        // offset.
        long position = input.position();
        byte dataType = input.readInt8();
        switch (dataType) {
            case LARGE_PAYLOAD:
            case SMALL_PAYLOAD:
                return new EntryResult(readDataEntry(position));
            case REFERENCE: {
                DataReferenceContext drc = readDataReferenceEntry(position);
                return dereference ? dereferenceDataReference(drc) : resolveDataReference(drc);
            }
            case END_OF_ENTRIES:
                state = State.DONE;
                return EndOfEntriesResult.INSTANCE;
            case HEARTBEAT:
                LOGGER.debug("Received heartbeat payload entry");
                return HeartbeatResult.INSTANCE;
            case PADDING:
                return readPaddingEntry(position);
            case THUMBPRINT: {
                Thumbprint thumbprint = readThumbprint();
                return new ThumbprintResult(thumbprint);
            }
            case CANCEL:
                // A cancel record cancels the token as well as failing this read.
                cancellationToken.cancel("Storage Platform");
                throw new InterruptedIOException(strRes.getString("restore.cancelled.by.storage.platform"));
            default:
                throw new InvalidPayloadDataTypeException(dataType);
        }
    }

    private PayloadEntryReaderResult readPaddingEntry(long position) throws IOException {
        // A padding entry is 20 bytes like a reference record: the type byte, then 19 bytes read
        // as a short, two longs and a byte, all of which must be zero.
        short reserved0 = input.readInt16();
        long reserved1 = input.readInt64();
        long reserved2 = input.readInt64();
        byte reserved3 = input.readInt8();
        if (reserved0 != 0 || reserved1 != 0 || reserved2 != 0 || reserved3 != 0) {
            Preconditions.checkState(
                    false,
                    "padding entry not zeroed (contentOffset=%s, position=%s, reserved0=%s, reserved1=%s, reserved2=%s, reserved3=%s)",
                    contentOffset,
                    position,
                    reserved0,
                    reserved1,
                    reserved2,
                    reserved3);
        }
        return PaddingResult.INSTANCE;
    }

    private Thumbprint readThumbprint() throws IOException {
        // The length byte must be 41; any other value is rejected before the encrypted part is
        // read.
        byte thumbprintLength = input.readInt8();
        // data length (long) + hash type (byte) + hash (32 bytes)
        int expectedLength = 8 + 1 + 32;
        if (thumbprintLength != expectedLength) {
            throw new InvalidThumbprintLengthException(thumbprintLength, (byte) expectedLength);
        }
        // Reads a 12-byte IV, a 16-byte tag and 41 encrypted bytes, then decrypts them in GCM mode
        // under the container key into thumbprintData.
        input.readData(thumbprintIv);
        input.readData(thumbprintTag);
        input.readData(encryptedChunk, thumbprintLength);
        int decryptedLength = decryption.decryptGCM(
                containerKey, thumbprintIv, thumbprintTag, encryptedChunk, 0, thumbprintLength, thumbprintData, 0);
        Preconditions.checkState(decryptedLength == expectedLength, "thumbprint length %s must be %s", decryptedLength, expectedLength);

        // ByteBuffer defaults to big-endian, so the data length is decoded in that byte order.
        ByteBuffer buffer = ByteBuffer.wrap(thumbprintData);
        long dataLength = buffer.getLong();
        byte hashType = buffer.get();
        // Only the low four bits of the hash type are checked, and they must equal 4.
        Preconditions.checkState((hashType & 0x0F) == 4, "only compound hash supported, but hash type %s found", hashType);
        // The hash is copied out because thumbprintData is overwritten by the next thumbprint
        // read.
        byte[] hashData = new byte[32];
        buffer.get(hashData);
        Hash hash = Hash.compound(hashData, _32KB);

        return new Thumbprint(dataLength, hash);
    }

    private PayloadEntryReader readDataEntry(long position) throws IOException {
        PayloadEntryHeader entry = readPayloadEntry();
        return new InlinePayloadEntryReader(
                position, input, entry, decryption, encryptedChunk, compressedChunk, dataIntegrityService);
    }

    private PayloadEntryHeader readPayloadEntry() throws IOException {
        int itemId = input.readInt32();
        byte payloadType = input.readInt8();
        PayloadEntryHeader entry;
        // FULL and PATCH both carry a signature, a version that must equal SNAPSHOT_VERSION and an
        // encrypted key list. PATCH also has a thumbprint before them and is accepted only when
        // the payload header type is PARTIAL. MISSING carries nothing after the type byte.
        switch (payloadType) {
            case FULL: {
                int signature = input.readInt32();
                Preconditions.checkState(signature == ANC1, "expected chunk stream signature 'ANC1'");
                byte version = input.readInt8();
                Preconditions.checkState(version == SNAPSHOT_VERSION, "unsupported chunk stream version: " + version);
                ImmutableList<SecureKey> chunkStreamKeys = readChunkStreamKeys();
                entry = PayloadEntryHeader.full(itemId, chunkStreamKeys);
                break;
            }
            case PATCH: {
                // header is non-null here because readEntry runs header() before any entry is
                // parsed.
                Preconditions.checkState(header.getPayloadType() == PayloadType.PARTIAL, "patch payload entries only supported when payload type = 'Partial'");
                Thumbprint thumbprint = readThumbprint();
                int signature = input.readInt32();
                Preconditions.checkState(signature == ANC1, "expected chunk stream signature 'ANC1'");
                byte version = input.readInt8();
                Preconditions.checkState(version == SNAPSHOT_VERSION, "unsupported chunk stream version: " + version);
                ImmutableList<SecureKey> chunkStreamKeys = readChunkStreamKeys();
                entry = PayloadEntryHeader.patch(itemId, chunkStreamKeys, thumbprint);
                break;
            }
            case MISSING:
                entry = PayloadEntryHeader.missing(itemId);
                break;
            default:
                throw new InvalidPayloadEntryTypeException(payloadType);
        }
        return entry;
    }

    private ImmutableList<SecureKey> readChunkStreamKeys() throws IOException {
        short keyCount = input.readInt16();
        // The byte count is 28 plus 32 per key and must fit in the 65536-byte encryptedChunk. 2047
        // keys need 65532 bytes and pass, 2048 need 65564 and are rejected, and so are zero or
        // negative counts.
        if (keyCount <= 0 || 12 + 16 + 32 * keyCount > encryptedChunk.length) {
            throw new InvalidChunkStreamKeyListCountException(keyCount);
        }
        input.readData(encryptedChunk, 12 + 16 + 32 * keyCount);
        return decryption.decryptKeyList(containerKey, encryptedChunk, keyCount);
    }

    private DataReferenceContext readDataReferenceEntry(long position) throws IOException {
        Preconditions.checkState(header.getType() == ContainerType.A5PI, "reference payload entries only supported by A5PI");
        // Entries after the header are treated as 20-byte records, so the item id is the record
        // number. Example: contentOffset 100 and position 160 give item id 3, and 3 * 20 + 100 =
        // 160 passes; position 165 also gives 3, but 160 != 165 fails.
        int itemId = (int) ((position - contentOffset) / PAYLOAD_INDEX_RECORD_SIZE);
        if (itemId * PAYLOAD_INDEX_RECORD_SIZE + contentOffset != position) {
            Preconditions.checkState(
                    false,
                    "incorrect reference entry (itemId=%s, contentOffset=%s, position=%s)",
                    itemId,
                    contentOffset,
                    position);
        }
        input.readData(referenceEntry);
        ByteArraySnapshotDataInput entryInput = new ByteArraySnapshotDataInput(referenceEntry);
        short containerId = entryInput.readInt16();
        long offset = entryInput.readInt64();
        long chunkStreamLength = entryInput.readInt64();
        byte checksum = entryInput.readInt8();
        CRC32 crc32 = new CRC32();
        // The checksum covers the first 18 bytes, and only the low 8 bits of the CRC-32 are
        // compared with the stored byte.
        crc32.update(referenceEntry, 0, referenceEntry.length - 1);
        byte actual = (byte) (crc32.getValue() & 0xFF);
        if (actual != checksum) {
            throw new InvalidPayloadReferenceEntryException(
                    position, containerId, offset, chunkStreamLength, checksum, actual);
        }
        return new DataReferenceContext(position, itemId, containerId, offset);
    }

    private PayloadEntryReaderResult dereferenceDataReference(DataReferenceContext dataReferenceContext) throws IOException {
        // Recorded after the 19-byte record, so the wrapper knows where the next entry of this
        // payload begins.
        long nextEntryPosition = input.position();
        // Each reference asks the supplier for a reader and opens the entry at the referenced
        // container id and offset.
        PayloadEntryReader delegate = readerSupplier.get()
                        .readEntry(dataReferenceContext.containerId, dataReferenceContext.offset);
        ReferencedPayloadEntryReader referencedPayloadEntryReader = new ReferencedPayloadEntryReader(
                dataReferenceContext.position,
                nextEntryPosition,
                input,
                dataReferenceContext.itemId,
                delegate);
        return new EntryResult(referencedPayloadEntryReader);
    }

    private PayloadEntryReaderResult resolveDataReference(DataReferenceContext dataReferenceContext) {
        // Without a supplier only the container id is reported; the offset is not passed on.
        return new ReferenceResult(dataReferenceContext.containerId);
    }

    public void close() throws IOException {
        input.close();
    }

    /**
     * Carries the fields of a validated reference record from readDataReferenceEntry to whichever
     * resolution path readEntry picks.
     */
    private static class DataReferenceContext {
        private final long position;
        private final int itemId;
        private final short containerId;
        private final long offset;

        private DataReferenceContext(long position, int itemId, short containerId, long offset) {
            this.position = position;
            this.itemId = itemId;
            this.containerId = containerId;
            this.offset = offset;
        }
    }
}
