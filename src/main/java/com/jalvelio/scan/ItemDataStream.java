/*
 * Item stream that reads data into a ByteBuffer and returns an int from read.
 */
package com.jalvelio.scan;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface ItemDataStream extends ItemStream {
    int read(ByteBuffer buffer) throws IOException;
}
