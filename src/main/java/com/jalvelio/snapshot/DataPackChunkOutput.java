/*
 * Writes an encrypted chunk stream. writeChunkStreamHeader must run first: it emits the stream
 * magic and the byte 0x08, then generates the random chunk key and writes it wrapped under
 * outputKey. writeChunk then dispatches each chunk by type. Data chunks are compressed only when
 * that shrinks them, and data and parent chunks are GCM-encrypted with the chunk key. Their IV is
 * taken from header bytes plus the uncompressed entry position, and the position itself is never
 * written. The scratch and tag buffers are reused on every call, so one instance serves one
 * writer.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.channel.ByteBufferDataOutput;
import com.jalvelio.common.channel.DataOutput;
import com.jalvelio.datapack.ChunkFormatType;
import com.jalvelio.datapack.DataPackFormatType;
import com.jalvelio.datapack.channel.DataIntegrityService;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.datapack.compression.ChunkCompression;
import com.jalvelio.security.EncryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

class DataPackChunkOutput {

	private final DataIntegrityService dataIntegrityService;
	private final EncryptionService security;
	private final SecureKey outputKey;
	private final DataOutput output;
	private final ChunkCompression compression;

	/**
	 * Zero-length plaintext and ciphertext for parent chunks, whose GCM call yields only a tag.
	 */
	private static final byte[] EMPTY = new byte[0];

	// scratch buffer for chunk headers
	private final byte[] scratch = new byte[22];
	/**
	 * Receives the 16-byte GCM tag for parent and compressed chunks before it is written out.
	 */
	private final byte[] tag = new byte[16];

	private final byte[] compressedChunk; // may be null, if compression is disabled
	private final byte[] encryptedChunk;

	/**
	 * Random per-stream key; it stays null until writeChunkStreamHeader runs.
	 */
	private SecureKey chunksKey;

	DataPackChunkOutput(DataIntegrityService dataIntegrityService, EncryptionService security, SecureKey outputKey,
						DataOutput output, ChunkCompression compression, int chunkSize) {
		this.dataIntegrityService = dataIntegrityService;
		this.security = security;
		this.outputKey = outputKey;
		this.output = output;
		this.compression = compression;
		// Sized to the codec's worst case so compress cannot overrun it. A null compression leaves
		// every data chunk uncompressed.
		this.compressedChunk = compression == null ? null : new byte[compression.getMaxCompressedSize(chunkSize)];
		this.encryptedChunk = new byte[chunkSize];
	}

	void writeChunkStreamHeader() throws IOException {
		output.writeData(DataPackFormatType.CHUNKED.getMagicBytes());
		output.writeInt8((byte) 0x08);
		chunksKey = security.createRandomKey();
		writeChunkKeyList(chunksKey);
	}

	private void writeChunkKeyList(SecureKey chunkKey) throws IOException {
		// The list holds only the chunk key, which is why every data chunk records key id 0.
		byte[] keyList = security.encryptKeyList(outputKey, ImmutableList.of(chunkKey));
		output.writeData(keyList, keyList.length);
	}

	/**
	 * Returns the encrypted payload bytes written for a data chunk, not counting header and tag,
	 * and returns 0 for every other type.
	 */
	public int writeChunk(long uncompressedEntryPosition, Chunk chunk) throws IOException {
		switch (chunk.getType()) {
			case DATA:
				return writeDataChunk(uncompressedEntryPosition, chunk);
			case PARENT:
				writeParentChunk(uncompressedEntryPosition, chunk);
				return 0;
			case HEARTBEAT:
				writeHeartbeatChunk();
				return 0;
			case ERROR:
				writeErrorChunk();
				return 0;
			case END:
				writeEndOfChunks();
				return 0;
			default:
				throw new IllegalStateException("unknown chunk type: " + chunk.getType());
		}
	}

	private void writeHeartbeatChunk() throws IOException {
		output.writeData(ChunkFormatType.HEARTBEAT.getMagicBytes());
	}

	private void writeErrorChunk() throws IOException {
		output.writeData(ChunkFormatType.ERROR.getMagicBytes());
	}

	private void writeParentChunk(long uncompressedEntryPosition, Chunk chunk) throws IOException {
		Preconditions.checkArgument(chunk.getDataLength() > 0, "parent chunk must have length");
		ByteBufferDataOutput chunkOutput = new ByteBufferDataOutput(scratch);
		chunkOutput.writeData(ChunkFormatType.ENCRYPTED_PARENT.getMagicBytes());
		chunkOutput.writeInt32(chunk.getDataLength());
		chunkOutput.writeInt64(uncompressedEntryPosition);
		// The IV covers the first 16 scratch bytes, the entry position included, but only 8 are
		// written below. A reader must therefore rebuild the position from its own running total.
		byte[] iv = dataIntegrityService.iv(scratch, 0, 16);
		// parent chunk has no data, only header
		security.encryptGCM(chunksKey, iv, tag, EMPTY, 0, 0, EMPTY, 0);
		output.writeData(scratch, 8);
		output.writeData(tag);
	}

	private int writeDataChunk(long uncompressedEntryPosition, Chunk chunk) throws IOException {
		Preconditions.checkArgument(chunk.getDataLength() > 0, "data chunk must have length");
		int uncompressedLength = chunk.getDataLength();
		// With compression disabled both lengths are equal, which selects the uncompressed path
		// below.
		int compressedLength = compression == null ? uncompressedLength :
				compression.compress(chunk.getData(), chunk.getDataOffset(), uncompressedLength, compressedChunk, 0);
		// The compressed form is kept only when strictly smaller. For example, 4096 bytes
		// compressing to 4096 or 4200 are stored raw, and 4096 bytes compressing to 1500 are
		// stored compressed.
		if (uncompressedLength <= compressedLength) {
			return writeEncryptedUncompressedChunk(uncompressedEntryPosition, chunk.getData(), chunk.getDataOffset(),
					chunk.getDataLength());
		} else {
			return writeEncryptedCompressedChunk(uncompressedEntryPosition, uncompressedLength, compressedChunk, 0,
					compressedLength);
		}
	}

	private int writeEncryptedUncompressedChunk(long uncompressedEntryPosition, byte[] input, int inputOffset,
												int inputLength) throws IOException {
		ByteBufferDataOutput dataOutput = new ByteBufferDataOutput(scratch);
		dataOutput.writeData(ChunkFormatType.ENCRYPTED_UNCOMPRESSED.getMagicBytes());
		dataOutput.writeInt32(inputLength);
		// The checksum covers only the first 8 header bytes, which are written before it.
		short checksum = dataIntegrityService.checksum(scratch, 0, 8);
		dataOutput.writeInt16(checksum);
		dataOutput.writeInt64(uncompressedEntryPosition);
		// Magic, length and checksum go out here; the entry position stays in scratch only to feed
		// the IV.
		output.writeData(scratch, 10);
		// key id
		output.writeInt16((short) 0x0000);
		// 18 bytes are the 10 written header bytes plus the 8-byte position; the key id is not
		// part of the IV.
		byte[] iv = dataIntegrityService.iv(scratch, 0, 10 + 6 + 2);
		byte[] tag = new byte[16];
		int outputLength = security.encryptGCM(chunksKey, iv, tag, input, inputOffset, inputLength, encryptedChunk,
				0);
		// GCM ciphertext is as long as its plaintext; the tag is written separately.
		Preconditions.checkState(outputLength == inputLength);
		output.writeData(tag);
		output.writeData(encryptedChunk, outputLength);
		return outputLength;
	}

	private int writeEncryptedCompressedChunk(long uncompressedEntryPosition, int uncompressedLength,
			byte[] compressed, int compressedOffset, int compressedLength) throws IOException {
		ByteBufferDataOutput dataOutput = new ByteBufferDataOutput(scratch);
		dataOutput.writeData(ChunkFormatType.ENCRYPTED_LZ4.getMagicBytes());
		dataOutput.writeInt32(uncompressedLength);
		dataOutput.writeInt32(compressedLength);
		// The checksum covers the first 12 header bytes, so both sizes are protected.
		short checksum = dataIntegrityService.checksum(scratch, 0, 12);
		dataOutput.writeInt16(checksum);
		dataOutput.writeInt64(uncompressedEntryPosition);
		output.writeData(scratch, 14);
		// key id
		output.writeInt16((short) 0x0000);
		// 22 bytes are the 14 written header bytes plus the 8-byte position, filling scratch
		// exactly.
		byte[] iv = dataIntegrityService.iv(scratch, 0, 14 + 6 + 2);
		int outputLength = security
				.encryptGCM(chunksKey, iv, tag, compressed, compressedOffset, compressedLength, encryptedChunk, 0);
		Preconditions.checkState(outputLength == compressedLength);
		output.writeData(tag);
		output.writeData(encryptedChunk, outputLength);
		return outputLength;
	}

	private void writeEndOfChunks() throws IOException {
		output.writeData(ChunkFormatType.END_OF_CHUNKS.getMagicBytes());
	}
}
