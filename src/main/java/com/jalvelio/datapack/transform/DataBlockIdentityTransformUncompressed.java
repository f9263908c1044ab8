package com.jalvelio.datapack.transform;

import com.jalvelio.datapack.ChunkFormatType;
import com.jalvelio.datapack.block.ArrayBackedDataBlock;
import com.jalvelio.datapack.block.DataBlock;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Iterator;

/**
 * ChunkTransform implementation that simply writes the supplied
 * data directly preceded by a fixed-length signature identifying data as uncompressed.
 * No additional compression or transformation
 * applied.
 *
 */
public class DataBlockIdentityTransformUncompressed implements ChunkTransform {

	/**
	 * Ignores resultSize and always returns exactly one block holding the signature followed by an
	 * unchanged copy of the input data.
	 */
	@Override
	public Iterator<DataBlock> transform(DataBlock input, Integer resultSize) throws IOException {
		int dataSizeBytes = input.getDataSizeBytes();
		byte[] signature = ChunkFormatType.UNCOMPRESSED.getMagicBytes();
		// For example, 100 input bytes give a block of signature.length + 100 bytes, with the data
		// starting at index signature.length.
		byte[] buf = new byte[signature.length + dataSizeBytes];
		System.arraycopy(signature, 0, buf, 0, signature.length);
		// Reads the input's backing array from its data offset, so only the input's own bytes are
		// copied.
		System.arraycopy(input.getDataBuffer().array(), input.getDataOffset(), buf, signature.length, dataSizeBytes);
		return Iterators.singletonIterator(ArrayBackedDataBlock.wrap(buf, 0, buf.length));
	}

}
