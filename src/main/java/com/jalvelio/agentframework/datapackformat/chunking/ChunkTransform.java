/*
 * Declares a data-block transform keyed by an Integer chunk index that turns one chunk into an
 * iterator of blocks.
 */
package com.jalvelio.agentframework.datapackformat.chunking;

import com.jalvelio.datapack.block.DataBlock;
import com.jalvelio.util.datablocks.DataBlockTransform;

import java.io.IOException;
import java.util.Iterator;

public interface ChunkTransform extends DataBlockTransform<Integer> {
  /**
   * The index is boxed, so it can arrive null.
   */
  Iterator<DataBlock> transform(DataBlock chunk, Integer index) throws IOException;
}
