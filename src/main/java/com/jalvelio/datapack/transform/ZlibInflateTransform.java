package com.jalvelio.datapack.transform;

import com.jalvelio.datapack.block.ArrayBackedDataBlock;
import com.jalvelio.datapack.block.DataBlock;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * {@link ChunkTransform} implementation that inflates the supplied
 * data using classic ZLIB using {@link Inflater}.
 *
 */

public class ZlibInflateTransform implements ChunkTransform {

	@Override 
	public Iterator<DataBlock> transform(DataBlock input, Integer uncompressedSize) throws IOException {

		List<DataBlock> result = new LinkedList<>();
		// uncompressedSize sets the size of each output block, not the total, so larger output
		// spreads over several blocks.
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(input.getDataBuffer().array(), input.getDataOffset(), input.getDataSizeBytes());
			while (!inflater.finished()) {
				// A new array on each pass keeps the blocks already returned from sharing storage.
				byte[] outBuffer = new byte[uncompressedSize];
				try {
					int byteCount = inflater.inflate(outBuffer, 0, outBuffer.length);
					//stop once the inflater produces no more output, otherwise the loop would never end
					if (byteCount > 0) {
						result.add(ArrayBackedDataBlock.wrap(outBuffer, 0, byteCount));
					} else {
						break;
					}
				}
				catch (DataFormatException ex) {
					// DataFormatException becomes an IOException with the original as its cause,
					// matching the method's declared exception.
					IOException ioException = new IOException("Invalid compression format.");
					ioException.initCause(ex);
					throw ioException;
				}
			}
		} finally {
			inflater.end();
		}
		return result.iterator();
	}

}
