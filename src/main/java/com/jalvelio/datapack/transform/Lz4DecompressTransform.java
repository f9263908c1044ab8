package com.jalvelio.datapack.transform;

import com.jalvelio.datapack.block.ArrayBackedDataBlock;
import com.jalvelio.datapack.block.DataBlock;
import com.jalvelio.lz4.Lz4Compression;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * ChunkTransform implementation that decompresses the supplied
 * data using the LZ4 compression algorithm.
 *
 */
public class Lz4DecompressTransform implements ChunkTransform {

	@Override
	public Iterator<DataBlock> transform(DataBlock input, Integer uncompressedSize) throws IOException {
		Lz4Compression compression = new Lz4Compression();
		//original uncompressed size known
		byte[] buffer = new byte[uncompressedSize];
		// The count returned here, not the buffer length, sets how much is exposed.
		int decompressedSize = compression.decompress(input.getDataBuffer().array(), input.getDataOffset(), input.getDataSizeBytes(),
			buffer, 0);
		//wrap subset of original buffer to be returned
		return Arrays.asList(ArrayBackedDataBlock.wrap(buffer, 0, decompressedSize)).iterator();
	}
}
