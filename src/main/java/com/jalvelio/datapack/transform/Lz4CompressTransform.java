package com.jalvelio.datapack.transform;

import com.jalvelio.common.BigEndian;
import com.jalvelio.datapack.block.ArrayBackedDataBlock;
import com.jalvelio.datapack.block.DataBlock;
import com.jalvelio.lz4.Lz4Compression;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Iterator;

/**
 * ChunkTransform implementation that compresses the supplied
 * data using a fixed-length signature identifying data as compressed
 * by Lz4.
 *
 */
public class Lz4CompressTransform implements ChunkTransform {
	private final int signature;
	private byte[]    sharedBuffer;
	private boolean   mustBeThreadSafe;

	/**
	 * Create an Lz4 transform that compresses and precedes compressed data with the supplied signature.
	 * A signature of -1 means no signature is written.
	 *
	 */
	public Lz4CompressTransform(int signature, boolean mustBeThreadSafe) {
		this.signature = signature;
		this.mustBeThreadSafe = mustBeThreadSafe;
	}

	@Override
	public Iterator<DataBlock> transform(DataBlock input, Integer context) throws IOException {
		Lz4Compression compression = new Lz4Compression();
		// A signature of -1 writes no prefix. Any other value takes a 4-byte big-endian prefix,
		// and the compressed data starts after it.
		int ofs = signature != -1 ? Integer.BYTES : 0;
		int uncompressedSize = input.getDataSizeBytes();
		int maxSize = compression.getMaxCompressedSize(uncompressedSize) + ofs;
		byte[] buffer = sharedBuffer;
		// Allocates a new buffer when thread safety is required, when nothing is cached yet, or
		// when the cached buffer cannot hold the worst-case output.
		if ((mustBeThreadSafe || buffer == null) || (maxSize > buffer.length)) {
			buffer = new byte[maxSize];
		}
		// Without thread safety the buffer is kept and reused. A later call then overwrites the
		// bytes behind any block returned earlier.
		if (!mustBeThreadSafe) {
			sharedBuffer = buffer;
		}
		//write the signature as integer
		if (ofs != 0) {
			BigEndian.putInt(buffer, 0, signature);
		}
		int compressedSize = compression.compress(input.getDataBuffer().array(), input.getDataOffset(), input.getDataSizeBytes(),
			buffer, ofs);
		// Covers only the prefix and the compressed bytes, not the whole buffer.
		return Iterators.singletonIterator(ArrayBackedDataBlock.wrap(buffer, 0, compressedSize + ofs));
	}
}
