package com.jalvelio.datapack.transform;

import com.jalvelio.datapack.block.DataBlock;

import java.io.IOException;
import java.util.Iterator;

/**
 * Turns one block into the blocks of its encoded or decoded form; the context is a size the
 * transform needs, such as the uncompressed size.
 */
public interface ChunkTransform {
    Iterator<DataBlock> transform(DataBlock input, Integer context) throws IOException;
}
