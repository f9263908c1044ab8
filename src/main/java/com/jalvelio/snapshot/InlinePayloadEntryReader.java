/*
 * Reads the chunks of one payload entry from a SnapshotDataInput, starting at position.
 * readLazyChunk reads a chunk's format word and header, checking sizes and checksum at once. For
 * data chunks it defers key id, tag and payload to a LazyDataChunk, which either decrypts them
 * into a caller buffer (decompressing LZ4 chunks) or seeks past them. The entry's uncompressed
 * position is never read from the stream; it is tracked in entryUncompressedPosition and fed into
 * every IV. State moves from EXPECT_CHUNKS to DONE on an end or error chunk, revert moves it to
 * REVERTED, and close accepts only those two.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.channel.ByteBufferDataOutput;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.datapack.channel.DataIntegrityService;
import com.jalvelio.datapack.channel.InvalidChunkChecksumException;
import com.jalvelio.datapack.channel.InvalidChunkCompressedSizeException;
import com.jalvelio.datapack.channel.InvalidChunkDataFormatException;
import com.jalvelio.datapack.channel.InvalidChunkKeyIdException;
import com.jalvelio.datapack.channel.InvalidChunkUncompressedSizeException;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.lz4.Lz4Compression;
import com.jalvelio.payload.LazyChunk;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

class InlinePayloadEntryReader implements PayloadEntryReader {

	/**
	 * DONE comes only from an AEND or ANE1 chunk. REVERTED makes data reads fail in
	 * checkAndClearByteBuffer, while consumeFully still walks headers until an end or error chunk.
	 */
	private enum State {
		EXPECT_CHUNKS, REVERTED, DONE
	}

	private static final byte[] EMPTY = new byte[0];

	// scratch buffer for chunk headers
	private final byte[] scratch = new byte[22];
	/**
	 * Receives each chunk's 16-byte GCM tag right before decryption.
	 */
	private final byte[] tag = new byte[16];

	private State state = State.EXPECT_CHUNKS;
	/**
	 * Sum of the lengths of data and parent chunks already read. It feeds the next chunk's IV and
	 * resets to 0 on revert.
	 */
	private long entryUncompressedPosition;

	private final DecryptionService decryption;
	private final SnapshotDataInput input;
	private final long position;
	private final PayloadEntryHeader header;
	private final ImmutableList<SecureKey> secretKeys;
	private final byte[] encryptedChunk; // nonnull
	private final byte compressedChunk[]; // may be null, if compression is disabled
	private final DataIntegrityService dataIntegrityService;
	private final Lz4Compression lz4;

	private final ThreadControl threadControl;

	InlinePayloadEntryReader(long position, SnapshotDataInput input, PayloadEntryHeader header,
			DecryptionService decryption, byte[] encryptedChunk, byte[] compressedChunk,
			DataIntegrityService dataIntegrityService) {
		this(position, input, header, decryption, encryptedChunk, compressedChunk, dataIntegrityService,
				ThreadControl.INSTANCE);
	}

	private InlinePayloadEntryReader(long position, SnapshotDataInput input, PayloadEntryHeader header,
			DecryptionService decryption, byte[] encryptedChunk, byte[] compressedChunk,
			DataIntegrityService dataIntegrityService, ThreadControl threadControl) {
		Preconditions.checkNotNull(input, "input");
		Preconditions.checkNotNull(header, "header");
		Preconditions.checkNotNull(decryption, "decryption");
		Preconditions.checkNotNull(encryptedChunk, "encryptedChunk");

		this.position = position;
		this.input = input;
		this.header = header;
		this.decryption = decryption;
		this.encryptedChunk = encryptedChunk;
		// Indexed by each data chunk's key id; parent chunks always use index 0.
		this.secretKeys = header.getKeys();
		this.compressedChunk = compressedChunk;
		this.dataIntegrityService = dataIntegrityService;
		this.lz4 = new Lz4Compression();
		this.threadControl = threadControl;
	}

	@Override
	public PayloadEntryHeader header() {
		return header;
	}

	/**
	 * Chunk format words, matched in readLazyChunk against the int32 that opens every chunk.
	 */
	private static final int AEN1 = 0x41454E31;

	private static final int AE41 = 0x41453431;
	private static final int AEP1 = 0x41455031;

	private static final int ANUL = 0x414E554C;

	private static final int ANE1 = 0x414E4531;
	private static final int AEND = 0x41454E44;

	/**
	 * Rejects buffers whose capacity is not exactly 65536, the largest uncompressedSize the header
	 * checks allow. It also rejects data reads once the reader is DONE or REVERTED. clear resets
	 * position and limit so the limit can be set to the chunk size afterwards.
	 */
	private void checkAndClearByteBuffer(ByteBuffer data) {
		Preconditions.checkNotNull(data, "data");
		Preconditions.checkArgument(data.capacity() == 65536,
				"data capacity must equal chunk buffer size %s, but is %s", 65536, data.capacity());
		Preconditions.checkState(state == State.EXPECT_CHUNKS, "%s expected, but state is %s", State.EXPECT_CHUNKS, state);
		data.clear();
	}

	/**
	 * Size and checksum are verified before returning. The entry position is copied now because
	 * readLazyChunk advances the field right after this returns, and the closures need the value
	 * from before this chunk.
	 */
	private LazyChunk readUncompressedLazyChunk(int dataFormat) throws IOException {
		int uncompressedSize = input.readInt32();
		short checksum = input.readInt16();
		verifyUncompressedHeader(dataFormat, uncompressedSize, checksum);
		long uncompressedPosition = entryUncompressedPosition;
		return new LazyDataChunk(uncompressedSize, (data) -> {
			return readUncompressedChunk(uncompressedPosition, uncompressedSize, checksum, data);
		}, () -> {
			// key id, tag length, encrypted chunk length
			input.seek(input.position() + 2 + 16 + uncompressedSize);
		}
		);
	}

	/**
	 * Must run while the input still sits right after this chunk's header, since it reads on with
	 * key id, tag and payload in stream order.
	 */
	private Chunk readUncompressedChunk(long uncompressedPosition, int uncompressedSize, short checksum,
			ByteBuffer data) throws IOException {
		checkAndClearByteBuffer(data);
		short keyId = input.readInt16();
		verifyKeyId(keyId);
		ByteBufferDataOutput dataOutput = new ByteBufferDataOutput(scratch);
		dataOutput.writeInt32(AEN1);
		dataOutput.writeInt32(uncompressedSize);
		dataOutput.writeInt16(checksum);
		dataOutput.writeInt64(uncompressedPosition);
		// The IV is rebuilt from the 18 header bytes, the running position included, so that
		// position must match the one the writer used.
		byte[] iv = dataIntegrityService.iv(scratch, 0, 18);
		input.readData(tag);
		input.readData(encryptedChunk, uncompressedSize);
		decryption.decryptGCM(secretKeys.get(keyId), iv, tag, encryptedChunk, 0, uncompressedSize, data.array(), 0);
		data.limit(uncompressedSize);
		return Chunk.dataChunk(0, uncompressedSize, data.array());
	}

	private LazyChunk readLz4LazyChunk(int dataFormat) throws IOException {
		int uncompressedSize = input.readInt32();
		int compressedSize = input.readInt32();
		short checksum = input.readInt16();
		verifyCompressedHeader(dataFormat, uncompressedSize, compressedSize, checksum);
		long uncompressedPosition = entryUncompressedPosition;
		return new LazyDataChunk(uncompressedSize, (data) -> {
			return readLz4Chunk(uncompressedPosition, uncompressedSize, compressedSize, checksum,
					data);
		}, () -> {
			// key id, tag length, encrypted chunk length
			input.seek(input.position() + 2 + 16 + compressedSize);
		}
		);
	}

	private Chunk readLz4Chunk(long uncompressedPosition, int uncompressedSize, int compressedSize, short checksum,
			ByteBuffer data) throws IOException {
		checkAndClearByteBuffer(data);
		// Only the read path rejects LZ4 when compression is disabled. The header checks and skip
		// still work, so consumeFully can pass over such chunks.
		if (compressedChunk == null) {
			throw new InvalidChunkDataFormatException(AE41);
		}
		short keyId = input.readInt16();
		verifyKeyId(keyId);
		ByteBufferDataOutput dataOutput = new ByteBufferDataOutput(scratch);
		dataOutput.writeInt32(AE41);
		dataOutput.writeInt32(uncompressedSize);
		dataOutput.writeInt32(compressedSize);
		dataOutput.writeInt16(checksum);
		dataOutput.writeInt64(uncompressedPosition);
		byte[] iv = dataIntegrityService.iv(scratch, 0, 22);
		input.readData(tag);
		input.readData(encryptedChunk, compressedSize);
		decryption.decryptGCM(secretKeys.get(keyId), iv, tag, encryptedChunk, 0, compressedSize, compressedChunk, 0);
		// Decompresses into the caller's array, which checkAndClearByteBuffer fixed at 65536
		// bytes, at least any accepted uncompressedSize.
		lz4.decompress(compressedChunk, 0, compressedSize, data.array(), 0);
		data.limit(uncompressedSize);
		return Chunk.dataChunk(0, uncompressedSize, data.array());
	}

	/**
	 * A parent chunk carries only a size and a tag, with no key id or payload.
	 */
	private Chunk readParentChunk(int dataFormat) throws IOException {
		int uncompressedSize = input.readInt32();
		input.readData(tag);
		verifyParent(dataFormat, uncompressedSize, tag);
		return Chunk.parentChunk(uncompressedSize);
	}

	/**
	 * Data and parent chunks advance the running position only after the chunk is built. For
	 * example, data chunks of 65536 and 1000 bytes use positions 0 and 65536 in their IVs, leaving
	 * 66536. A lazy data chunk must be read or skipped before the next call, because both continue
	 * from the input's current position. ANUL changes neither state nor position.
	 */
	@Override
	public LazyChunk readLazyChunk() throws IOException {
		int dataFormat = input.readInt32();
		switch (dataFormat) {
			default:
				throw new InvalidChunkDataFormatException(dataFormat);
			case AE41: {
				LazyChunk chunk = readLz4LazyChunk(dataFormat);
				entryUncompressedPosition += chunk.getDataLength();
				return chunk;
			}
			case AEN1: {
				LazyChunk chunk = readUncompressedLazyChunk(dataFormat);
				entryUncompressedPosition += chunk.getDataLength();
				return chunk;
			}
			case AEND:
				state = State.DONE;
				return new LazyMetaChunk(Chunk.endChunk());
			case AEP1: {
				Chunk chunk = readParentChunk(dataFormat);
				entryUncompressedPosition += chunk.getDataLength();
				return new LazyMetaChunk(chunk);
			}
			case ANE1:
				state = State.DONE;
				return new LazyMetaChunk(Chunk.errorChunk());
			case ANUL:
				return new LazyMetaChunk(Chunk.heartbeatChunk());
		}
	}

	/**
	 * Reads header and payload in one step; data must be an array-backed buffer with capacity
	 * 65536.
	 */
	@Override
	public Chunk readChunk(ByteBuffer data) throws IOException {
		LazyChunk lazyChunk = readLazyChunk();
		return lazyChunk.read(data);
	}

	/**
	 * Rewinds to the entry start and zeroes the running position, so a later consumeFully re-walks
	 * the entry from its first chunk.
	 */
	@Override
	public void revert() throws IOException {
		input.seek(position);
		entryUncompressedPosition = 0;
		state = State.REVERTED;
	}

	private void skipChunk() throws IOException {
		LazyChunk lazyChunk = readLazyChunk();
		lazyChunk.skip();
	}

	/**
	 * With a single key only id 0 passes; negative ids are rejected too.
	 */
	private void verifyKeyId(short keyId) throws IOException {
		if (keyId < 0 || keyId >= secretKeys.size()) {
			throw new InvalidChunkKeyIdException(keyId, (short) secretKeys.size());
		}
	}

	/**
	 * A negative size fails before the tag is used. The 16-byte IV covers format, size and the
	 * position before this chunk. Decrypting empty data with key 0 does nothing but check the tag
	 * against that IV.
	 */
	private void verifyParent(int dataFormat, int uncompressedSize, byte[] tag) throws IOException {
		Preconditions.checkArgument(dataFormat == AEP1);
		if (uncompressedSize < 0) {
			throw new InvalidChunkUncompressedSizeException(uncompressedSize);
		}
		ByteBufferDataOutput output = new ByteBufferDataOutput(scratch);
		output.writeInt32(dataFormat);
		output.writeInt32(uncompressedSize);
		output.writeInt64(entryUncompressedPosition);
		byte[] iv = dataIntegrityService.iv(scratch, 0, 8 + 4 + 4);
		decryption.decryptGCM(secretKeys.get(0), iv, tag, EMPTY, 0, 0, EMPTY, 0);
	}

	private void verifyUncompressedHeader(int dataFormat, int uncompressedSize, short checksum) throws IOException {
		Preconditions.checkArgument(dataFormat == AEN1);
		// Zero is allowed; the encryptedChunk bound keeps the later payload read inside that
		// buffer.
		if (uncompressedSize < 0 || uncompressedSize > 65536 || uncompressedSize > encryptedChunk.length) {
			throw new InvalidChunkUncompressedSizeException(uncompressedSize);
		}
		ByteBufferDataOutput output = new ByteBufferDataOutput(scratch);
		output.writeInt32(dataFormat);
		output.writeInt32(uncompressedSize);
		short calculated = dataIntegrityService.checksum(scratch, 0, 8);
		if (checksum != calculated) {
			throw new InvalidChunkChecksumException(checksum, calculated);
		}
	}

	private void verifyCompressedHeader(int dataFormat, int uncompressedSize, int compressedSize, short checksum)
			throws IOException {
		Preconditions.checkArgument(dataFormat == AE41);
		if (uncompressedSize < 0 || uncompressedSize > 65536) {
			throw new InvalidChunkUncompressedSizeException(uncompressedSize);
		}
		// Equal sizes pass even though compression gains nothing. Both staging buffers must be
		// able to hold compressedSize.
		if (compressedSize < 0 || uncompressedSize < compressedSize || compressedSize > encryptedChunk.length
				|| (compressedChunk != null && compressedSize > compressedChunk.length)) {
			throw new InvalidChunkCompressedSizeException(uncompressedSize, compressedSize);
		}
		ByteBufferDataOutput output = new ByteBufferDataOutput(scratch);
		output.writeInt32(dataFormat);
		output.writeInt32(uncompressedSize);
		output.writeInt32(compressedSize);
		short calculated = dataIntegrityService.checksum(scratch, 0, 12);
		if (checksum != calculated) {
			throw new InvalidChunkChecksumException(checksum, calculated);
		}
	}

	/**
	 * Skips one chunk at a time until an end or error chunk, checking for interruption before
	 * each. Without such a chunk it runs until the input fails.
	 */
	@Override
	public void consumeFully() throws IOException {
		while (state != State.DONE) {
			if (threadControl.isInterrupted()) {
				throw new InterruptedIOException();
			}
			skipChunk();
		}
	}

	/**
	 * Measured by input position, so skipped bytes count too; right after revert it is 0.
	 */
	@Override
	public long getReadLength() {
		return input.position() - position;
	}

	/**
	 * Releases nothing; it only asserts that the entry reached its end or error chunk, or was
	 * reverted.
	 */
	@Override
	public void close() throws IOException {
		Preconditions.checkState(state == State.DONE || state == State.REVERTED,
				"%s or %s expected, but state is %s", State.DONE, State.REVERTED, state);
	}

	/**
	 * Wraps a chunk that is already fully read, so read ignores the buffer and skip does no IO.
	 */
	private static class LazyMetaChunk implements LazyChunk {
		private final Chunk chunk;

		LazyMetaChunk(Chunk chunk) {
			this.chunk = chunk;
		}

		public Chunk.Type getType() {
			return chunk.getType();
		}

		@Override
		public int getDataLength() {
			return chunk.getDataLength();
		}

		@Override
		public Chunk read(ByteBuffer data) throws IOException {
			return chunk;
		}

		@Override
		public void skip() throws IOException {
			// no IO necessary
		}
	}

	/**
	 * Defers payload IO to the closures built in readUncompressedLazyChunk and readLz4LazyChunk.
	 */
	private static class LazyDataChunk implements LazyChunk {
		private final int dataLength;
		private final DataChunkReadControl readControl;
		private final DataChunkSkipControl skipControl;

		LazyDataChunk(int dataLength, DataChunkReadControl readControl, DataChunkSkipControl skipControl) {
			this.dataLength = dataLength;
			this.readControl = readControl;
			this.skipControl = skipControl;
		}

		public Chunk.Type getType() {
			return Chunk.Type.DATA;
		}

		@Override
		public int getDataLength() {
			return dataLength;
		}

		@Override
		public Chunk read(ByteBuffer data) throws IOException {
			return readControl.read(data);
		}

		@Override
		public void skip() throws IOException {
			skipControl.skip();
		}
	}

	private interface DataChunkSkipControl {
		void skip() throws IOException;
	}

	private interface DataChunkReadControl {
		Chunk read(ByteBuffer data) throws IOException;
	}
}
