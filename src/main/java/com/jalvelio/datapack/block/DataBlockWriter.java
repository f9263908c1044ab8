/*
 * Takes data blocks one at a time and is closed when done.
 */
package com.jalvelio.datapack.block;

import java.io.Closeable;
import java.io.IOException;

public interface DataBlockWriter extends Closeable {
    void write(DataBlock block) throws IOException;
}
